// Stand-in for the Dailymotion web SDK's DMWebVideoView: a WebView that loads the Dailymotion embed
// page of its video id. When the page asks for fullscreen, the player's view is laid over the
// activity's window until handleBackPress. onPause and onResume are the WebView's own.
package com.dailymotion.websdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A second fullscreen request, or one from a context that is not an Activity, is handed back at
 * once through its callback; leaving fullscreen clears both fields before removing the view and
 * calling the callback.
 */
public class DMWebVideoView extends WebView {
    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public DMWebVideoView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (fullscreenView != null || !(getContext() instanceof Activity)) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenView = view;
                fullscreenCallback = callback;
                ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                leaveFullscreen();
            }
        });
    }

    public void setVideoId(String videoId) {
        loadUrl(EMBED_URL + videoId);
    }

    public boolean isFullscreen() {
        return fullscreenView != null;
    }

    /** Leaves fullscreen. */
    public void handleBackPress(Activity activity) {
        leaveFullscreen();
    }

    private void leaveFullscreen() {
        if (fullscreenView == null) {
            return;
        }
        View view = fullscreenView;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenView = null;
        fullscreenCallback = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        callback.onCustomViewHidden();
    }
}
