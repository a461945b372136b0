/*
 * Lets the user move a journey's start date while its length in days stays fixed, and sends the
 * new start to the server. onCreate loads the journey from the cache and stops if it is not valid.
 * Otherwise the page is built and preset with today as the start and start plus days minus one as
 * the end. onDateSelected, the DatePickerListener callback, recomputes both fields from a picked
 * date. save turns the shown start into year-month-day form, posts it as the only updated property
 * and stores the returned journey in the cache, then closes this page and opens the journey.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.fragments.DatePickerFragment;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.interfaces.DatePickerListener;
import com.renratix.models.Triplet;
import com.renratix.models.journey.Journey;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyDateEditionActivity extends CommonActivity implements DatePickerListener {

    /**
     * The key string differs from JourneyActivity.EXTRA_JOURNEY_ID, so each activity must be
     * started with its own constant.
     */
    public final static String EXTRA_JOURNEY_ID = "journeyId";

    private int journeyId;
    private Journey journey;
    private Button saveButton;
    private TextView startDate;
    private TextView endDate;
    private TextView durationLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;

        journeyId = getIntent().getIntExtra(EXTRA_JOURNEY_ID, 0);
        journey = CacheDatabaseHelper.getInstance().getJourneyById(journeyId);
        // An invalid journey ends setup before any view is bound.
        if(!JourneyDataHelper.checkJourneyValid(this, journey)) {
            return;
        }

        prepareActivity();
        // refreshPageComponents needs the views found in prepareActivity and the journey loaded
        // above.
        refreshPageComponents();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The rebuilt fields keep the dates shown before the change.
        CharSequence shownStart = startDate != null ? startDate.getText() : null;
        CharSequence shownEnd = endDate != null ? endDate.getText() : null;
        // refreshPageComponents resets both fields to today, which is why the shown values are
        // captured first and written back afterwards.
        prepareActivity();
        refreshPageComponents();
        if (shownStart != null) startDate.setText(shownStart);
        if (shownEnd != null) endDate.setText(shownEnd);
        afterConfigurationChanged();
    }

    private void prepareActivity() {
        setContentView(R.layout.activity_journey_date_edition);

        setBottomBar(R.id.tab_timeline);

        startDate = (TextView) findViewById(R.id.start_value);
        // The start value, its blank placeholder and its icon all open the same picker; the end
        // date has no listener because it is always derived from the start.
        View startBlankValue = findViewById(R.id.start_value_blank);
        View startBlankValueIco = findViewById(R.id.start_value_ico);
        endDate = (TextView) findViewById(R.id.end_value);
        durationLabel = (TextView) findViewById(R.id.duration_label);

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        startBlankValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        startBlankValueIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        saveButton = (Button) findViewById(R.id.journey_date_edition_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }


    private void refreshPageComponents() {
        // Presets the fields as if today had been picked. The month is passed as getMonthNow() +
        // 1, the same one-step shift that showStartDatePicker applies to the Triplet month.
        onDateSelected(DateHelper.getYearNow(), DateHelper.getMonthNow() + 1, DateHelper.getDayNow());

        prepareDurationLabel();
    }

    /**
     * generate the proper label for the duration of stay
     */
    private void prepareDurationLabel() {
        // journey.days is the fixed length shown to the user; onDateSelected also uses it as the
        // span for deriving the end date.
        String str = Lang.t(getString(R.string.journey_edition_duration_label), "duration", journey.days);
        durationLabel.setText(str);
    }

    /**
     * reverse date : 01/12/2014 => API format 2014-12-01
     *
     * @param displayDate
     * @return
     */
    private String reverseDateAsParameter(String displayDate) {
        String reversedDate = "";
        // Input with fewer than three slash-separated parts yields an empty string; any parts
        // beyond the third are ignored.
        String[] date = Misc.explode(displayDate, "/");
        if (date.length > 2) {
            reversedDate = date[2].trim() + "-" + date[1].trim() + "-" + date[0].trim();
        }
        return reversedDate;
    }

    private void showStartDatePicker() {
        if(!isFinishing()) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            // set the dialog at today date
            Triplet todayDate = DateHelper.getDayMonthYearFromSQLOrDefault(null);
            // The Triplet fields are passed in reverse order with the middle one shifted by one,
            // the same pattern onDateSelected uses when calling setEndDate.
            datePickerFragment.setDate((Integer) todayDate.third, (Integer) todayDate.second + 1, (Integer) todayDate.first);
            datePickerFragment.show(getSupportFragmentManager(), "startDatePicker");
        }
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // set start date by picked date
        setStartDate(year, month, day);

        // set end date by start date plus duration
        String simpleDateFromPicker = year + "-" + month + "-" + day;

        try {
            // The offset is days - 1 because the start day counts as the first day: a 5-day
            // journey ends 4 days after it starts.
            Triplet afterDate = DateHelper.getDayMonthYearFromSQLDate(simpleDateFromPicker, journey.days - 1);
            setEndDate((Integer) afterDate.third, (Integer) afterDate.second + 1, (Integer) afterDate.first);
        } catch (ParseException e) {
            // On a parse failure only the start field changes; the end field keeps its previous
            // text.
            ErrorHelper.notice("Can't parse " + simpleDateFromPicker);
        }
    }

    /**
     * set start date of the trip picker
     *
     * @param year
     * @param month
     * @param day
     */
    public void setStartDate(int year, int month, int day) {
        // Any negative part leaves the field untouched, while zero is accepted; setEndDate applies
        // the same guard.
        if (year > -1 && month > -1 && day > -1) {
            startDate.setText(DateHelper.buildDisplayDate(year, month, day));
            startDate.setTextColor(ContextCompat.getColor(this, R.color.white_less_alpha));
        }
    }

    /**
     * set the end date of the trip picker
     *
     * @param year
     * @param month
     * @param day
     */
    public void setEndDate(int year, int month, int day) {
        if (year > -1 && month > -1 && day > -1) {
            endDate.setText(DateHelper.buildDisplayDate(year, month, day));
            endDate.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        }
    }

    /**
     * save the trip
     */
    private void save() {
        // lock the button
        saveButton.setEnabled(false);

        // get the value from the page
        String startValue = startDate.getText().toString();
        // The value sent is whatever the start field shows, including text restored after a
        // configuration change.
        String formattedBeginDate = reverseDateAsParameter(startValue);

        // set the parameters
        RequestParams params = new RequestParams();
        // No end date is sent; this page only moves the start, and the length stays fixed.
        params.put("id", journeyId);
        params.put("beginAt", formattedBeginDate);

        // list properties
        String[] attributesList = {"beginAt"};
        // properties[] names the fields the request updates, here only beginAt.
        HashSet<String> attributesListHashSet = new HashSet(Arrays.asList(attributesList));
        params.put("properties[]", attributesListHashSet);

        // The button disabled above is re-enabled in onFinish.
        AsyncRestClient.getInstance().post(this, "journey/update:do", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // UPDATE TRIPS IN LOCALDATASOURCE
                JourneyDataHelper.parseJourneyFromResponse(JourneyDateEditionActivity.this, cleanResponse(response), journeyId);
                Misc.shortPopup(JourneyDateEditionActivity.this, R.string.journey_edition_message_save);

                // redirect to trip section
                JourneyDateEditionActivity.this.finish();
                // The cache is updated before the journey page opens, and that page reads the
                // journey from the cache.
                goJourney(journeyId, false);
            }

            @Override
            public void onFinish() {
                // Re-enables the button so another save can be tried, for example after a failed
                // request.
                saveButton.setEnabled(true);
            }
        });
    }
}
