/*
 * One colored status label with an optional tick. prepare stores the status and renders it through
 * setStatus, which picks the background drawable, text color and visibility, and through
 * getTextFromStatus, which supplies the localized label. A null status is rendered as "none", and
 * displayStatusNone decides whether "none" shows as a grey label or hides the view. setHighlighted
 * controls only the tick, and setTextValue can replace the label without changing the stored
 * status.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class StatusView extends LinearLayout {

  private TextView text;
  private View tick;

  /**
   * Read by setStatus, so it must be set before setStatus runs, as prepare does.
   */
  private boolean displayStatusNone;

  private String status;

  public StatusView(Context context) {
    super(context);
    init();
  }

  public StatusView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_status, this);

    text = findViewById(R.id.status_text);
    tick = findViewById(R.id.status_tick);
  }

  public void prepare(String status, boolean displayStatusNone) {
    this.displayStatusNone = displayStatusNone;
    // Keeps the raw value, so getStatus returns null for a null input even though "none" is what
    // gets displayed; StatusEditionView compares chips by this raw value.
    this.status = status;
    if (status != null) {
      setStatus(status);
    }
    else {
      setStatus("none");
    }
  }

  private void setStatus(String status) {
    // Zero means no drawable was chosen; generated resource ids are positive, so the check below
    // can tell the two cases apart.
    int value = 0;
    switch (status) {
      // When displayStatusNone is false, value stays zero, so the background is removed too, and
      // the text is still set although the view is hidden.
      case "none":{
        if (displayStatusNone) {
          value = R.drawable.label_grey_dark_status;
          text.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
          setVisibility(View.VISIBLE);
        }
        else
          setVisibility(View.GONE);
        break;
      }
      case "maybe":{
        value = R.drawable.label_blue_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
      case "to-book":{
        value = R.drawable.label_low_pink_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
      case "booked":{
        value = R.drawable.label_low_green_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
      case "deposit":{
        value = R.drawable.label_pink_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
      case "paid":{
        value = R.drawable.label_green_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
      case "in-situ": {
        value = R.drawable.label_blue_pale_status;
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        setVisibility(View.VISIBLE);
        break;
      }
    }
    // An unknown status matches no case: the background is removed, text color and visibility keep
    // their old values, and the text becomes empty because getTextFromStatus has no case for it
    // either.
    if (value > 0) {
      setBackgroundResource(value);
    }
    else {
      setBackground(null);
    }
    text.setText(getTextFromStatus(status));
  }

  /**
   * Some keys map to strings with other names: "deposit" uses journey_status_account and "to-book"
   * uses journey_status_to_reserve. Unknown keys give an empty string.
   */
  private String getTextFromStatus(String status) {
    String value = "";

    switch (status) {
      case "none":{
        value = getContext().getString(R.string.journey_status_none);
        break;
      }
      case "in-situ": {
        value = getContext().getString(R.string.journey_status_in_situ);
        break;
      }
      case "maybe":{
        value = getContext().getString(R.string.journey_status_maybe);
        break;
      }
      case "deposit":{
        value = getContext().getString(R.string.journey_status_account);
        break;
      }
      case "paid":{
        value = getContext().getString(R.string.journey_status_paid);
        break;
      }
      case "to-book":{
        value = getContext().getString(R.string.journey_status_to_reserve);
        break;
      }
      case "booked":{
        value = getContext().getString(R.string.journey_status_booked);
        break;
      }
    }
    return value;
  }

  public String getStatus() {
    return status;
  }

  public void setHighlighted(boolean b) {
    if (b) {
      tick.setVisibility(VISIBLE);
    }
    else {
      tick.setVisibility(GONE);
    }
  }

  public String getTextValue() {
    return text.getText().toString();
  }

  /**
   * Changes only the displayed text; the status, colors and background keep what prepare set.
   */
  public void setTextValue(String value) {
    text.setText(value);
  }
}
