/*
 * Builds a row of three trip-type labels ("single", "round", "multi") with dividers between them
 * and keeps at most one round selected. Outside the layout editor the view's context must be a
 * TransportCardEditionActivity, because init casts it. A tap that changes the round highlights the
 * new label through selectRound and passes the round to the activity's setRoundFields. Calling
 * selectRound directly sets the highlight without notifying the activity, and getRoundForRequest
 * returns an empty string when nothing is chosen.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renratix.R;
import com.renratix.activities.TransportCardEditionActivity;

public class TransportRoundEditionView extends LinearLayout {

	private String round;
	private TransportCardEditionActivity transportCardEditionActivity;


	public TransportRoundEditionView(Context context) {
		super(context);
		init();
	}

	public TransportRoundEditionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransportRoundEditionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}


	private void init() {
		// In the layout editor the context is not the activity, so the cast is skipped and the
		// field stays null.
		if (!isInEditMode()) transportCardEditionActivity = ((TransportCardEditionActivity) getContext());
		this.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String[] rounds = new String[]{"single", "round", "multi"};
		for (final String round : rounds) {
			final TransportRoundLabelView roundView = new TransportRoundLabelView(getContext());
			roundView.prepareFromTransportRound(round);
			roundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.journey_transport_mode_icon_size));
			// Labels use their text width rather than sharing the row equally, so the row's width
			// depends on the translated strings.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			roundView.setGravity(Gravity.CENTER);
			roundView.setLayoutParams(lp);
			int padding = (int) getContext().getResources().getDimension(R.dimen.journey_transport_round_padding);
			roundView.setPadding(padding, padding, padding, padding);
			this.addView(roundView);
			roundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeFor(round);
				}
			});
			// A separator follows every label except "multi", which gives the children label,
			// separator, label, separator, label.
			if (!round.equals(rounds[2])) {
				View separator = inflater.inflate(R.layout.layout_vertical_separator_grey_dark, null);
				separator.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
				this.addView(separator);
			}

		}
	}

	/**
	 * @param round = null -&gt; none
	 */
	public void selectRound(String round) {
		// A null or unmatched round clears all highlights.
		this.round = round;
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			if (v instanceof TransportRoundLabelView) {
				TransportRoundLabelView roundLabel = (TransportRoundLabelView) v;
				if (roundLabel.getRound() != null && roundLabel.getRound().equals(round)) {
					roundLabel.setHighlighted(true);
				} else {
					roundLabel.setHighlighted(false);
				}
			}
		}
	}

	private void changeFor(String round) {
		// A selection cannot be toggled off: tapping the current round does nothing, and the
		// activity is not called again.
		if (!round.equals(this.round)) {
			selectRound(round);
			transportCardEditionActivity.setRoundFields(round);
		}
	}

	public String getRoundForRequest() {
		if (round == null || "none".equals(round)) return "";
		else return round;
	}
}
