/*
 * Shows the drafts of one trip inside a menu dialog, with a cancel icon that closes that dialog.
 * After construction the caller must call setData, which stores the dialog and installs a
 * DraftAdapter built from the activity, the same dialog and the trip id. The cancel handler reads
 * the stored dialog, so it depends on setData having run first.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.adapters.DraftAdapter;

public class DraftListView extends LinearLayout
{
	private ListView draftList;
	/**
	 * Set only by setData and read by the cancel icon's click handler.
	 */
	private AlertDialog menuDialog;
	
	public DraftListView (Context context)
	{
		super(context);
		initializeViews(context);
	}
	
	public DraftListView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}
	
	public DraftListView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	
	private void initializeViews (Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_draft_list, this);
		
		View buttonCancel = findViewById(R.id.draft_list_icon_cancel);
		draftList = findViewById(R.id.draft_list_list);
		
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v)
			{
				menuDialog.dismiss();
			}
		});
	}
	
	public void setData(CommonActivity commonActivity, AlertDialog menuDialog, int tripId)
	{
		this.menuDialog = menuDialog;
		
		DraftAdapter adapter = new DraftAdapter(commonActivity, menuDialog, tripId);
		draftList.setAdapter(adapter);
	}
}
