/*
 * A single text label for one trip type. It stores the round key it was prepared with, so the
 * parent row can match it, and switches between a highlighted and a plain look.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.view.RobotoRegularView;

public class TransportRoundLabelView extends RobotoRegularView {

	private String round;

	public TransportRoundLabelView(Context context) {
		super(context);
	}

	public TransportRoundLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransportRoundLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void prepareFromTransportRound(String round) {
		this.round = round;
		// A null round throws here, because a switch on a String dereferences it. An unknown key
		// is stored but leaves the text unchanged.
		switch (round) {
			case "single":
				setText(getContext().getString(R.string.journey_card_round_label_single));
				break;
			case "round":
				setText(getContext().getString(R.string.journey_card_round_label_round));
				break;
			case "multi":
				setText(getContext().getString(R.string.journey_card_round_label_multi));
				break;

		}

	}

	public void setHighlighted(boolean highlighted) {
		if (highlighted) {
			setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
		} else {
			setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
			// This removes the background entirely rather than painting a plain colour.
			setBackground(null);
		}
	}

	public String getRound() {
		return round;
	}
}
