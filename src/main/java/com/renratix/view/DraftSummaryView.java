/*
 * Displays a draft's title and its date, with the date formatted through DateHelper and placed
 * into a localized label.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Lang;

public class DraftSummaryView extends LinearLayout
{
	private TextView title;
	private TextView date;
	
	public DraftSummaryView (Context context)
	{
		super(context);
		initializeViews(context);
	}
	
	public DraftSummaryView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeViews(context);
	}
	
	public DraftSummaryView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	
	private void initializeViews (Context context)
	{
		inflate(getContext(), R.layout.view_draft_summary, this);
		title = findViewById(R.id.draft_summary_title);
		date = findViewById(R.id.draft_summary_date);
	}
	
	public void setTitle(String value)
	{
		title.setText(value);
	}
	
	/**
	 * data must be the decimal text of a long, such as "42", because Long.parseLong throws
	 * NumberFormatException for null or non-numeric input. The formatted time is passed to Lang.t
	 * under the key "date" together with the label template from resources.
	 */
	public void setDate(String data)
	{
		String frTime = DateHelper.frenchDate(Long.parseLong(data), getContext());
		String label = Lang.t(getContext().getString(R.string.draft_summary_label_date), "date", frTime);
		date.setText(label);
	}
}
