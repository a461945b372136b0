package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class TimePeriodView extends FrameLayout {
	private String at;
	// default time like "morning" or "noon"
	private String period;
	private TextView value;

	public TimePeriodView(Context context) {
		super(context);
		initializeViews();
	}

	public TimePeriodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews();
	}

	public TimePeriodView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initializeViews();
	}

	private void initializeViews() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_time_period, this);
		value = (TextView) findViewById(R.id.time_period_value);
	}

	public void prepare(final String at, final String period) {
		this.at = at;
		this.period = period;
		setContent();
	}

	public void updateContent(String at, String period) {
		this.at = at;
		this.period = period;
		setContent();
	}

	private void setContent() {
		String text;
		// Period takes precedence over the exact time when both are set; only when both are null
		// is the light grey "-- : --" placeholder shown.
		if (at == null && period == null) {
			value.setText("-- : --");
			value.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_light));
		} else {
			if (period != null) {
				text = formatPeriod(getContext(), period);
			} else {
				text = formatTime(at);
			}
			// An unrecognised period gives an empty string, so the view shows blank text in dark
			// grey, not the placeholder.
			value.setText(text);
			value.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
		}
	}

	/**
	 * Creates a formatted string (like "morning") which represents a default period of the day
	 *
	 * @param period any value, invalid values return empty string
	 * @return translated period string or null if period's value is null
	 */
	public static String formatPeriod(Context context, String period) {
		if (period == null) return null;
		switch (period) {
			case "morning":
				return context.getString(R.string.journey_card_period_morning);
			case "afternoon":
				return context.getString(R.string.journey_card_period_afternoon);
			case "noon":
				return context.getString(R.string.journey_card_period_noon);
			case "evening":
				return context.getString(R.string.journey_card_period_evening);
			case "night":
				return context.getString(R.string.journey_card_period_night);
		}
		// Any value other than the five listed periods ends up here.
		return "";
	}

	/**
	 * Creates a formatted string to display time
	 *
	 * @param time time string; a trailing ":00" is removed
	 * @return formatted string or null if time's value is null
	 */
	public static String formatTime(String time) {
		if (time == null) return null;
		// Only the last ":00" is removed, so "14:00" gives "14" and "10:00:00" gives "10:00".
		// Strings shorter than 5, such as ":00", are returned unchanged.
		if (time.length() >= 5 && time.endsWith(":00")) {
			return time.subSequence(0, time.lastIndexOf(":00")).toString();
		}
		return time;
	}

	public String getAtForRequest() {
		// Null becomes "" so callers building a request never receive null.
		if (at == null) return "";
		else return at;
	}

	public String getPeriodForRequest() {
		if (period == null) return "";
		else return period;
	}

}
