/*
 * Builds the form for creating or editing a transport entry of a journey, and sends its values to
 * the server. Most fields it fills are inherited from AbstractCardEditionActivity. onCreate stops
 * early if either redirect check fires; otherwise it reads the extras, binds the views in
 * prepareActivity, then fills them in refreshPageComponents, so the views exist before anything
 * writes to them. setRoundFields shows or hides the way-back widgets for the chosen round type.
 * save turns the round string into a code that decides which way-back values to collect, then
 * calls JourneyHelper to update or create, and finishes on success.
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
import com.renratix.view.journey.TransportRoundEditionView;

/**
 * This activity is used to create or edit a transport card
 *
 */

public class TransportCardEditionActivity extends AbstractCardEditionActivity {

    /**
     * Title input, visible only when editing an existing card; its text is sent only by the update
     * request, never by create.
     */
    private EditText nameField;
    private View nameLabel;
    private View nameLine;
    /**
     * Heading above the outbound section; hidden for "single" and "none", and its text is set per
     * round in setRoundFields.
     */
    private TextView mainLabelStart;
    /**
     * Heading above the way-back section, following the same rules as mainLabelStart.
     */
    private TextView mainLabelFinish;
    /**
     * Round selector whose value drives both the layout in setRoundFields and the round string
     * sent by save.
     */
    private TransportRoundEditionView transportRoundEditionView;
    /**
     * Wrapper of the way-back departure place picker; hidden for "round" (only the way-back times
     * and date stay editable) and shown for "multi".
     */
    private View finishInPlaceSelectorContainer;
    private View finishOutPlaceSelectorContainer;
    /**
     * Whole way-back departure block; hidden for "single" and "none", shown for "round" and
     * "multi".
     */
    private View finishInBlock;
    private View finishOutBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result from either redirect check means the activity must not go on, so binding
        // and filling are skipped.
        if (redirectNotConnected()) {return;}
        if (redirectDeprecatedAppVersion()) {return;}
        // Extras are read before refreshPageComponents because it relies on them through
        // loadDataFromIds and isEditCard.
        getExtra();
        prepareActivity();
        refreshPageComponents();
    }

    @Override
    void prepareActivity() {
        // The layout must be set before any findViewById call below, or those calls would find no
        // views.
        setContentView(R.layout.activity_transport_card_edition);
        // Get views
        this.transportModeEditionView = (TransportModeEditionView) findViewById(R.id.transport_card_edition_mode_edition);
        this.transportRoundEditionView = (TransportRoundEditionView) findViewById(R.id.transport_card_edition_round_edition);
        this.statusLabel = findViewById(R.id.transport_card_edition_status_label);
        this.statusEditionView = (StatusEditionView) findViewById(R.id.transport_card_edition_status_button);
        this.nameLabel = findViewById(R.id.activity_card_edition_name_label);
        this.nameField = (EditText) findViewById(R.id.activity_card_edition_name_field);
        this.nameLine = findViewById(R.id.activity_card_edition_name_line);
        this.mainLabelStart = (TextView) findViewById(R.id.transport_card_edition_label_main_way);
        this.startDateSpinner = (Spinner) findViewById(R.id.transport_card_edition_start_date_spinner);
        this.timePeriodStartInView = (TimePeriodView) findViewById(R.id.transport_card_edition_start_in_time);
        this.timePeriodStartInTriggerView = findViewById(R.id.transport_card_edition_start_in_time_trigger);
        this.timePeriodStartOutView = (TimePeriodView) findViewById(R.id.transport_card_edition_start_out_time);
        this.timePeriodStartOutTriggerView = findViewById(R.id.transport_card_edition_start_out_time_trigger);
        this.startInPlaceSelector = (TextView) findViewById(R.id.transport_card_edition_start_in_place_selector);
        this.startInPlaceClearer = findViewById(R.id.transport_card_edition_start_in_place_clearer);
        this.startOutPlaceSelector = (TextView) findViewById(R.id.transport_card_edition_start_out_place_selector);
        this.startOutPlaceClearer = findViewById(R.id.transport_card_edition_start_out_place_clearer);
        this.mainLabelFinish = (TextView) findViewById(R.id.transport_card_edition_label_main_way_back);
        this.finishDateSpinner = (Spinner) findViewById(R.id.transport_card_edition_finish_date_spinner);
        this.timePeriodFinishInView = (TimePeriodView) findViewById(R.id.transport_card_edition_finish_in_time);
        this.timePeriodFinishInTriggerView = findViewById(R.id.transport_card_edition_finish_in_time_trigger);
        this.timePeriodFinishOutView = (TimePeriodView) findViewById(R.id.transport_card_edition_finish_out_time);
        this.timePeriodFinishOutTriggerView = findViewById(R.id.transport_card_edition_finish_out_time_trigger);
        this.finishInPlaceSelector = (TextView) findViewById(R.id.transport_card_edition_finish_in_place_selector);
        this.finishInPlaceClearer = findViewById(R.id.transport_card_edition_finish_in_place_clearer);
        this.finishInPlaceSelectorContainer = findViewById(R.id.transport_card_edition_finish_in_place_selector_container);
        this.finishOutPlaceSelector = (TextView) findViewById(R.id.transport_card_edition_finish_out_place_selector);
        this.finishOutPlaceClearer = findViewById(R.id.transport_card_edition_finish_out_place_clearer);
        this.finishOutPlaceSelectorContainer = findViewById(R.id.transport_card_edition_finish_out_place_selector_container);
        this.finishInBlock = findViewById(R.id.transport_card_edition_finish_in_block);
        this.finishOutBlock = findViewById(R.id.transport_card_edition_finish_out_block);
        this.priceView = (EditText) findViewById(R.id.transport_card_edition_price);
        this.priceSpinner = (Spinner) findViewById(R.id.transport_card_edition_price_spinner);
        this.descriptionLabel = findViewById(R.id.transport_card_edition_description_label);
        this.descriptionView = (TextView) findViewById(R.id.transport_card_edition_description);
        this.descriptionLine = findViewById(R.id.transport_card_edition_description_line);
        this.urlLabel = findViewById(R.id.transport_card_edition_url_label);
        this.urlView = (TextView) findViewById(R.id.transport_card_edition_url);
        this.urlLine = findViewById(R.id.transport_card_edition_url_line);
        this.scrollView = (ScrollView) findViewById(R.id.transport_card_edition_scroll_container);
        // The map fragment is declared in the layout; getMapAsync(this) makes this activity
        // receive the map-ready callback.
        mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.transport_card_edition_map);
        mapFragment.getMapAsync(this);
        // While the map is touched, the scroll view is told not to intercept the touch events, so
        // a drag pans the map instead of scrolling the page.
        mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        prepareToolBar(R.id.transport_card_edition_toolbar,true,null,null,0);
    }

    /**
     * (Override)
     * Display the effective page components:
     * - if it's an edition, the name, status, description and url fields are displayed and filled with the card values
     */
    @Override
    void refreshPageComponents() {
        // If loading the card or journey data reports failure, the form is left unfilled and no
        // spinner or place selector is prepared.
        if(! loadDataFromIds()) {return;}
        // Edit path: the hidden-by-default name, status, description and url fields are shown and
        // filled from the stored card.
        if (isEditCard) { // based on a card
            this.nameLabel.setVisibility(View.VISIBLE);
            this.nameField.setVisibility(View.VISIBLE);
            this.nameLine.setVisibility(View.VISIBLE);
            this.nameField.setText(this.card.title);
            this.transportModeEditionView.prepare(this.card.transportMode);
            this.transportRoundEditionView.selectRound(this.card.transportRound);
            // Called after selectRound so that the visible blocks match the round stored on the
            // card.
            setRoundFields(this.card.transportRound);
            this.startInPlaceSelector.setText(this.card.startInLocationName);
            this.startOutPlaceSelector.setText(this.card.startOutLocationName);
            this.finishInPlaceSelector.setText(this.card.finishInLocationName);
            this.finishOutPlaceSelector.setText(this.card.finishOutLocationName);
            this.statusLabel.setVisibility(View.VISIBLE);
            this.statusEditionView.prepare(this.card.status);
            this.statusEditionView.setVisibility(View.VISIBLE);
            // Each time view gets the stored time and period; the matching trigger below gets the
            // same time as the menu's starting value.
            this.timePeriodStartInView.prepare(card.startInAt,card.startInPeriod);
            this.timePeriodStartOutView.prepare(card.startOutAt,card.startOutPeriod);
            this.timePeriodFinishInView.prepare(card.finishInAt,card.finishInPeriod);
            this.timePeriodFinishOutView.prepare(card.finishOutAt,card.finishOutPeriod);
            preparePeriodTimeEditionMenu(timePeriodStartInTriggerView, TimePeriodReference.START_IN,this.card.startInAt);
            preparePeriodTimeEditionMenu(timePeriodStartOutTriggerView, TimePeriodReference.START_OUT,this.card.startOutAt);
            preparePeriodTimeEditionMenu(timePeriodFinishInTriggerView, TimePeriodReference.FINISH_IN,this.card.finishInAt);
            preparePeriodTimeEditionMenu(timePeriodFinishOutTriggerView, TimePeriodReference.FINISH_OUT,this.card.finishOutAt);
            this.descriptionView.setText(this.card.description);
            this.descriptionLabel.setVisibility(View.VISIBLE);
            this.descriptionView.setVisibility(View.VISIBLE);
            this.descriptionLine.setVisibility(View.VISIBLE);
            this.urlView.setText(this.card.url);
            this.urlLabel.setVisibility(View.VISIBLE);
            this.urlView.setVisibility(View.VISIBLE);
            this.urlLine.setVisibility(View.VISIBLE);
            // A cost of -1 or lower is treated as unset and leaves the price field empty; for
            // example, a cost of 0 shows "0" and a cost of -1 shows nothing.
            if (this.card.cost > -1) {
                this.priceView.setText(String.valueOf(this.card.cost));
            }
        }
        else { // not based on a card
            // Create path: fields that only make sense for an existing card are hidden, and every
            // input starts from a default.
            this.nameLabel.setVisibility(View.GONE);
            this.nameField.setVisibility(View.GONE);
            this.nameLine.setVisibility(View.GONE);
            // Default transport mode and round
            this.transportModeEditionView.prepare("none");
            this.transportRoundEditionView.selectRound("single");
            setRoundFields("single");
            // A null time and period give empty time views, and the menus below start with no
            // value.
            this.timePeriodStartInView.prepare(null,null);
            this.timePeriodStartOutView.prepare(null,null);
            this.timePeriodFinishInView.prepare(null,null);
            this.timePeriodFinishOutView.prepare(null,null);
            preparePeriodTimeEditionMenu(timePeriodStartInTriggerView, TimePeriodReference.START_IN,null);
            preparePeriodTimeEditionMenu(timePeriodStartOutTriggerView, TimePeriodReference.START_OUT,null);
            preparePeriodTimeEditionMenu(timePeriodFinishInTriggerView, TimePeriodReference.FINISH_IN,null);
            preparePeriodTimeEditionMenu(timePeriodFinishOutTriggerView, TimePeriodReference.FINISH_OUT,null);
            this.statusLabel.setVisibility(View.GONE);
            this.statusEditionView.setVisibility(View.GONE);
            this.descriptionLabel.setVisibility(View.GONE);
            this.descriptionView.setVisibility(View.GONE);
            this.descriptionLine.setVisibility(View.GONE);
            this.urlLabel.setVisibility(View.GONE);
            this.urlView.setVisibility(View.GONE);
            this.urlLine.setVisibility(View.GONE);
        }
        // Both paths end here, so the price and date spinners and the place selectors are set up
        // for edit and create alike.
        preparePriceSpinner();
        prepareDateSpinners();
        // Init place selectors
        initAllPlaceSelector();
    }

    /**
     * Only "none", "single", "round" and "multi" change anything; any other string leaves
     * visibility as it was, and a null string throws NullPointerException, as any switch on a
     * String does.
     */
    public void setRoundFields(String transportRound) {
        switch (transportRound) {
            case "single":
            // "none" and "single" share one layout: both headings, both date spinners and both
            // way-back blocks are hidden; the inner place containers are not touched.
            case "none":
                mainLabelStart.setVisibility(View.GONE);
                startDateSpinner.setVisibility(View.GONE);
                mainLabelFinish.setVisibility(View.GONE);
                finishDateSpinner.setVisibility(View.GONE);
                finishInBlock.setVisibility(View.GONE);
                finishOutBlock.setVisibility(View.GONE);
                break;
            // "round" shows the way-back blocks but hides their place pickers, so only the
            // way-back times and date are entered.
            case "round":
                mainLabelStart.setVisibility(View.VISIBLE);
                mainLabelStart.setText(getString(R.string.journey_card_edition_label_round_way));
                startDateSpinner.setVisibility(View.VISIBLE);
                mainLabelFinish.setVisibility(View.VISIBLE);
                mainLabelFinish.setText(getString(R.string.journey_card_edition_label_round_way_back));
                finishDateSpinner.setVisibility(View.VISIBLE);
                finishInBlock.setVisibility(View.VISIBLE);
                finishOutBlock.setVisibility(View.VISIBLE);
                finishInPlaceSelectorContainer.setVisibility(View.GONE);
                finishOutPlaceSelectorContainer.setVisibility(View.GONE);
                break;
            // "multi" shows everything, including the way-back place pickers, because its way back
            // can use other places.
            case "multi":
                mainLabelStart.setVisibility(View.VISIBLE);
                mainLabelStart.setText(getString(R.string.journey_card_edition_label_multi_way));
                startDateSpinner.setVisibility(View.VISIBLE);
                mainLabelFinish.setVisibility(View.VISIBLE);
                mainLabelFinish.setText(getString(R.string.journey_card_edition_label_multi_way_back));
                finishDateSpinner.setVisibility(View.VISIBLE);
                finishInBlock.setVisibility(View.VISIBLE);
                finishOutBlock.setVisibility(View.VISIBLE);
                finishInPlaceSelectorContainer.setVisibility(View.VISIBLE);
                finishOutPlaceSelectorContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    void save() {
        // Disabled so a second tap cannot send a duplicate request; only the failed callbacks
        // enable it again, since success finishes the activity.
        this.saveButton.setEnabled(false);
        // Transport round
        String transportRound = this.transportRoundEditionView.getRoundForRequest();
        // Codes: "none" 0, "single" 1, "round" 3, "multi" 4, anything else -1; no round maps to 2.
        // The code only picks which values to collect, and the string itself is what gets sent.
        int transportRoundInteger = 0;
        switch (transportRound) {
            case "none":
                transportRoundInteger = 0;
                break;
            case "single":
                transportRoundInteger = 1;
                break;
            case "round":
                transportRoundInteger = 3;
                break;
            case "multi":
                transportRoundInteger = 4;
                break;
            default:
                transportRoundInteger = -1;
                break;
        }
        // Values depending on transport round
        int startInDay;
        int finishInDay;
        // Way-back strings start as null and stay null for any round that doesn't set them;
        // coordinates have no default and are assigned in every branch.
        String finishInPlaceId = null;
        String finishOutPlaceId = null;
        String finishInName = null;
        String finishOutName = null;
        String finishInLocationName = null;
        String finishOutLocationName = null;
        double finishInLat;
        double finishInLong;
        double finishOutLat;
        double finishOutLong;
        String finishInAt = null;
        String finishOutAt = null;
        String finishInPeriod = null;
        String finishOutPeriod = null;
        // Code -1 falls into the default branch, so an unknown round is saved like "single" or
        // "none".
        switch (transportRoundInteger) {
            case 0:
            case 1:
            default:
                // Without a way back, both days equal the outbound day: the card's startInDay when
                // editing, or dayIndex for a new card. The date spinners are hidden here, so they
                // are not read.
                if (isEditCard) { // based on a card
                    startInDay = this.card.startInDay;
                    finishInDay = this.card.startInDay;
                }
                else { // not based on a card
                    startInDay = this.dayIndex;
                    finishInDay = this.dayIndex;
                }
                // Zero coordinates are sent for each way-back point that has no place picker.
                finishInLat = 0;
                finishInLong = 0;
                finishOutLat = 0;
                finishOutLong = 0;
                break;
            case 3:
                // Days are the spinner positions, so picking the third entry gives day 2. Way-back
                // times are read, but the way-back names, place ids and location names stay null
                // and the coordinates 0.
                startInDay = this.startDateSpinner.getSelectedItemPosition();
                finishInDay = this.finishDateSpinner.getSelectedItemPosition();
                finishInAt = this.timePeriodFinishInView.getAtForRequest();
                finishInPeriod = this.timePeriodFinishInView.getPeriodForRequest();
                finishOutAt = this.timePeriodFinishOutView.getAtForRequest();
                finishOutPeriod = this.timePeriodFinishOutView.getPeriodForRequest();
                finishInLat = 0;
                finishInLong = 0;
                finishOutLat = 0;
                finishOutLong = 0;
                break;
            case 4:
                startInDay = this.startDateSpinner.getSelectedItemPosition();
                finishInDay = this.finishDateSpinner.getSelectedItemPosition();
                // "multi" collects the full way-back place data: the name shown in each selector
                // plus the coordinates and location name stored by the place selection.
                finishInName = this.finishInPlaceSelector.getText().toString();
                // An unselected place id is sent as an empty string rather than null.
                finishInPlaceId = this.selectedFinishInPlaceId != null ? this.selectedFinishInPlaceId : "";
                finishInLat = this.selectedFinishInLatitude;
                finishInLong = this.selectedFinishInLongitude;
                finishInLocationName = this.selectedFinishInLocationName;
                finishInAt = this.timePeriodFinishInView.getAtForRequest();
                finishInPeriod = this.timePeriodFinishInView.getPeriodForRequest();
                finishOutName = this.finishOutPlaceSelector.getText().toString();
                finishOutPlaceId = this.selectedFinishOutPlaceId != null ? this.selectedFinishOutPlaceId : "";
                finishOutLat = this.selectedFinishOutLatitude;
                finishOutLong = this.selectedFinishOutLongitude;
                finishOutLocationName = this.selectedFinishOutLocationName;
                finishOutAt = this.timePeriodFinishOutView.getAtForRequest();
                finishOutPeriod = this.timePeriodFinishOutView.getPeriodForRequest();
                break;
        }
        // Create or update the card
        if (this.isEditCard) {
            // Update sends the card, its title, place ids for every point, the status, description
            // and url; the create request below sends none of these.
            JourneyHelper.updateTransportCard(
                    this, this.journey, this.card, startInDay, finishInDay, this.nameField.getText().toString(), this.transportModeEditionView.getModeForRequest(),
                    this.startInPlaceSelector.getText().toString(),
                    this.selectedStartInPlaceId != null ? this.selectedStartInPlaceId : "",
                    this.selectedStartInLatitude, this.selectedStartInLongitude,
                    this.selectedStartInLocationName,
                    this.timePeriodStartInView.getAtForRequest(), this.timePeriodStartInView.getPeriodForRequest(),
                    this.startOutPlaceSelector.getText().toString(),
                    this.selectedStartOutPlaceId != null ? this.selectedStartOutPlaceId : "",
                    this.selectedStartOutLatitude, this.selectedStartOutLongitude,
                    this.selectedStartOutLocationName,
                    this.timePeriodStartOutView.getAtForRequest(), this.timePeriodStartOutView.getPeriodForRequest(),
                    finishInName, finishInPlaceId, finishInLat, finishInLong, finishInLocationName,finishInAt,finishInPeriod,
                    finishOutName, finishOutPlaceId, finishOutLat, finishOutLong, finishOutLocationName,finishOutAt,finishOutPeriod,
                    transportRound, this.priceView.getText().toString(), this.getCostCurrencyIdFromSelectedPosition(),
                    this.statusEditionView.getStatusForRequest(), this.descriptionView.getText().toString(), this.getUrl(),
                    new AfterRequest() {
                        // On success the activity closes and the user goes back to the previous
                        // screen.
                        @Override
                        public void succeeded() {
                            finish();
                        }

                        @Override
                        public void failed(int errorCode) {
                            // On any failure the button is enabled again so the user can retry;
                            // the error code is not used.
                            saveButton.setEnabled(true);
                        }
                    }
            );
        }
        else {
            // Create sends the journey, days, mode, places with coordinates, times, round, price
            // and currency, but no title, status, description, url or place ids.
            JourneyHelper.createTransportCard(
                    this, this.journey,
                    startInDay, finishInDay,this.transportModeEditionView.getModeForRequest(),
                    this.startInPlaceSelector.getText().toString(),
                    this.selectedStartInLatitude, this.selectedStartInLongitude,
                    this.selectedStartInLocationName,
                    this.timePeriodStartInView.getAtForRequest(), this.timePeriodStartInView.getPeriodForRequest(),
                    this.startOutPlaceSelector.getText().toString(),
                    this.selectedStartOutLatitude, this.selectedStartOutLongitude,
                    this.selectedStartOutLocationName,
                    this.timePeriodStartOutView.getAtForRequest(), this.timePeriodStartOutView.getPeriodForRequest(),
                    finishInName, finishInLat, finishInLong, finishInLocationName,finishInAt,finishInPeriod,
                    finishOutName, finishOutLat, finishOutLong, finishOutLocationName,finishOutAt,finishOutPeriod,
                    transportRound, this.priceView.getText().toString(),
                    this.getCostCurrencyIdFromSelectedPosition(),
                    new AfterRequest() {
                        @Override
                        public void succeeded() {
                            // Same callbacks as update: finish on success, enable the button again
                            // on failure.
                            finish();
                        }
                        @Override
                        public void failed(int errorCode) {
                            saveButton.setEnabled(true);
                        }
                    }
            );
        }
    }

}
