/*
 * Inflates a three-choice delete menu (draft, message, cancel) into this LinearLayout and lets the
 * caller attach a click handler to each choice. Every constructor inflates the layout, so the
 * setters can be called right after construction, and none of the setters dismisses anything
 * itself.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class DeleteMenuView extends LinearLayout
{
	private TextView buttonDraft;
	private TextView buttonMessage;
	private TextView buttonCancel;
	
	public DeleteMenuView (Context context)
	{
		super(context);
		initializeViews(context);
	}
	
	public DeleteMenuView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}
	
	public DeleteMenuView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	
	/**
	 * Inflating with this view as root attaches the layout's children directly, so findViewById on
	 * this view finds all three buttons.
	 */
	private void initializeViews (Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_delete_menu, this);
		
		buttonDraft = findViewById(R.id.delete_menu_draft);
		buttonMessage = findViewById(R.id.delete_menu_message);
		buttonCancel = findViewById(R.id.delete_menu_cancel);
	}
	
	/**
	 * Replaces any earlier handler on the draft button, and passing null leaves it with none.
	 */
	public void setDraftButton(OnClickListener listener)
	{
		buttonDraft.setOnClickListener(listener);
	}
	
	public void setMessageButton(OnClickListener listener)
	{
		buttonMessage.setOnClickListener(listener);
	}
	
	public void setCancelButton(OnClickListener listener)
	{
		buttonCancel.setOnClickListener(listener);
	}
}
