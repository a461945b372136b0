/*
 * This is the trip-creation step that collects a start month, a start year and a duration. It
 * passes them on to NewTripPrivacyActivity together with the title it received from the previous
 * step. prepareActivity binds the spinners, fills them in prepareSpinners, then preselects the
 * current month and year. next checks the typed duration before building the intent for the
 * privacy step.
 */
package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.renratix.R;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.view.IconTextButton;

import java.util.ArrayList;
import java.util.List;

public class NewTripDateActivity extends CommonActivity {

    public static final String EXTRA_TITLE = "NEW_TRIP_TITLE";

    private Spinner inputMonthPeriodSpinner;
    private Spinner inputYearPeriodSpinner;
    private Spinner inputDurationDetailsPeriodSpinner;
    private EditText inputPeriodDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;
        prepareActivity();
    }

    private void prepareActivity() {
        setContentView(R.layout.activity_new_trip_date);

        IconTextButton button = this.<IconTextButton>findViewById(R.id.new_trip_date_button_create);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        inputMonthPeriodSpinner = this.<Spinner>findViewById(R.id.new_trip_date_spinner_period_month);
        inputYearPeriodSpinner = this.<Spinner>findViewById(R.id.new_trip_date_spinner_period_year);
        inputDurationDetailsPeriodSpinner = this.<Spinner>findViewById(R.id.new_trip_date_spinner_period_duration_details);
        inputPeriodDuration = this.<EditText>findViewById(R.id.new_trip_date_input_period_duration);
        prepareSpinners();
        // initSpinnersWithValues expects a month of 1 or more and subtracts one from it to get the
        // spinner position. With this +1, the month spinner ends up at position getMonthNow().
        initSpinnersWithValues(DateHelper.getYearNow(), DateHelper.getMonthNow()+1);
        Device.hideKeyboard(this);
        setBottomBar(R.id.tab_timeline);
    }

    private void prepareSpinners() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.bubble_array_months, R.layout.view_spinner_item_white);
        adapter.setDropDownViewResource(R.layout.view_spinner_dropdown_white);
        inputMonthPeriodSpinner.setAdapter(adapter);

        int actualYear = DateHelper.getYearNow();
        List<String> yearItems = new ArrayList<>();
        // Years are listed newest first, from two years ahead down to fifty years back, which
        // makes 53 entries. In year Y, position 0 is Y+2 and position 2 is Y.
        for (int i = actualYear+2; i >= actualYear-50; i--) {
            yearItems.add(String.valueOf(i));
        }
        // The raw List cast lets the list of Strings be passed to an adapter typed for
        // CharSequence.
        adapter = new ArrayAdapter<CharSequence>(this, R.layout.view_spinner_item_white, (List) yearItems);
        adapter.setDropDownViewResource(R.layout.view_spinner_dropdown_white);
        inputYearPeriodSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.publication_dates_duration_details, R.layout.view_spinner_item_white);
        adapter.setDropDownViewResource(R.layout.view_spinner_dropdown_white);
        inputDurationDetailsPeriodSpinner.setAdapter(adapter);
    }

    private void initSpinnersWithValues(int year, int month) {
        // A month or year of zero or less leaves that spinner's selection unchanged.
        if (month > 0) inputMonthPeriodSpinner.setSelection(month-1);
        int actualYear = DateHelper.getYearNow();
        if (year > 0) {
            // This reverses the descending order of the year list: Y+2 maps to 0 and Y-50 maps to
            // 52. A year outside that range leaves the selection alone.
            int position = (actualYear+2)-year;
            if (position >= 0 && position < inputYearPeriodSpinner.getCount()) inputYearPeriodSpinner.setSelection(position);
        }
        inputDurationDetailsPeriodSpinner.setSelection(0);
    }

    private String getPeriodDetail() {
        int index = inputDurationDetailsPeriodSpinner.getSelectedItemPosition();
        // Position 0 of the duration-details array is sent as "day", and every other position is
        // sent as "week".
        if (index == 0) return "day";
        else  return "week";
    }

    private void next() {
        // Any duration of zero or less shows the error popup and keeps the user on this screen.
        // That includes the fallback 0 passed to Misc.parseInt.
        int duration = Misc.parseInt(inputPeriodDuration.getText().toString(), 0);
        if (duration <= 0) {
            Misc.longPopup(this, getString(R.string.new_trip_message_error_duration));
        } else {
            Intent intent = new Intent(this, NewTripPrivacyActivity.class);
            intent.putExtra(NewTripPrivacyActivity.EXTRA_TITLE, getIntent().getStringExtra(EXTRA_TITLE));
            // The month is sent as a number from 1 up, the spinner position plus one. The year is
            // sent as the spinner's string, not as an int.
            intent.putExtra(NewTripPrivacyActivity.EXTRA_DATE_MONTH, inputMonthPeriodSpinner.getSelectedItemPosition()+1);
            intent.putExtra(NewTripPrivacyActivity.EXTRA_DATE_YEAR, inputYearPeriodSpinner.getSelectedItem().toString());
            intent.putExtra(NewTripPrivacyActivity.EXTRA_DATE_DURATION, duration);
            intent.putExtra(NewTripPrivacyActivity.EXTRA_DATE_DURATION_DETAILS, getPeriodDetail());
            Navigation.goTo(intent, this);
        }
    }
}
