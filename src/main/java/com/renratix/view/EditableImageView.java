/*
 * Shows one image module in the message editor, with upload progress, a stopped-upload overlay and
 * a mark when the image has a title. Editing is enabled only when the host context is a
 * MessageEditorActivity. In that case a tap opens a dialog built from EditableImageMenuView, and a
 * long press vibrates and opens the reorganize list. The view's tag carries the image model, and
 * setModuleData supplies the module's tag list; the owner must set both before the menu or
 * reorganize actions are used. Removal, cover and vignette actions are delegated to the activity.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.MessageEditorActivity;
import com.renratix.adapters.EditorAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.fragments.MediaTitleDialogFragment;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Misc;
import com.renratix.interfaces.EditableView;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.Tag;

public class EditableImageView extends LinearLayout implements EditableView
{
	private CommonActivity commonActivity;
	private ImageView imageView;
	private ProgressBar loadingBar;
	private TextView stoppedLabel;
	private View stoppedOverlay;
	private EditableImageMenuView editableImageMenuView;
	private EditorAdapter.ModuleData moduleData;
	private AlertDialog menuDialog;
	private View titleMark;
	private boolean editable = false;
	
	public EditableImageView (Context context)
	{
		super(context);
		initializeViews(context);
	}
	
	public EditableImageView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}
	
	public EditableImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	
	private void initializeViews (Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_editable_image, this);
		
		final RelativeLayout overlay = this.findViewById(R.id.editable_image_container);
		imageView = findViewById(R.id.editable_image_image);
		loadingBar = findViewById(R.id.editable_image_loading_bar);
		stoppedLabel = findViewById(R.id.editable_image_stopped_label);
		stoppedOverlay = findViewById(R.id.editable_image_overlay_stopped);
		titleMark = findViewById(R.id.editable_image_title_mark);
		
		// The cast requires every host context to be a CommonActivity; any other context throws
		// ClassCastException during construction.
		commonActivity = (CommonActivity)context;
		if (commonActivity instanceof MessageEditorActivity) {
			overlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick (View view)
				{
					showMenu();
				}
			});
			overlay.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick (View v)
				{
					Device.vibrateQuickly(getContext());
					// A long press passes null, so no tag is highlighted. The activity's boolean
					// result tells Android whether the long click was consumed.
					return goReorganize(null);
				}
			});
			editable = true;
		} else {
			editable = false;
		}
	}
	
	/**
	 * Asks the user for confirmation first, and only a yes answer reaches doRemove.
	 */
	@Override
	public void remove ()
	{
		if (!editable) {
			return;
		}
		Misc.showConfirm(
				getContext(),
				getContext().getString(R.string.trip_edition_delete_image_popup_title),
				getContext().getString(R.string.trip_edition_delete_image_popup_content),
				new Misc.ConfirmAction() {
					@Override
					public void onYesClicked ()
					{
						doRemove();
					}
				}
		);
	}
	public void doRemove ()
	{
		if (!editable){
			return;
		}
		// The tag must be a ProportionTag. Network requests keyed by that tag are cancelled before
		// the activity is told to drop the photo.
		ProportionTag proportionTag = (ProportionTag)getTag();

		AsyncRestClient.getInstance().cancelRequestsByTAG(proportionTag, true);
		((MessageEditorActivity)commonActivity).cancelPhotoAdd(proportionTag, false);
	}
	
	public void autoShowTitleMark ()
	{
		Object tag = getTag();
		// The mark shows only for an ImageTag with a non-empty title. A null tag, another tag
		// type, or a null or "" title all hide it.
		if (tag == null || !(tag instanceof ImageTag) || ((ImageTag)tag).getTitle() == null || ((ImageTag)tag).getTitle().isEmpty()) {
			titleMark.setVisibility(GONE);
		} else {
			titleMark.setVisibility(VISIBLE);
		}
	}
	
	public void setImage (String url, String color)
	{
		ImageHelper.displayWithColorOnFail(url, imageView, color);
		imageView.setAdjustViewBounds(true);
	}
	
	public void initProgressBar ()
	{
		setUploadCounterValue(0);
	}
	
	public void hideProgressBar ()
	{
		loadingBar.setVisibility(GONE);
	}
	
	/**
	 * Max is fixed at 100, so value acts as a percentage: 40 fills 40% of the bar. Each call also
	 * makes the bar visible.
	 */
	public void setUploadCounterValue (int value)
	{
		loadingBar.setVisibility(VISIBLE);
		loadingBar.setMax(100);
		loadingBar.setProgress(value);
	}
	
	public void showStoppedInfo ()
	{
		stoppedLabel.setVisibility(VISIBLE);
		stoppedOverlay.setVisibility(VISIBLE);
	}
	
	public void hideStoppedInfo ()
	{
		stoppedLabel.setVisibility(GONE);
		stoppedOverlay.setVisibility(GONE);
	}
	
	private void showMenu ()
	{
		if (!editable) {
			return;
		}
		// Generate the view first
		Tag imageTagBasic = (Tag)getTag();
		
		if (imageTagBasic instanceof ImageTag) {
			final ImageTag imageTag = (ImageTag)imageTagBasic;
			String xyz = imageTag.getXyz();

			// The upload counts as finished once the tag's xyz value is non-empty. Until then the
			// cover and vignette actions are hidden, and their handlers check the flag again.
			final boolean isImageUploadFinished = xyz != null && !xyz.isEmpty();

			// A new menu view and dialog are built on each call. The fields keep the latest ones
			// so that the title callback and onConfigurationChanged can reach them.
			editableImageMenuView = new EditableImageMenuView(getContext());

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(editableImageMenuView);
			menuDialog = builder.create();

			editableImageMenuView.setImageFromTag(imageTag, new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					menuDialog.dismiss();
				}
			});

			// Define actions
			editableImageMenuView.setItemDelete(true, new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					menuDialog.dismiss();
					remove();
				}
			});
			editableImageMenuView.setItemMakeCover(isImageUploadFinished, new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					if (isImageUploadFinished && editable && commonActivity instanceof MessageEditorActivity) {
						int tripId = ((MessageEditorActivity)commonActivity).getTripId();
						commonActivity.goPublicationEdition(tripId, null, imageTag.getUrl());
					}
					menuDialog.dismiss();
				}
			});
			editableImageMenuView.setItemMakeVignette(isImageUploadFinished, new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					if (isImageUploadFinished && editable && commonActivity instanceof MessageEditorActivity) {
						int tripId = ((MessageEditorActivity)commonActivity).getTripId();
						commonActivity.goPublicationEdition(tripId, imageTag.getUrl(), null);
					}
					menuDialog.dismiss();
				}
			});
			// This handler leaves the menu open, so the title dialog's callback can update the
			// label on the menu that is still showing.
			editableImageMenuView.setItemTitle(true, new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					addTitle(imageTag);
				}
			});
			editableImageMenuView.setChangeTitleLabel(imageTag.getTitle());
			// Organize appears only when canShowReorganize finds at least two tags in the module.
			editableImageMenuView.setItemOrganize(canShowReorganize(), new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					menuDialog.dismiss();
					goReorganize((ProportionTag)getTag());
				}
			});
			editableImageMenuView.setButtonCancel(new OnClickListener() {
				@Override
				public void onClick (View v)
				{
					menuDialog.dismiss();
				}
			});
			menuDialog.show();
			// getWindow can return null, hence the check. The dim level is applied after show.
			if (menuDialog.getWindow() != null) {
				menuDialog.getWindow().setDimAmount(0.7f);
			}
		}
	}
	
	@Override
	protected void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A menu that is showing is dismissed and rebuilt after a configuration change, so its
		// layout matches the new configuration. A closed menu is left alone.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
			showMenu();
		}
	}
	
	/**
	 * A module list of 1 tag gives false and one of 3 tags gives true. Missing moduleData or a
	 * missing list also gives false and is reported through ErrorHelper.notice.
	 */
	private boolean canShowReorganize ()
	{
		if (moduleData == null) {
			ErrorHelper.notice("moduleData was not initialized.");
			return false;
		} else if (moduleData.fullTagList != null) {
			
			return moduleData.fullTagList.size() >= 2;
		} else {
			ErrorHelper.notice("Can't get the fullTagList.");
			return false;
		}
	}

	/**
	 * Casts the host to MessageEditorActivity, so it is reached only from the editable paths. It
	 * returns false when moduleData is missing.
	 */
	private boolean goReorganize (final ProportionTag proportionTagToHighlight)
	{
		if (moduleData == null) {
			ErrorHelper.notice("moduleData was not initialized.");
			return false;
		} else {
			return ((MessageEditorActivity)commonActivity).showDragListFromModule(moduleData, proportionTagToHighlight);
		}
	}
	
	private void addTitle (final ImageTag imageTag)
	{
		if (!editable) {
			return;
		}
		// Skipped while the activity is finishing. The fragment is shown through the activity's
		// support fragment manager under a fixed tag. After a title change, its callback refreshes
		// the title mark and, if a menu exists, that menu's title label.
		if (!commonActivity.isFinishing()) {
			final MediaTitleDialogFragment newFragment = new MediaTitleDialogFragment();
			newFragment.setImageTag(imageTag);
			newFragment.setOnTitleChangeListener(new MediaTitleDialogFragment.OnTitleChangeListener() {
				@Override
				public void afterChange (String newTitle)
				{
					autoShowTitleMark();
					if (editableImageMenuView != null) {
						editableImageMenuView.setChangeTitleLabel(newTitle);
					}
				}
			});
			newFragment.show(commonActivity.getSupportFragmentManager(), "MediaTitleDialogFragment");
		}
	}
	
	public ImageView getImageView ()
	{
		return imageView;
	}
	
	public void setModuleData (EditorAdapter.ModuleData moduleData)
	{
		this.moduleData = moduleData;
	}
}
