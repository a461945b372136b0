/*
 * Builds the screen that creates or edits an activity card on a journey. The startup order is the
 * same as for accommodation cards: redirect checks, then the extras, then view binding, then
 * filling the form. A new card asks only for a title, and its create request sends just the day
 * index and that title. An existing card also shows status, place, start and end times with their
 * edit menus, description, URL and price, and its update request sends all of these. Each request
 * closes the screen on success and re-enables the save button on failure.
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

public class ActivityCardEditionActivity extends AbstractCardEditionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result means the user was redirected, so the layout is never set.
        if(this.redirectNotConnected()) return;
        if(this.redirectDeprecatedAppVersion()) return;
        this.getExtra();
        this.prepareActivity();
        this.refreshPageComponents();
    }

    void prepareActivity() {
        this.setContentView(R.layout.activity_activity_card_edition);
        // Views for every row are bound, even rows shown only in edit mode, because both branches
        // of refreshPageComponents change their visibility.
        statusLabel = this.findViewById(R.id.activity_card_edition_status_label);
        statusEditionView = this.findViewById(R.id.activity_card_edition_status_button);
        titleView = this.findViewById(R.id.activity_card_edition_title);
        placeSelectorLabel = this.findViewById(R.id.activity_card_edition_place_label);
        startInPlaceSelector = this.findViewById(R.id.activity_card_edition_place_selector);
        startInPlaceClearer = this.findViewById(R.id.activity_card_edition_place_clearer);
        placeSelectorLine = this.findViewById(R.id.activity_card_edition_place_selector_line);
        timePeriodStartInView = this.findViewById(R.id.activity_card_edition_start_in_time);
        timePeriodStartInContainer = this.findViewById(R.id.activity_card_edition_start_in_time_container);
        timePeriodStartInTriggerView = this.findViewById(R.id.activity_card_edition_start_in_time_trigger);
        timePeriodStartOutView = this.findViewById(R.id.activity_card_edition_start_out_time);
        timePeriodStartOutContainer = this.findViewById(R.id.activity_card_edition_start_out_time_container);
        timePeriodStartOutTriggerView = this.findViewById(R.id.activity_card_edition_start_out_time_trigger);
        priceView = this.findViewById(R.id.activity_card_edition_price);
        priceSpinner = this.findViewById(R.id.activity_card_edition_price_spinner);
        priceHeader = this.findViewById(R.id.activity_card_edition_price_header);
        priceContainer = this.findViewById(R.id.activity_card_edition_price_container);
        priceLine = this.findViewById(R.id.activity_card_edition_price_line);
        descriptionLabel = this.findViewById(R.id.activity_card_edition_description_label);
        descriptionView = this.findViewById(R.id.activity_card_edition_description);
        descriptionLine = this.findViewById(R.id.activity_card_edition_description_line);
        urlLabel = this.findViewById(R.id.activity_card_edition_url_label);
        urlView = this.findViewById(R.id.activity_card_edition_url);
        urlLine = this.findViewById(R.id.activity_card_edition_url_line);
        this.scrollView = this.findViewById(R.id.activity_card_edition_scroll_container);
        this.mapFragment = ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_card_edition_map));
        this.mapFragment.getMapAsync(this);
        // Stops the scroll view from taking map drags, so the map can pan inside the scrolling
        // page.
        this.mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            public void onTouch() {
                ActivityCardEditionActivity.this.scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        prepareToolBar(R.id.activity_card_edition_toolbar, true, null, null, 0);
    }

    void refreshPageComponents() {

        // Stops when loadDataFromIds reports false, leaving every row as the layout defines it.
        if(!this.loadDataFromIds()) return;

        if (this.isEditCard) {

            statusLabel.setVisibility(View.VISIBLE);
            statusEditionView.prepare(card.status);
            statusEditionView.setVisibility(View.VISIBLE);

            titleView.setText(card.title);

            // Unlike accommodation cards, the place field here shows card.startInLocationName.
            startInPlaceSelector.setText(card.startInLocationName);
            placeSelectorLabel.setVisibility(View.VISIBLE);
            startInPlaceSelector.setVisibility(View.VISIBLE);
            startInPlaceClearer.setVisibility(View.VISIBLE);
            placeSelectorLine.setVisibility(View.VISIBLE);

            // Each time view shows the card's time and period, and its trigger gets an edit menu
            // tagged START_IN or START_OUT with the matching current time.
            timePeriodStartInView.prepare(card.startInAt, card.startInPeriod);
            timePeriodStartOutView.prepare(card.startOutAt, card.startOutPeriod);
            this.preparePeriodTimeEditionMenu(timePeriodStartInTriggerView, TimePeriodReference.START_IN, card.startInAt);
            this.preparePeriodTimeEditionMenu(timePeriodStartOutTriggerView, TimePeriodReference.START_OUT, card.startOutAt);
            timePeriodStartInContainer.setVisibility(View.VISIBLE);
            timePeriodStartOutContainer.setVisibility(View.VISIBLE);

            descriptionView.setText(card.description);
            descriptionLabel.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);

            urlView.setText(card.url);
            urlLabel.setVisibility(View.VISIBLE);
            urlView.setVisibility(View.VISIBLE);
            urlLine.setVisibility(View.VISIBLE);

            // Only a cost above -1 is written, so -1 keeps the price field empty.
            if(card.cost > -1) {priceView.setText(String.valueOf(card.cost));};
            // Here the price spinner is prepared only in edit mode, because the price rows are
            // hidden for a new card.
            this.preparePriceSpinner();
            priceHeader.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.VISIBLE);
            priceLine.setVisibility(View.VISIBLE);
        }
        else {

            // For a new card every row except the title, map and toolbar is hidden, which matches
            // the create request sending only the title.
            statusLabel.setVisibility(View.GONE);
            statusEditionView.setVisibility(View.GONE);

            placeSelectorLabel.setVisibility(View.GONE);
            startInPlaceSelector.setVisibility(View.GONE);
            startInPlaceClearer.setVisibility(View.GONE);
            placeSelectorLine.setVisibility(View.GONE);

            timePeriodStartInContainer.setVisibility(View.GONE);
            timePeriodStartOutContainer.setVisibility(View.GONE);

            descriptionLabel.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);

            priceHeader.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
            priceLine.setVisibility(View.GONE);

            urlLabel.setVisibility(View.GONE);
            urlView.setVisibility(View.GONE);
            urlLine.setVisibility(View.GONE);
        }

        // Runs in both modes, even though the selector is hidden when a new card is created.
        this.initStartInPlaceSelector();
    }

    void save() {
        // The button stays disabled until a callback arrives: success finishes the activity and
        // failure re-enables it.
        this.saveButton.setEnabled(false);
        if (this.isEditCard) {
            // A null selected place id is sent as "", and both time views report their values in
            // request form.
            JourneyHelper.updateActivityCard(this, this.journey, this.card, titleView.getText().toString(), startInPlaceSelector.getText().toString(), timePeriodStartInView.getAtForRequest(), timePeriodStartInView.getPeriodForRequest(), (this.selectedStartInPlaceId != null ? selectedStartInPlaceId : ""), this.selectedStartInLatitude, this.selectedStartInLongitude, this.selectedStartInLocationName, timePeriodStartOutView.getAtForRequest(), timePeriodStartOutView.getPeriodForRequest(), priceView.getText().toString(), this.getCostCurrencyIdFromSelectedPosition(), statusEditionView.getStatusForRequest(), descriptionView.getText().toString(), this.getUrl(), new AfterRequest() {
                public void succeeded() {
                    ActivityCardEditionActivity.this.finish();
                }
                public void failed(int statusCode) {
                    ActivityCardEditionActivity.this.saveButton.setEnabled(true);
                }
            });
        }
        else {
            // Only dayIndex and the title reach the create request; the other fields are hidden
            // and are not sent.
            JourneyHelper.createActivityCard(this, this.journey, dayIndex, titleView.getText().toString(), new AfterRequest() {
                public void succeeded() {
                    ActivityCardEditionActivity.this.finish();
                }
                public void failed(int statusCode) {
                    ActivityCardEditionActivity.this.saveButton.setEnabled(true);
                }
            });
        }
    }
}
