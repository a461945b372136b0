/*
 * Builds the screen that creates or edits a rental card within a journey. onCreate stops early
 * when either redirect check fires; otherwise it reads the extras, binds the views and fills them.
 * Filling branches on the inherited isEditCard flag. Edit mode copies values from card and shows
 * the status, description, URL and price sections, while creation mode resets the time views and
 * hides those sections. save() reads the two date spinner positions and sends either an update or
 * a create through JourneyHelper; success closes the screen, and failure re-enables the save
 * button.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.fragments.WorkaroundMapFragment;
import com.renratix.helpers.JourneyHelper;
import com.renratix.interfaces.AfterRequest;
import com.renratix.view.journey.StatusEditionView;
import com.renratix.view.journey.TimePeriodView;
import com.renratix.view.journey.TransportModeEditionView;

public class RentalCardEditionActivity extends AbstractCardEditionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every Activity subclass must call super.onCreate, and it has to happen before the
        // redirect checks or any view work.
        super.onCreate(savedInstanceState);

        // Check if we are connected.
        if (redirectNotConnected()) {
            return;
        }

        // Check if we are redirected, due to deprecation.
        if (redirectDeprecatedAppVersion()) {
            return;
        }
        
        // The order matters: refreshPageComponents writes into the fields that prepareActivity
        // looks up, so running them the other way round would hit unbound views.
        getExtra();
        prepareActivity();
        refreshPageComponents();
    }

    @Override
    void prepareActivity() {

        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_rental_card_edition);

        // Each cast assumes the layout id refers to a widget of that type; a mismatch throws
        // ClassCastException as soon as the screen opens.
        transportModeEditionView = (TransportModeEditionView) findViewById(R.id.rental_card_edition_mode_edition);
        statusLabel = findViewById(R.id.rental_card_edition_status_label);
        statusEditionView = (StatusEditionView) findViewById(R.id.rental_card_edition_status_button);
        startDateSpinner = (Spinner) findViewById(R.id.rental_card_edition_start_date_spinner);
        timePeriodStartInView = (TimePeriodView) findViewById(R.id.rental_card_edition_start_in_time);
        timePeriodStartInTriggerView = findViewById(R.id.rental_card_edition_start_in_time_trigger);
        startInPlaceSelector = (TextView) findViewById(R.id.rental_card_edition_start_in_place_selector);
        startInPlaceClearer = findViewById(R.id.rental_card_edition_start_in_place_clearer);
        finishDateSpinner = (Spinner) findViewById(R.id.rental_card_edition_finish_date_spinner);
        timePeriodFinishInView = (TimePeriodView) findViewById(R.id.rental_card_edition_finish_in_time);
        timePeriodFinishInTriggerView = findViewById(R.id.rental_card_edition_finish_in_time_trigger);
        finishInPlaceSelector = (TextView) findViewById(R.id.rental_card_edition_finish_in_place_selector);
        finishInPlaceClearer = findViewById(R.id.rental_card_edition_finish_in_place_clearer);
        priceHeader = findViewById(R.id.rental_card_edition_price_header);
        priceContainer = findViewById(R.id.rental_card_edition_price_container);
        priceView = (EditText) findViewById(R.id.rental_card_edition_price);
        priceSpinner = (Spinner) findViewById(R.id.rental_card_edition_price_spinner);
        priceLine = findViewById(R.id.rental_card_edition_price_line);
        descriptionLabel = findViewById(R.id.rental_card_edition_description_label);
        descriptionView = (TextView) findViewById(R.id.rental_card_edition_description);
        descriptionLine = findViewById(R.id.rental_card_edition_description_line);
        urlLabel = findViewById(R.id.rental_card_edition_url_label);
        urlView = (TextView) findViewById(R.id.rental_card_edition_url);
        urlLine = findViewById(R.id.rental_card_edition_url_line);
        scrollView = (ScrollView) findViewById(R.id.rental_card_edition_scroll_container);
        // The map arrives asynchronously, and this activity is passed as the callback, so the map
        // is delivered to it some time after this method returns.
        mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.rental_card_edition_map);
        mapFragment.getMapAsync(this);
        // While the map is being touched, the enclosing ScrollView is told not to intercept the
        // gesture, so a drag pans the map instead of scrolling the page.
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        prepareToolBar(R.id.rental_card_edition_toolbar, true, null, null, 0);
    }
    
    @Override
    void refreshPageComponents() {
        // Load data from ids, or abort.
        if (!loadDataFromIds()) {
            return;
        }
        
        // Only an existing card shows the status, description, URL and price sections, and the
        // update request in save() is the only one that sends them.
        if (isEditCard) {
            
            // Prepare all fields with fulfilled data.
            transportModeEditionView.prepare(card.transportMode);
            startInPlaceSelector.setText(card.startInLocationName);
            finishInPlaceSelector.setText(card.finishInLocationName);
            statusLabel.setVisibility(View.VISIBLE);
            statusEditionView.prepare(card.status);
            statusEditionView.setVisibility(View.VISIBLE);
            timePeriodStartInView.prepare(card.startInAt, card.startInPeriod);
            timePeriodFinishInView.prepare(card.finishInAt, card.finishInPeriod);
            preparePeriodTimeEditionMenu(timePeriodStartInTriggerView, AbstractCardEditionActivity.TimePeriodReference.START_IN, card.startInAt);
            preparePeriodTimeEditionMenu(timePeriodFinishInTriggerView, AbstractCardEditionActivity.TimePeriodReference.FINISH_IN, card.finishInAt);
            descriptionView.setText(card.description);
            descriptionLabel.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);
            urlView.setText(card.url);
            urlLabel.setVisibility(View.VISIBLE);
            urlView.setVisibility(View.VISIBLE);
            urlLine.setVisibility(View.VISIBLE);
            
            // A cost of -1 or lower is treated as no price, so the field stays empty; for example,
            // a cost of 0 shows "0", while -1 leaves the hint visible.
            if (card.cost > -1) {
                priceView.setText(String.valueOf(card.cost));
            }
            preparePriceSpinner();
            priceHeader.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.VISIBLE);
            priceLine.setVisibility(View.VISIBLE);
        }
        else {
            
            // Prepare all fields with empty values.
            transportModeEditionView.prepare("none");
            timePeriodStartInView.prepare(null, null);
            timePeriodFinishInView.prepare(null, null);
            preparePeriodTimeEditionMenu(timePeriodStartInTriggerView, AbstractCardEditionActivity.TimePeriodReference.START_IN, null);
            preparePeriodTimeEditionMenu(timePeriodFinishInTriggerView, AbstractCardEditionActivity.TimePeriodReference.FINISH_IN, null);
            // These sections are hidden for creation because the create request in save() sends
            // none of their values.
            statusLabel.setVisibility(View.GONE);
            statusEditionView.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
            urlLabel.setVisibility(View.GONE);
            urlView.setVisibility(View.GONE);
            urlLine.setVisibility(View.GONE);
            priceHeader.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
            priceLine.setVisibility(View.GONE);
        }
        
        // Prepare date spinners and place selectors.
        prepareDateSpinners();
        initInPlaceSelector();
    }

    @Override
    void save() {
        
        // Disable the save button while saving.
        saveButton.setEnabled(false);

        // Get the positions of the start/finish date spinners.
        final int startDatePosition = startDateSpinner.getSelectedItemPosition();
        final int finishDatePosition = finishDateSpinner.getSelectedItemPosition();
        
        // Call the edition process.
        if (isEditCard) {
            // Actual edit.
            JourneyHelper.updateRentalCard(RentalCardEditionActivity.this, journey, card, startDatePosition, finishDatePosition, transportModeEditionView.getModeForRequest(), 
                    startInPlaceSelector.getText().toString(), selectedStartInPlaceId != null ? selectedStartInPlaceId : "", selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName, 
                            timePeriodStartInView.getAtForRequest(), timePeriodStartInView.getPeriodForRequest(),
                    finishInPlaceSelector.getText().toString(), selectedFinishInPlaceId != null ? selectedFinishInPlaceId : "", selectedFinishInLatitude, selectedFinishInLongitude, selectedFinishInLocationName, 
                            timePeriodFinishInView.getAtForRequest(), timePeriodFinishInView.getPeriodForRequest(),
                    priceView.getText().toString(), getCostCurrencyIdFromSelectedPosition(),
                    statusEditionView.getStatusForRequest(), descriptionView.getText().toString(), getUrl(), new AfterRequest() {
                        @Override
                        public void succeeded() {
                            // On success the activity finishes, which returns to the previous
                            // screen.
                            RentalCardEditionActivity.this.finish();
                        }
                        @Override
                        public void failed(int errorCode) {
                            // The error code is ignored here; the button is simply re-enabled so
                            // the user can retry.
                            RentalCardEditionActivity.this.saveButton.setEnabled(true);
                        }
                    });
        }
        else {
            // Actual creation.
            JourneyHelper.createRentalCard(RentalCardEditionActivity.this, journey, startDatePosition, finishDatePosition, transportModeEditionView.getModeForRequest(),
                    startInPlaceSelector.getText().toString(), selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName,
                            timePeriodStartInView.getAtForRequest(), timePeriodStartInView.getPeriodForRequest(),
                    finishInPlaceSelector.getText().toString(), selectedFinishInLatitude, selectedFinishInLongitude, selectedFinishInLocationName,
                            timePeriodFinishInView.getAtForRequest(), timePeriodFinishInView.getPeriodForRequest(), new AfterRequest() {
                        @Override
                        public void succeeded() {
                            RentalCardEditionActivity.this.finish();
                        }
                        @Override
                        public void failed(int errorCode) {
                            RentalCardEditionActivity.this.saveButton.setEnabled(true);
                        }
                    });
        }
    }
}
