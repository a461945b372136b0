package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renratix.R;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.models.Trip;

/**
 * This activity is used to display the trip end check for a trip
 *
 */

public class TripEndActivity extends CommonActivity {

    public static final String EXTRA_TRIP_ID = "tripId";
    private int tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectDeprecatedAppVersion()) {return;}
        setContentView(R.layout.activity_trip_end);
        // Recover trip id
        tripId = getIntent().getIntExtra(TripEndActivity.EXTRA_TRIP_ID, 0);
        // Recover Trip
        Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
        // Each failed check sends the user home and returns before the close button is wired.
        if (trip == null) {Navigation.handleInternalHome(this);return;}
        // Verify trip prerequisites
        if (! trip.isStatusPreview()) {Navigation.handleInternalHome(this);return;} // trip is not in preview mode
        if (CacheDatabaseHelper.getInstance().countMessageByTrip(tripId) == 0) {Navigation.handleInternalHome(this);return;} // no posts in the trip
        if (trip.authorId != UserHelper.getId(this)) {Navigation.handleInternalHome(this);return;} // user is not the trip author
        // Handle the button
        Button closeButton = (Button) findViewById(R.id.trip_end_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCloseProcess();
            }
        });
        // Toolbar
        prepareToolBar(R.id.trip_end_toolbar,true, getString(R.string.trip_button_trip_end),null,0);
    }

    /**
     * (Override)
     * Go back when the toolbar up button is pressed
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Display a confirm message to assert the user really want to finish the trip
     */
    private void startCloseProcess() {
        // Only the yes answer is handled, so the trip is closed nowhere else in this class.
        Misc.showConfirm(this, null, getString(R.string.trip_edition_after_content_popup_close_content), new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                TripDataHelper.close(tripId, TripEndActivity.this);
            }
        });
    }

}
