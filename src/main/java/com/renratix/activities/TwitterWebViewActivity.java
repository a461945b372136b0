/*
 * Shows a web page in a WebView with its cookies cleared first, and checks every URL the page
 * navigates to. When a URL's host is the callback domain, the full URL and the requested action go
 * to TwitterNetworkActivity and the WebView does not load that URL. The start URL and the action
 * come from the launching intent.
 */
package com.renratix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renratix.R;
import com.renratix.helpers.Navigation;

import java.util.Locale;

public class TwitterWebViewActivity extends CommonActivity {
    public static final String EXTRA_URL_TO_LOAD = "url_to_load";
    public static final String EXTRA_ACTION = "action";
    public static final int ACTION_LOGIN = 0;
    public static final int ACTION_SIGN_UP = 1;
    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String urlToLoad = getIntent().getStringExtra(TwitterWebViewActivity.EXTRA_URL_TO_LOAD);
        // Defaults to 0, which is ACTION_LOGIN, when the intent carries no action; it is kept so
        // launchTwitterNetworkActivity can pass it on unchanged.
        action = getIntent().getIntExtra(TwitterWebViewActivity.EXTRA_ACTION, 0);

        // Clear all cookies before loading the page.
        CookieSyncManager.createInstance(this);
        // Cookies are removed before the first load so the page starts with no session left in the
        // WebView from an earlier visit.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        WebView myWebView = findViewById(R.id.webview);
        myWebView.setWebViewClient(new TwitterWebViewClient());
        myWebView.loadUrl(urlToLoad);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop takes this screen off the back stack once another activity covers it,
        // such as after the callback hand-off.
        finish();
    }

    private void launchTwitterNetworkActivity(String url) {
        Intent intent = new Intent(TwitterWebViewActivity.this, TwitterNetworkActivity.class);
        // The callback URL goes under the "url_to_call" key, together with the same action extra
        // this activity received.
        intent.putExtra("url_to_call", url);
        intent.putExtra(EXTRA_ACTION, action);
        Navigation.goTo(intent, Navigation.AnimatedTransition.NONE, TwitterWebViewActivity.this);
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String redirectedUrl) {
            Log.d("RenraTix", " ***** Redirect URL" + redirectedUrl);
            Uri newUri = Uri.parse(redirectedUrl);
            String host = newUri.getHost();
            // Returning true stops the WebView from loading the callback URL itself; false lets
            // any other host, or a URL with no host, load as usual.
            if (isCallbackHost(host)) {
                Log.d("RenraTix", "Catch url and launch activity");
                launchTwitterNetworkActivity(redirectedUrl);
                return true;
            } else {
                Log.d("RenraTix", "Let the classical redirect work");
                return false;
            }
        }

        private boolean isCallbackHost(String host) {
            if (host == null) {
                return false;
            }
            // Lowercasing with Locale.ROOT makes the match ignore case whatever the device locale;
            // endsWith includes the leading dot, so only real subdomains match, not a host that
            // just ends in the same letters.
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            return normalizedHost.equals("tripapp.example")
                    || normalizedHost.endsWith(".tripapp.example");
        }
    }
}
