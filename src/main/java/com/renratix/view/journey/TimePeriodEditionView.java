/*
 * Dialog content for choosing when something happens: a named part of the day, an exact time from
 * a 24-hour picker, or nothing. Each choice goes to the context's TimePeriodModifier as
 * onTimePeriodChosen(time, period, reference), where at most one of time and period is non-null.
 * The dialog given through setMenuDialog is then dismissed. Call setReference and setMenuDialog
 * before the user taps, because the listeners read both fields when clicked.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.renratix.R;
import com.renratix.activities.AbstractCardEditionActivity;
import com.renratix.interfaces.TimePeriodModifier;

public class TimePeriodEditionView extends LinearLayout {

  private View buttonCancel;

  private TextView buttonMorning;
  private TextView buttonNoon;
  private TextView buttonAfternoon;
  private TextView buttonEvening;
  private TextView buttonNight;
  private View buttonDelete;

  private Button timeSave;
  private TimePicker picker;

  /**
   * Not used by this view itself; it is passed back unchanged with each choice, and stays null
   * until setReference is called.
   */
  private AbstractCardEditionActivity.TimePeriodReference reference;
  /**
   * May be null; every listener checks it before dismissing.
   */
  private AlertDialog menuDialog;

  private TimePeriodModifier timePeriodModifier;

  public TimePeriodEditionView(Context context) {
    super(context);
    initializeViews();
  }

  public TimePeriodEditionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeViews();
  }

  public TimePeriodEditionView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initializeViews();
  }

  /**
   * Inflates the views in the layout.
   */
  private void initializeViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_time_period_edition, this);

    buttonCancel = findViewById(R.id.period_time_edition_icon_cancel);

    buttonMorning = findViewById(R.id.period_time_edition_morning);
    buttonNoon = findViewById(R.id.period_time_edition_noon);
    buttonAfternoon = findViewById(R.id.period_time_edition_afternoon);
    buttonEvening = findViewById(R.id.period_time_edition_evening);
    buttonNight = findViewById(R.id.period_time_edition_night);
    buttonDelete = findViewById(R.id.period_time_edition_delete);

    picker = findViewById(R.id.time_period_picker);
    timeSave = findViewById(R.id.time_period_edition_time_button);

    // The hosting context must implement TimePeriodModifier, or this cast throws
    // ClassCastException while the view is being built.
    timePeriodModifier = (TimePeriodModifier) getContext();

    // The listeners are attached only here. They read reference and menuDialog when tapped, so
    // values given to the setters later still take effect.
    prepare();
  }

  private void prepare() {
    // Cancel only dismisses the dialog and never calls the modifier.
    buttonCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });

    buttonMorning.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A named period is reported with a null time.
        timePeriodModifier.onTimePeriodChosen(null, "morning", reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });
    buttonNoon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        timePeriodModifier.onTimePeriodChosen(null, "noon", reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });
    buttonAfternoon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        timePeriodModifier.onTimePeriodChosen(null, "afternoon", reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });
    buttonEvening.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        timePeriodModifier.onTimePeriodChosen(null, "evening", reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });
    buttonNight.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        timePeriodModifier.onTimePeriodChosen(null, "night", reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });
    buttonDelete.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reports null for both time and period, which no other button does.
        timePeriodModifier.onTimePeriodChosen(null, null, reference);
        if (menuDialog != null) {
          menuDialog.dismiss();
        }
      }
    });

    timeSave.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // TimePicker gives the hour in the 0–23 range whether or not it displays 24-hour time.
        int hour = picker.getCurrentHour();
        int minute = picker.getCurrentMinute();
        // Pads single digits with a leading zero and always ends with "00" seconds. For example,
        // hour 7 and minute 5 give "07:05:00", and hour 14 and minute 30 give "14:30:00".
        String time_time = (hour > 9 ? hour : "0" + hour)
            + ":"
            + (minute > 9 ? minute : "0" + minute)
            + ":"
            + "00";
        timePeriodModifier.onTimePeriodChosen(time_time, null, reference);
        if (menuDialog != null)
          menuDialog.dismiss();
      }
    });



  }

  public void setMenuDialog(AlertDialog dialog) {
    this.menuDialog = dialog;
  }

  public void setReference(AbstractCardEditionActivity.TimePeriodReference reference) {
    this.reference = reference;
  }

  /**
   * Switches the picker to 24-hour display before setting the values, so hour is expected in the
   * 0–23 range.
   */
  public void setPickerHourMinute(int hour, int minute) {
    picker.setIs24HourView(true);
    picker.setCurrentHour(hour);
    picker.setCurrentMinute(minute);
  }
}
