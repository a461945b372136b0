/*
 * Builds the screen that creates or edits an accommodation card, filling in the view fields that
 * the shared card-edition base class declares. onCreate runs the redirect checks, then reads the
 * extras, then binds the views in prepareActivity, and only then fills the form in
 * refreshPageComponents, which needs those bound views. An existing card shows its place,
 * description, URL, price and status, while a new card hides the description and URL rows. The two
 * date spinners drive a duration recap, and save sends an update or a create request through
 * JourneyHelper.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.fragments.WorkaroundMapFragment;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.OpenWeatherHelper;
import com.renratix.interfaces.AfterRequest;
import com.renratix.view.journey.StatusEditionView;

import java.util.List;

public class AccommodationCardEditionActivity extends AbstractCardEditionActivity {

    /**
     * Owned only by this subclass; it stays hidden until updateDurationRecap first sets its text
     * and makes it visible.
     */
    private TextView durationLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each redirect returns true once it has sent the user elsewhere, so setup stops before
        // any view is bound.
        if(this.redirectNotConnected()) return;
        if(this.redirectDeprecatedAppVersion()) return;
        this.getExtra();
        // Binding must come before refreshPageComponents, which writes into these views.
        this.prepareActivity();
        this.refreshPageComponents();
    }

    void prepareActivity() {
        this.setContentView(R.layout.activity_accommodation_card_edition);
        startInPlaceSelector = this.findViewById(R.id.accommodation_card_edition_start_in_place_selector);
        startInPlaceClearer = this.findViewById(R.id.accommodation_card_edition_start_in_place_clearer);
        priceView = this.findViewById(R.id.accommodation_card_edition_price);
        priceSpinner = this.findViewById(R.id.accommodation_card_edition_price_spinner);
        startDateSpinner = this.findViewById(R.id.accommodation_card_edition_start_date_spinner);
        finishDateSpinner = this.findViewById(R.id.accommodation_card_edition_finish_date_spinner);
        durationLabel = this.findViewById(R.id.accommodation_card_edition_duration_label);
        statusEditionView = this.findViewById(R.id.accommodation_card_edition_status_button);
        descriptionLabel = this.findViewById(R.id.accommodation_card_edition_description_label);
        descriptionView = this.findViewById(R.id.accommodation_card_edition_description);
        descriptionLine = this.findViewById(R.id.accommodation_card_edition_description_line);
        urlLabel = this.findViewById(R.id.accommodation_card_edition_url_label);
        urlView = this.findViewById(R.id.accommodation_card_edition_url);
        urlLine = this.findViewById(R.id.accommodation_card_edition_url_line);
        this.scrollView = this.findViewById(R.id.accommodation_card_edition_scroll_container);
        this.mapFragment = ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.accommodation_card_edition_map));
        this.mapFragment.getMapAsync(this);
        // Touching the map asks the scroll view not to intercept the gesture, so a drag pans the
        // map instead of scrolling the page.
        this.mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
            public void onTouch() {
                AccommodationCardEditionActivity.this.scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        prepareToolBar(R.id.accommodation_card_edition_toolbar, true, null, null, 0);
    }

    void refreshPageComponents() {

        // When loadDataFromIds reports false, nothing is filled and no listeners are attached.
        if(!this.loadDataFromIds()) return;

        if (isEditCard) {
            // For an accommodation the place field is filled from card.title.
            startInPlaceSelector.setText(card.title);
            descriptionView.setText(card.description);
            descriptionLabel.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionLine.setVisibility(View.VISIBLE);
            urlView.setText(card.url);
            urlLabel.setVisibility(View.VISIBLE);
            urlView.setVisibility(View.VISIBLE);
            urlLine.setVisibility(View.VISIBLE);
            // A cost of -1 or less means no price, so the field keeps its text: a cost of 120
            // shows "120", and a cost of -1 leaves it empty.
            if(card.cost > -1) {priceView.setText(String.valueOf(card.cost));};
            statusEditionView.prepare(card.status);
        }
        else {
            // A new card has no status yet, so the status view is prepared from null.
            statusEditionView.prepare(null);
            descriptionLabel.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
            urlLabel.setVisibility(View.GONE);
            urlView.setVisibility(View.GONE);
            urlLine.setVisibility(View.GONE);
        }

        // The price and date spinners are prepared in both modes, after the field values above are
        // set.
        this.preparePriceSpinner();

        this.prepareDateSpinners();

        this.initStartInPlaceSelector();

        // Any change to either date re-runs updateDurationRecap, so the label tracks the current
        // pair of selections.
        startDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AccommodationCardEditionActivity.this.updateDurationRecap();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        finishDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AccommodationCardEditionActivity.this.updateDurationRecap();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Removes the last start option and the first end option: with days A, B, C, D, the start
     * spinner keeps A–C and the end spinner keeps B–D. Finish position q therefore means the day
     * after position q, which is why updateDurationRecap adds 1. Both lists must be non-empty, or
     * remove throws IndexOutOfBoundsException.
     */
    void cbRemoveElementsFromSpinnerLists(List<String> startDateStringList, List<String> endDateStringList) {
        startDateStringList.remove(startDateStringList.size() - 1);
        endDateStringList.remove(0);
    }

    void save() {
        // The button is disabled to block a second submit while the request runs; it is re-enabled
        // only on failure, since success closes the screen.
        this.saveButton.setEnabled(false);
        int startDatePosition = this.startDateSpinner.getSelectedItemPosition();
        int finishDatePosition = this.finishDateSpinner.getSelectedItemPosition();
        // The weather cache is built from the start coordinates, the journey start and both
        // positions before the request is sent, whatever the request's outcome.
        OpenWeatherHelper.buildCacheAtNightChange(this, this.selectedStartInLatitude, this.selectedStartInLongitude, this.journey.beginAt, startDatePosition, finishDatePosition);
        // The mode is chosen by card being non-null. The update sends "" as the place id when none
        // is selected, while the create call sends no description or URL because those rows are
        // hidden for a new card.
        if (card != null) {
            JourneyHelper.updateAccommodationCard(this, journey, card, startDatePosition, finishDatePosition, startInPlaceSelector.getText().toString(), (selectedStartInPlaceId != null ? selectedStartInPlaceId : ""), selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName, priceView.getText().toString(), this.getCostCurrencyIdFromSelectedPosition(), statusEditionView.getStatusForRequest(), descriptionView.getText().toString(), this.getUrl(), new AfterRequest() {
                public void succeeded() {
                    AccommodationCardEditionActivity.this.finish();
                }
                public void failed(int statusCode) {
                    AccommodationCardEditionActivity.this.saveButton.setEnabled(true);
                }
            });
        } else {
            JourneyHelper.createAccommodationCard(this, journey, startDatePosition, finishDatePosition, startInPlaceSelector.getText().toString(), selectedStartInLatitude, selectedStartInLongitude, selectedStartInLocationName, priceView.getText().toString(), this.getCostCurrencyIdFromSelectedPosition(), statusEditionView.getStatusForRequest(), new AfterRequest() {
                public void succeeded() {
                    AccommodationCardEditionActivity.this.finish();
                }
                public void failed(int statusCode) {
                    AccommodationCardEditionActivity.this.saveButton.setEnabled(true);
                }
            });
        }
    }

    private void updateDurationRecap() {
        int startDatePosition = this.startDateSpinner.getSelectedItemPosition();
        int finishDatePosition = this.finishDateSpinner.getSelectedItemPosition();
        // Start position 0 and finish position 2 give 3; start 2 and finish 1 give 0, which
        // selects the red error text.
        int duration = finishDatePosition - startDatePosition + 1;
        if(duration > 0) {
            // The plural form is picked by duration, and Lang.t fills its "number" placeholder
            // with that count.
            String durationText = Lang.t(this.getResources().getQuantityString(R.plurals.journey_label_duration_selected, duration), "number", duration);
            this.durationLabel.setText(durationText);
            this.durationLabel.setTextColor(ContextCompat.getColor(this, R.color.grey));
        } else {
            this.durationLabel.setText(getString(R.string.journey_label_duration_selected_error));
            this.durationLabel.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
        // Set in both branches, so the first date selection always reveals the label.
        this.durationLabel.setVisibility(View.VISIBLE);
    }
}
