/*
 * Builds the contents of the per-image action menu: an image preview, a cancel button and up to
 * five actions (delete, make cover, make vignette, title, organize). The owner creates it, calls
 * setImageFromTag and each setItem method with a visibility flag and a handler, and then puts it
 * in a dialog. The handlers decide whether the dialog closes. Each optional action is shown or
 * hidden together with its separator, so a hidden row leaves no stray divider.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.UrlHelper;
import com.renratix.interfaces.AfterAction;
import com.renratix.models.tag.ImageTag;

public class EditableImageMenuView extends LinearLayout
{
	private ImageView photo;
	private TextView buttonCancel;
	private TextView itemDelete;
	private TextView itemMakeCover;
	private TextView itemMakeVignette;
	private TextView itemTitle;
	private TextView itemOrganize;
	/**
	 * Divider views paired with the optional actions. The delete action has no divider, so there
	 * are only four.
	 */
	private View itemMakeCoverSeparator;
	private View itemMakeVignetteSeparator;
	private View itemTitleSeparator;
	private View itemOrganizeSeparator;

	public EditableImageMenuView (Context context)
	{
		super(context);
		initializeViews(context);
	}

	public EditableImageMenuView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}

	public EditableImageMenuView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}

	private void initializeViews (Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_editable_image_menu, this);

		photo = findViewById(R.id.editable_image_menu_photo);
		buttonCancel = findViewById(R.id.editable_image_menu_button_cancel);
		itemDelete = findViewById(R.id.editable_image_menu_item_delete);
		itemMakeCover = findViewById(R.id.editable_image_menu_item_make_cover);
		itemMakeVignette = findViewById(R.id.editable_image_menu_item_make_vignette);
		itemTitle = findViewById(R.id.editable_image_menu_item_title);
		itemOrganize = findViewById(R.id.editable_image_menu_item_organize);
		itemMakeCoverSeparator = findViewById(R.id.editable_image_menu_item_make_cover_separator);
		itemMakeVignetteSeparator = findViewById(R.id.editable_image_menu_item_make_vignette_separator);
		itemTitleSeparator = findViewById(R.id.editable_image_menu_item_title_separator);
		itemOrganizeSeparator = findViewById(R.id.editable_image_menu_item_organize_separator);
	}

	/**
	 * Tries the local file path first. The AfterAction callback acts only on failure: it falls
	 * back to the remote URL run through UrlHelper.resizeImageUrl with "500" and shows a long
	 * popup saying the photo failed to load. The tag's color is passed to both loaders. The
	 * listener goes on the preview image, not on an action row.
	 */
	public void setImageFromTag (final ImageTag imageTag, OnClickListener listener)
	{
		ImageHelper.loadWithFilePath(imageTag.getFilePath(), photo, imageTag.getColor(), new AfterAction() {
			@Override
			public void failed ()
			{
				ImageHelper.displayWithColorOnFail(UrlHelper.resizeImageUrl(imageTag.getUrl(), "500"), photo, imageTag.getColor());
				Misc.longPopup(getContext(), R.string.common_error_message_photo_load_fail);
			}

			@Override
			public void succeeded ()
			{
			}
		});
		photo.setOnClickListener(listener);
	}

	/**
	 * Delete has no separator, so only the row itself is toggled. The listener is attached even
	 * while the row is hidden, but a GONE view cannot be tapped, so it has no effect until the row
	 * is shown.
	 */
	public void setItemDelete(boolean display, OnClickListener listener)
	{
		if (display) {
			itemDelete.setVisibility(VISIBLE);
		} else {
			itemDelete.setVisibility(GONE);
		}
		itemDelete.setOnClickListener(listener);
	}

	/**
	 * Shows or hides the row together with its separator, so display=false sets both to GONE. The
	 * handler is stored in either case.
	 */
	public void setItemMakeCover(boolean display, OnClickListener listener)
	{
		if (display) {
			itemMakeCover.setVisibility(VISIBLE);
			itemMakeCoverSeparator.setVisibility(VISIBLE);
		} else {
			itemMakeCover.setVisibility(GONE);
			itemMakeCoverSeparator.setVisibility(GONE);
		}
		itemMakeCover.setOnClickListener(listener);
	}

	public void setItemMakeVignette(boolean display, OnClickListener listener)
	{
		if (display) {
			itemMakeVignette.setVisibility(VISIBLE);
			itemMakeVignetteSeparator.setVisibility(VISIBLE);
		} else {
			itemMakeVignette.setVisibility(GONE);
			itemMakeVignetteSeparator.setVisibility(GONE);
		}
		itemMakeVignette.setOnClickListener(listener);
	}

	public void setItemTitle(boolean display, OnClickListener listener)
	{
		if (display) {
			itemTitle.setVisibility(VISIBLE);
			itemTitleSeparator.setVisibility(VISIBLE);
		} else {
			itemTitle.setVisibility(GONE);
			itemTitleSeparator.setVisibility(GONE);
		}
		itemTitle.setOnClickListener(listener);
	}

	/**
	 * Any non-empty title, such as "Beach", selects the change-title text, while null or ""
	 * selects the add-title text.
	 */
	public void setChangeTitleLabel (String title)
	{
		if (title != null && !title.isEmpty()) {
			itemTitle.setText(getContext().getString(R.string.editable_image_menu_item_change_title));
		} else {
			itemTitle.setText(getContext().getString(R.string.editable_image_menu_item_add_title));
		}
	}

	public void setItemOrganize(boolean display, OnClickListener listener)
	{
		if (display) {
			itemOrganize.setVisibility(VISIBLE);
			itemOrganizeSeparator.setVisibility(VISIBLE);
		} else {
			itemOrganize.setVisibility(GONE);
			itemOrganizeSeparator.setVisibility(GONE);
		}
		itemOrganize.setOnClickListener(listener);
	}

	public void setButtonCancel(OnClickListener listener)
	{
		buttonCancel.setOnClickListener(listener);
	}
}
