/*
 * Renders a link preview card (clickable title, description, URL and image) for an EmbedLinkTag
 * and can remove itself from its parent. The owner must call setEmbedLinkTag before
 * generateViewContent or write, because both read the tag. setEditable shows or hides the delete
 * button. The host activity is kept only when the context is a CommonActivity, and it is passed to
 * Navigation when the title is tapped.
 */
package com.renratix.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Navigation;
import com.renratix.interfaces.EditableView;
import com.renratix.models.tag.EmbedLinkTag;

public class EmbedLinkView extends LinearLayout implements EditableView
{
	private TextView title;
	private TextView description;
	private TextView url;
	private ImageView image;
	private MaterialIconView deleteButton;
	private EmbedLinkTag embedLinkTag;
	private CommonActivity commonActivity;
	
	public EmbedLinkView (Context context)
	{
		super(context);
		initializeViews(context);
	}

	public EmbedLinkView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}

	public EmbedLinkView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}

	private void initializeViews(Context context) {
		inflate(context, R.layout.view_embed_link, this);

		image = findViewById(R.id.embed_image);
		title = findViewById(R.id.embed_title);
		description = findViewById(R.id.embed_description);
		url = findViewById(R.id.embed_url);
		deleteButton = findViewById(R.id.embed_button_delete);

		if (context instanceof CommonActivity) {
			commonActivity = (CommonActivity) context;
		}
	}

	/**
	 * Hiding the button also clears its listener, so switching back and forth never leaves an old
	 * handler in place.
	 */
	public void setEditable(boolean showEditionControls){
		if (showEditionControls){
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					remove();
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
			deleteButton.setOnClickListener(null);
		}
	}

	/**
	 * The clickable span covers the whole link title, from 0 to its length. LinkMovementMethod is
	 * what lets a tap on the span reach onClick, which opens the tag's URL through Navigation.
	 */
	public void generateViewContent() {

		// Create the link
		final SpannableStringBuilder sb = new SpannableStringBuilder(embedLinkTag.getLinkTitle());
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Navigation.goToExternalLink(embedLinkTag.getUrl(), commonActivity);
			}
		};
		sb.setSpan(clickableSpan, 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		title.setText(sb);
		title.setClickable(true);
		title.setMovementMethod(LinkMovementMethod.getInstance());

		description.setText(embedLinkTag.getLinkDescription());

		url.setText(embedLinkTag.getUrl());
		url.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));

		// The image URL comes from the tag, and a fixed grey is passed to displayWithColorOnFail
		// as the color.
		ImageHelper.displayWithColorOnFail(embedLinkTag.getLinkImageUrl(), image, "#888888");
	}

	/**
	 * Detaches this view from its parent at once, with no confirmation, and the cast requires the
	 * parent to be a ViewGroup.
	 */
	@Override
	public void remove() {
		((ViewGroup) this.getParent()).removeView(this);
	}

	/**
	 * Delegates serialization to the tag, which appends to the caller's builder.
	 */
	public void write(final StringBuilder content) {
		embedLinkTag.write(content);
	}

	public void setEmbedLinkTag(EmbedLinkTag embedTag) {
		embedLinkTag = embedTag;
	}
}
