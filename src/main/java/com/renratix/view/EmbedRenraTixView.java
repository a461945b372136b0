/*
 * Shows an embedded link as underlined text that opens the URL externally, and writes its tag back
 * out when the content is saved. Callers first hand it a tag with setEmbedRenraTixTag, then call
 * generateViewContent to fill the text; write and the link click both read that same tag field.
 * setEditable shows or hides a delete button that detaches the view from its parent.
 */
package com.renratix.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.span.UnderlineSpan;
import com.renratix.interfaces.EditableView;
import com.renratix.models.tag.EmbedRenraTixTag;

public class EmbedRenraTixView extends LinearLayout implements EditableView {

    private TextView linkView;
    private MaterialIconView deleteButton;

    private EmbedRenraTixTag embedRenraTixTag;
    private CommonActivity commonActivity;

    public EmbedRenraTixView(Context context) {
        super(context);
        initializeViews(context);
    }

    public EmbedRenraTixView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public EmbedRenraTixView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_embed_renratix, this);

        // The cast throws ClassCastException unless the inflating context is a CommonActivity; the
        // activity is kept for opening links.
        commonActivity = (CommonActivity) context;

        linkView = (TextView) findViewById(R.id.embed_renratix_link);
        deleteButton = (MaterialIconView) findViewById(R.id.embed_renratix_button_delete);
    }

    /**
     * Editable mode shows the delete button and wires it to remove(); read-only mode hides it and
     * drops the listener, so a hidden button holds no handler.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove();
                }
            });
        } else {
            deleteButton.setVisibility(GONE);
            deleteButton.setOnClickListener(null);
        }
    }

    @Override
    public void remove() {
        // Requires the view to be attached to a ViewGroup at click time.
        ViewGroup parent = ((ViewGroup) this.getParent());
        parent.removeView(this);
    }

    /**
     * Appends the tag's serialized form; setEmbedRenraTixTag must have been called first.
     */
    public void write(StringBuilder sb) {
        embedRenraTixTag.write(sb);
    }

    public void setEmbedRenraTixTag(EmbedRenraTixTag embedRenraTixTag) {
        this.embedRenraTixTag = embedRenraTixTag;
    }

    /**
     * Needs the tag already set.
     */
    public void generateViewContent() {
        SpannableString string = new SpannableString(embedRenraTixTag.getUrl());
        // The underline span runs over the whole URL, from index 0 to its length, with no span
        // flags.
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        linkView.setText(string);

        linkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read from the field at click time, so a later setEmbedRenraTixTag
                // changes where the link goes.
                Navigation.goToExternalLink(embedRenraTixTag.getUrl(), commonActivity);
            }
        });
    }
}
