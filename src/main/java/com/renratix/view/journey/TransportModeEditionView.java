/*
 * Builds a horizontal row of tappable transport-mode icons, one per mode, with thin vertical
 * dividers around them, and tracks at most one selected mode. A boolean styleable attribute, read
 * once in init, picks a shorter list of five modes when true and a list of eleven otherwise. A tap
 * goes through select, which either picks that mode or clears it if it was already picked. prepare
 * then highlights only the icon whose mode matches the stored one, and getModeForRequest reports
 * that mode as a string.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renratix.R;

public class TransportModeEditionView extends LinearLayout {

	private String mode;
	private boolean rental;

	public TransportModeEditionView(Context context) {
		super(context);
		init(null);
	}

	public TransportModeEditionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TransportModeEditionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
					attrs,
					R.styleable.TransportModeEditionView,
					0, 0);
			try {
				// Index 0 is the first attribute of the styleable array, defaulting to false when
				// the layout does not set it; the finally block recycles the array even if reading
				// fails.
				rental = typedArray.getBoolean(0, false);
			} finally {
				typedArray.recycle();
			}
		}
		// Each mode becomes one icon, so the eleven-mode list yields 23 children: 11 icons and 12
		// separators.
		final String[] modes = rental ? new String[]{"car", "camping-car", "bicycle", "motorcycle", "other"} :
				new String[]{"airplane", "car", "bus", "train", "bicycle", "camping-car", "motorcycle", "boat", "walk", "taxi", "other"};

		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// add first separator
		addSeparator(inflater);
		for (final String transportMode : modes) {
			final CardIcoView modeView = new CardIcoView(getContext());
			modeView.prepareFromTransportMode(transportMode);
			modeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.journey_transport_mode_icon_size));
			// A width of 0 with weight 1 shares the row width equally among the icons, while the
			// separators keep their fixed 1px width.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			lp.gravity = Gravity.CENTER;
			modeView.setGravity(Gravity.CENTER);
			modeView.setLayoutParams(lp);
			this.addView(modeView);
			modeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(transportMode);
				}
			});
			addSeparator(inflater);

		}

	}

	private void addSeparator(LayoutInflater inflater) {
		// Inflating with a null root drops the layout parameters from the XML, so width and height
		// are set explicitly here.
		View separator = inflater.inflate(R.layout.layout_vertical_separator_grey_dark, null);
		separator.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
		this.addView(separator);
	}

	public void prepare(String mode) {
		this.mode = mode;
		// Separators are skipped by the instanceof check; a null or unknown mode leaves every icon
		// unhighlighted.
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			if (v instanceof CardIcoView) {
				CardIcoView modeLabel = (CardIcoView) v;
				if (modeLabel.getMode() != null && modeLabel.getMode().equals(mode)) {
					modeLabel.setHighlighted(true);
				} else {
					modeLabel.setHighlighted(false);
				}
			}
		}
	}

	/**
	 * Tapping the selected mode again clears it, so tapping "car" twice leaves mode null.
	 */
	private void select(String mode) {
		if (mode == null) {
			// unselect previous transport
			prepare(null);
		} else {
			if (mode.equals(this.mode)) {
				// toggle back
				prepare(null);
			} else {
				prepare(mode);
			}
		}
	}

	public String getModeForRequest() {
		if (mode == null || "none".equals(mode)) return "";
		else return mode;
	}
}
