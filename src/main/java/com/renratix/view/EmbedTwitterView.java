/*
 * Renders an embedded tweet's HTML inside a WebView on a page whose background is a theme grey,
 * and serializes its tag back when saving. setEmbedTwitterTag must be called before
 * generateViewContent and write, since both read the stored tag. setEditable toggles a delete
 * button that detaches the view from its parent.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.interfaces.EditableView;
import com.renratix.models.tag.EmbedTwitterTag;

public class EmbedTwitterView extends LinearLayout implements EditableView {

    private EmbedTwitterTag embedTwitterTag;

    private WebView webview;
    private MaterialIconView deleteButton;

    public EmbedTwitterView(Context context) {
        super(context);
        initializeViews(context);
    }

    public EmbedTwitterView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public EmbedTwitterView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_embed_twitter, this);

        webview = (WebView) findViewById(R.id.embed_twitter_content);
        deleteButton = (MaterialIconView) findViewById(R.id.embed_twitter_button_delete);
    }

    public void setEditable(boolean editable) {
        if (editable){
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove();
                }
            });
        } else {
            deleteButton.setVisibility(GONE);
            deleteButton.setOnClickListener(null);
        }
    }

    public void generateViewContent() {
        // Script must be enabled for the embedded markup to run.
        webview.getSettings().setJavaScriptEnabled(true);
        int colorUnhex = ContextCompat.getColor(getContext(), R.color.grey_lightest);
        // getColor returns an ARGB int; toHexString yields eight digits such as "ffeeeeee" when
        // alpha is high, and substring(2) drops the alpha pair, giving "#eeeeee" for the HTML
        // bgcolor attribute.
        String colorHex = "#"+Integer.toHexString(colorUnhex).substring(2);
        String mimeType = "text/html";
        String encoding = "UTF-8";
        // The tag's HTML is inserted unchanged into the body.
        String data = "<html><body bgcolor=\""+ colorHex +"\">"+ embedTwitterTag.getHtml() +"</body></html>";
        // The base URL makes relative references in the markup resolve against twitter.com; the
        // empty history URL is the last argument.
        webview.loadDataWithBaseURL("https://twitter.com", data, mimeType, encoding, "");
    }

    /**
     * Requires the view to be attached to a ViewGroup.
     */
    @Override
    public void remove() {
        ViewGroup parent = ((ViewGroup) this.getParent());
        parent.removeView(this);
    }

    public void write(StringBuilder sb) {
        embedTwitterTag.write(sb);
    }

    public void setEmbedTwitterTag(EmbedTwitterTag embedTwitterTag) {
        this.embedTwitterTag = embedTwitterTag;
    }
}
