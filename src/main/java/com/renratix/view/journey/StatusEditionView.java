/*
 * A bar of six booking-status chips from which the user picks at most one. init creates a
 * StatusView per status, sizes and pads it from dimension resources, and routes each click to
 * select. select toggles the choice and calls prepare to tick the matching chip.
 * getStatusForRequest turns the stored choice into the string a caller sends, using an empty
 * string for no status.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.renratix.R;

public class StatusEditionView extends FlexboxLayout {

  private String status;

  public StatusEditionView(Context context) {
    super(context);
    init();
  }

  public StatusEditionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StatusEditionView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    removeAllViews();
    String[] statuses = new String[] {
        "maybe", "to-book", "booked", "deposit", "paid", "in-situ"
    };

    for (int i = 0; i < statuses.length; i ++) {
      final String s = statuses[i];
      StatusView view = new StatusView(getContext());
      // false would hide a null or "none" chip, but each chip here gets a real status, so all six
      // stay visible.
      view.prepare(s, false);

      // getDimension returns pixels as a float and the cast cuts off the fraction. Every chip gets
      // the same height, is centered, and has weight 1.
      int scaledHeight = (int) getResources().getDimension(R.dimen.form_multiple_selection_bar_height);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, scaledHeight);
      params.gravity = Gravity.CENTER;

      view.setGravity(Gravity.CENTER);

      params.weight = 1;
      view.setLayoutParams(params);

      int scaledPadding = (int) getResources().getDimension(R.dimen.status_padding_horizontal);
      view.setPadding(scaledPadding, 0, scaledPadding, 0);

      addView(view);

      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          select(s);
        }
      });
    }
  }

  /**
   * Stores the status without checking it. Only a chip whose status equals it is ticked, so null
   * clears every tick.
   */
  public void prepare(String status) {
    this.status = status;
    for (int i = 0; i < getChildCount(); i ++) {
      View view = getChildAt(i);
      if (view instanceof StatusView) {
        StatusView status_view = (StatusView) view;
        if (status_view.getStatus() != null && status_view.getStatus().equals(status)) {
          status_view.setHighlighted(true);
        }
        else {
          status_view.setHighlighted(false);
        }
      }
    }
  }

  /**
   * Tapping the chosen status again clears it to null, while tapping another status moves the tick
   * there.
   */
  private void select(String s) {
    if (s == null) {
      prepare(null);
    }
    else {
      if (s.equals(status))
        prepare(null);
      else
        prepare(s);
    }
  }

  /**
   * Both null and "none" give an empty string rather than null, so after a choice is cleared the
   * request value is "".
   */
  public String getStatusForRequest() {
    if (status == null || "none".equals(status))
      return "";
    else
      return status;
  }
}
