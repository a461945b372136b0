/*
 * This is the last trip-creation step. The user picks public or private with a switch, and create
 * posts that choice along with the title, date and duration extras passed from
 * NewTripDateActivity. When the request succeeds, the cached data for the new trip id is refreshed
 * and the trip is opened. A failed refresh or a technical error sends the user to the timeline
 * instead.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Font;
import com.renratix.helpers.TripDataHelper;
import com.renratix.interfaces.AfterCacheUpdate;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTripPrivacyActivity extends CommonActivity {

    public static final String EXTRA_TITLE = "NEW_TRIP_TITLE";
    public static final String EXTRA_DATE_MONTH = "DATE_MONTH";
    public static final String EXTRA_DATE_YEAR = "DATE_YEAR";
    public static final String EXTRA_DATE_DURATION = "DATE_DURATION";
    public static final String EXTRA_DATE_DURATION_DETAILS = "DATE_DURATION_DETAILS";

    private Switch privacyInput;
    private Button createButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;
        prepareActivity();
    }

    private void prepareActivity() {
        setContentView(R.layout.activity_new_trip_privacy);

        privacyInput = this.<Switch>findViewById(R.id.new_trip_privacy_switch_privacy);
        // The lower-cased public and private labels are padded with three spaces on each side.
        privacyInput.setTextOff("   " + getString(R.string.new_trip_label_public).toLowerCase() + "   ");
        privacyInput.setTextOn("   " + getString(R.string.new_trip_label_private).toLowerCase() + "   ");
        Font.loadFont(privacyInput, "fonts/Roboto Slab regular.ttf");

        createButton = this.<Button>findViewById(R.id.new_trip_privacy_button_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create();
            }
        });

        setBottomBar(R.id.tab_timeline);
    }

    private void create() {
        RequestParams params = new RequestParams();
        params.put("structure", "trip");
        params.put("title", getIntent().getStringExtra(NewTripPrivacyActivity.EXTRA_TITLE));
        params.put("private", getSelectedPrivacy());
        params.put("dateChoice", "month");
        // If an extra is missing, month and duration both default to 1. The year stays the string
        // that the date step put in.
        params.put("monthStartedAtMonth", getIntent().getIntExtra(NewTripPrivacyActivity.EXTRA_DATE_MONTH, 1));
        params.put("monthStartedAtYear", getIntent().getStringExtra(NewTripPrivacyActivity.EXTRA_DATE_YEAR));
        params.put("duration", getIntent().getIntExtra(NewTripPrivacyActivity.EXTRA_DATE_DURATION, 1));
        params.put("durationDetails", getIntent().getStringExtra(NewTripPrivacyActivity.EXTRA_DATE_DURATION_DETAILS));
        // The button is disabled before the post and enabled again in onFinish. This keeps a
        // second tap from sending another create request while the first is still running.
        createButton.setEnabled(false);

        AsyncRestClient.getInstance().post(this, "paper/open:doCreate", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The new trip id is read from the response's ePublication object. A missing key
                // throws JSONException, which this method declares.
                final int tripId = response.getJSONObject("ePublication").getInt("id");
                TripDataHelper.updateDataForTrip(NewTripPrivacyActivity.this, tripId, new AfterCacheUpdate() {
                    @Override
                    public void succeeded() {
                        // The trip is opened only after its cached data has been updated. If the
                        // update fails, the timeline is shown instead.
                        goToReadTrip(tripId, null, 0, true, true);
                    }

                    @Override
                    public void failed(int statusCode) {
                        goTimeline();
                    }
                }, false);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                super.handleTechnicalError(statusCode);
                // The base handler runs first, then the user is sent to the timeline instead of
                // staying on this form.
                goTimeline();
            }

            @Override
            public void onFinish() {
                createButton.setEnabled(true);
            }
        });
    }

    public String getSelectedPrivacy() {
        // A checked switch means private, and an unchecked one means public.
        if (privacyInput.isChecked()) return "private";
        return "public";
    }
}
