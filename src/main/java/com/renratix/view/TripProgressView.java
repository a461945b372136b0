/*
 * Progress box for the current user's trip: setTripData scores how complete the trip is, shows the
 * percentage and a progress bar, and labels a button after the first missing item. The score is 20
 * plus 20 each for cover, start date, summary and country. The box stays hidden for articles,
 * other users' trips, trips without main messages, complete trips, and trips the user closed.
 * Closing stores the trip id in a "#"-separated shared preference string that isClosedByUser reads
 * back on later calls.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.Data;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.models.Trip;

public class TripProgressView extends LinearLayout {

    /**
     * Separates trip ids in the stored hidden list, as in "12#34".
     */
    private static final String SEPARATOR = "#";

    private TextView closingCross;
    private TextView state;
    private ProgressBar progressBar;
    private Button button;

    private CommonActivity commonActivity;

    public TripProgressView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TripProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public TripProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_trip_progress, this);

        closingCross =  findViewById(R.id.trip_progress_closing_cross);
        state =  findViewById(R.id.trip_progress_label_state);
        progressBar =  findViewById(R.id.trip_progress_progress_bar);
        button =  findViewById(R.id.trip_progress_button);

        // Layout previews skip the cast, leaving commonActivity null there.
        if (!isInEditMode()) {
            commonActivity = (CommonActivity) context;
        }
    }

    /**
     * Every case outside the visible branch hides the box, so a trip reaching 100% or being closed
     * disappears on the next call.
     */
    public void setTripData(Trip trip, int mainMessagesCount, boolean isCurrentUser) {
        if(isCurrentUser && !trip.isArticle()){
            final int progressPercent = getProgressPercent(trip);
            if(mainMessagesCount>0 && progressPercent<100 && !isClosedByUser(trip.id)){
                String stateLabel = Lang.t(commonActivity.getString(R.string.trip_progress), "percentage", Misc.percent(commonActivity, progressPercent));
                state.setText(stateLabel);
                progressBar.setProgress(progressPercent);
                progressBar.setMax(100);

                setButton(trip);
                setClosingButton(trip);

                setVisibility(View.VISIBLE);
            }else{
                setVisibility(View.GONE);
            }
        }else{
            setVisibility(View.GONE);
        }
    }

    /**
     * Records the trip as closed for later setTripData calls and hides the box immediately.
     */
    private void setClosingButton(final Trip trip) {
        closingCross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAsClosed(trip.id);

                setVisibility(View.GONE);
            }
        });
    }

    /**
     * The button always opens the trip's edition screen; its label names the first missing item,
     * checked as date, summary, country, then cover. It runs only below 100%, so one of these
     * checks sets the label.
     */
    private void setButton(final Trip trip) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commonActivity.goPublicationEdition(trip.id, null, null);
            }
        });

        // Do we have the date ?
        if(trip.monthStartedAt == null || trip.monthStartedAt.isEmpty()){
            if(trip.startedAt == null || trip.startedAt.isEmpty()){
                button.setText(commonActivity.getString(R.string.trip_progress_label_add_date));
                return;
            }
        }

        // do we have the a summary ?
        if(trip.summary == null || trip.summary.isEmpty()){
            button.setText(commonActivity.getString(R.string.trip_progress_label_add_summary));
            return;
        }

        // do we have a country ?
        if(trip.getJSONArrayCountryList().length()==0){
            button.setText(commonActivity.getString(R.string.trip_progress_label_add_country));
            return;
        }

        // do we have a cover ?
        String coverUrl = trip.getAutoImageUrl();
        if(coverUrl == null || coverUrl.isEmpty()){
            button.setText(commonActivity.getString(R.string.trip_progress_label_add_cover));
            return;
        }
    }

    /**
     * Ranges from 20 to 100 in steps of 20: a trip with cover and summary but no date or country
     * scores 60.
     */
    private int getProgressPercent(Trip trip) {

        int percent = 20;

        String coverUrl = trip.getAutoImageUrl();
        if(coverUrl != null && !coverUrl.isEmpty()){
            percent += 20;
        }

        if(trip.monthStartedAt != null && !trip.monthStartedAt.isEmpty()){
            percent += 20;
        }else if(trip.startedAt != null && !trip.startedAt.isEmpty()){
            percent += 20;
        }

        if(trip.summary != null && !trip.summary.isEmpty()){
            percent += 20;
        }

        if(trip.getJSONArrayCountryList().length()>0){
            percent += 20;
        }

        return percent;
    }

    /**
     * "" becomes "12", then "12#34"; an id closed twice is simply appended again.
     */
    private void registerAsClosed(int tripId){
        String hiddenTripIdsString = Data.getSharedPreferences(getContext()).getString("progress-box-hidden-trip-ids", "");

        if(hiddenTripIdsString.isEmpty()){
            hiddenTripIdsString = String.valueOf(tripId);
        }else{
            hiddenTripIdsString += SEPARATOR+tripId;
        }

        Data.getSharedPreferences(getContext()).edit().putString("progress-box-hidden-trip-ids", hiddenTripIdsString).apply();
    }

    /**
     * Pieces are compared with the id's decimal string by equals, so a stored 12 does not hide
     * trip 1 or 2.
     */
    private boolean isClosedByUser(int tripId) {
        String hiddenTripIdsString = Data.getSharedPreferences(getContext()).getString("progress-box-hidden-trip-ids", "");

        String[] hiddenTripIds = Misc.explode(hiddenTripIdsString, SEPARATOR);

        for(String hiddenTripId : hiddenTripIds){
            if(hiddenTripId.equals(String.valueOf(tripId))){
                return true;
            }
        }
        return false;
    }
}
