/*
 * Lets the user edit an existing site card, or create a new one for a journey day. onCreate may
 * stop early after a redirect. Otherwise it reads extras, binds views in prepareActivity and fills
 * them in refreshPageComponents. The isEditCard flag picks the mode: edit mode shows every
 * section, while create mode hides everything except the place selector. save sends either
 * updateSiteCard with every form value or createSiteCard with only the place and day index. The
 * save button stays disabled while a request runs; success closes the screen and failure enables
 * the button again.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.fragments.WorkaroundMapFragment;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.interfaces.AfterRequest;
import com.renratix.models.Pair;
import com.renratix.view.journey.StatusEditionView;
import com.renratix.view.journey.TimePeriodView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Activity giving ability to the user to edit the information of the cards.</p>
 */
public class SiteCardEditionActivity
        extends AbstractCardEditionActivity
{
    /*
     * ======
     * Fields
     * ======
     */

    // Crossroad component
    private View crossroadContainer;
    private TextView crossroadDescription;
    private View crossroadKnowMore;
    private View crossroadLine;
    private ImageView crossroadVignette;


    /*
     * ================
     * Activity methods
     * ================
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The base setup runs before the redirect checks, so those checks can use what it
        // prepares.
        super.onCreate(savedInstanceState);

        // Check connection
        if (this.redirectNotConnected()) {
            // When a redirect has happened, return before any layout is set or views are bound.
            return;
        }

        // Check deprecation
        if (this.redirectDeprecatedAppVersion()) {
            // Same early exit as above. The connection check runs first, so a user who is not
            // connected never reaches this check.
            return;
        }

        // Prepare
        this.getExtra();
        // Order matters: prepareActivity binds every view field that refreshPageComponents then
        // writes to. Reversing the two would leave those fields null.
        prepareActivity();

        // View update
        refreshPageComponents();
    }


    /*
     * ================
     * Abstract methods
     * ================
     */


    @Override
    void prepareActivity()
    {
        // The layout has to be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.activity_site_card_edition);

        // Start in
        this.startInPlaceSelector = (TextView) this.findViewById(R.id.site_card_edition_start_in_place_selector);
        // These fields are not declared in this class, so they are inherited from
        // AbstractCardEditionActivity and filled here. Each cast assumes the layout gives that id
        // the matching widget type; a mismatch throws ClassCastException.
        this.startInPlaceClearer = this.findViewById(R.id.site_card_edition_start_in_place_clearer);
        this.statusLabel = this.findViewById(R.id.site_card_edition_status_label);
        this.statusEditionView = (StatusEditionView) this.findViewById(R.id.site_card_edition_status_button);
        this.timePeriodStartInView = (TimePeriodView) findViewById(R.id.site_card_edition_start_in_time);
        this.timePeriodStartInContainer = findViewById(R.id.site_card_edition_start_in_time_container);
        this.timePeriodStartInTriggerView = findViewById(R.id.site_card_edition_start_in_time_trigger);

        // Start out
        this.timePeriodStartOutView = (TimePeriodView) findViewById(R.id.site_card_edition_start_out_time);
        this.timePeriodStartOutContainer = findViewById(R.id.site_card_edition_start_out_time_container);
        this.timePeriodStartOutTriggerView = findViewById(R.id.site_card_edition_start_out_time_trigger);

        // Price
        this.priceView = (EditText) this.findViewById(R.id.site_card_edition_price);
        this.priceSpinner = (Spinner) this.findViewById(R.id.site_card_edition_price_spinner);
        this.priceHeader = this.findViewById(R.id.site_card_edition_price_header);
        this.priceContainer = this.findViewById(R.id.site_card_edition_price_container);
        this.priceLine = this.findViewById(R.id.site_card_edition_price_line);

        // Description
        this.descriptionLabel = this.findViewById(R.id.site_card_edition_description_label);
        this.descriptionView = (TextView) this.findViewById(R.id.site_card_edition_description);
        this.descriptionLine = this.findViewById(R.id.site_card_edition_description_line);

        // URL
        this.urlLabel = this.findViewById(R.id.site_card_edition_url_label);
        this.urlView = (TextView) this.findViewById(R.id.site_card_edition_url);
        this.urlLine = this.findViewById(R.id.site_card_edition_url_line);

        // Scroll
        this.scrollView = (ScrollView) this.findViewById(R.id.site_card_edition_scroll_container);

        // Crossroad
        this.crossroadContainer = this.findViewById(R.id.site_card_edition_crossroad_info_container);
        this.crossroadDescription = (TextView) this.findViewById(R.id.site_card_edition_crossroad_description);
        this.crossroadKnowMore = this.findViewById(R.id.site_card_edition_crossroad_know_more);
        this.crossroadVignette = (ImageView) this.findViewById(R.id.site_card_edition_crossroad_vignette);
        this.crossroadLine = this.findViewById(R.id.site_card_edition_crossroad_description_line);

        // Map
        this.mapFragment = (WorkaroundMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.site_card_edition_map);
        // Registers this activity to be called back when the map is ready. The callback comes
        // later, not during prepareActivity.
        this.mapFragment.getMapAsync(this);
        this.mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener()
        {
            @Override
            public void onTouch()
            {
                // When the map is touched, the surrounding ScrollView stops intercepting the
                // gesture, so dragging moves the map instead of scrolling the page.
                SiteCardEditionActivity.this.scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // Toolbar
        this.prepareToolBar(R.id.site_card_edition_toolbar, true, null, null, 0);
    }

    /**
     * If loadDataFromIds returns false, nothing is changed. In edit mode each section is filled
     * from card and made visible; in create mode every section is hidden. initStartInPlaceSelector
     * runs in both modes, after visibility is set.
     */
    @Override
    void refreshPageComponents()
    {
        if (!this.loadDataFromIds()) {
            return;
        }

        if (this.isEditCard) {

            // The card title is shown as the current start place text.
            this.startInPlaceSelector.setText(this.card.title);

            // Status
            this.statusLabel.setVisibility(View.VISIBLE);
            this.statusEditionView.prepare(this.card.status);
            this.statusEditionView.setVisibility(View.VISIBLE);

            // Time period
            this.timePeriodStartInView.prepare(this.card.startInAt, this.card.startInPeriod);
            this.timePeriodStartOutView.prepare(this.card.startOutAt, this.card.startOutPeriod);
            // The edit menus are given the card's current start times, so they open from the saved
            // values.
            this.preparePeriodTimeEditionMenu(this.timePeriodStartInTriggerView, TimePeriodReference.START_IN, this.card.startInAt);
            this.preparePeriodTimeEditionMenu(this.timePeriodStartOutTriggerView, TimePeriodReference.START_OUT, this.card.startOutAt);

            this.timePeriodStartInContainer.setVisibility(View.VISIBLE);
            this.timePeriodStartOutContainer.setVisibility(View.VISIBLE);

            // Description
            this.descriptionView.setText(this.card.description);
            this.descriptionLabel.setVisibility(View.VISIBLE);
            this.descriptionView.setVisibility(View.VISIBLE);
            this.descriptionLine.setVisibility(View.VISIBLE);

            // URL
            this.urlView.setText(this.card.url);
            this.urlLabel.setVisibility(View.VISIBLE);
            this.urlView.setVisibility(View.VISIBLE);
            this.urlLine.setVisibility(View.VISIBLE);

            // Price
            if (this.card.cost > -1) {
                // A negative cost means no price, so the field stays empty. For example, a cost of
                // 0 shows "0", while -1 shows nothing.
                this.priceView.setText(String.valueOf(this.card.cost));
            }
            this.preparePriceSpinner();
            this.priceHeader.setVisibility(View.VISIBLE);
            this.priceContainer.setVisibility(View.VISIBLE);
            this.priceLine.setVisibility(View.VISIBLE);

            // Crossroad container
            this.crossroadContainer.setVisibility(View.GONE);
            this.crossroadDescription.setVisibility(View.GONE);
            this.crossroadVignette.setVisibility(View.GONE);
            this.crossroadKnowMore.setVisibility(View.GONE);
            this.crossroadLine.setVisibility(View.GONE);
            JSONObject crossroad = this.card.getJSONObjectStartInCrossroad();

            // A null or empty crossroad object skips this whole block, so the crossroad section
            // stays hidden.
            if (crossroad != null && crossroad.length() > 0) {
                try {

                    // Only status "active" shows anything. Description, vignette and link each
                    // make the container visible on their own, so any one non-empty value is
                    // enough to show the section.
                    if ("active".equals(Misc.getStrOrThrow(crossroad, "status"))) {

                        // Description
                        String description = Misc.getStrOrNullFromSubJsonObject(crossroad, "info", "description");
                        if (description != null && !description.isEmpty()) {
                            this.crossroadContainer.setVisibility(View.VISIBLE);
                            this.crossroadLine.setVisibility(View.VISIBLE);
                            this.crossroadDescription.setVisibility(View.VISIBLE);
                            this.crossroadDescription.setText(description);
                        }

                        // Vignette
                        final String vignette = Misc.getStrOrNull(crossroad, "vignetteUrl");
                        if (vignette != null && !vignette.isEmpty()) {
                            // The color goes to the image helper along with the URL. The Pair tag
                            // keeps both values attached to the view.
                            String color = Misc.getStrOrNullAndThrowIfAbsent(crossroad, "vignetteColor");
                            this.crossroadContainer.setVisibility(View.VISIBLE);
                            this.crossroadLine.setVisibility(View.VISIBLE);
                            this.crossroadVignette.setVisibility(View.VISIBLE);
                            ImageHelper.displayWithColorOnFail(vignette, this.crossroadVignette, color);
                            this.crossroadVignette.setTag(new Pair(vignette, color));
                        }

                        // Know more
                        final String knowMoreUrl = Misc.getStrOrNull(crossroad, "realUrl");
                        if (knowMoreUrl != null && !knowMoreUrl.isEmpty()) {

                            this.crossroadKnowMore.setVisibility(View.VISIBLE);
                            this.crossroadKnowMore.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The URL is passed through AsyncRestClient.buildUrl before
                                    // being opened as an external link. It is final so this
                                    // listener can capture it.
                                    Navigation.goToExternalLink(AsyncRestClient.buildUrl(knowMoreUrl), SiteCardEditionActivity.this);
                                }
                            });
                        }
                    }
                }
                catch (JSONException e) {
                    // On malformed JSON, the card id and the raw crossroad object are logged. Any
                    // crossroad parts already made visible before the exception stay visible.
                    ErrorHelper.notice("Malformed json in card:" + this.card.id + " : " + crossroad.toString());
                    ErrorHelper.notice(e);
                }
            }
        }
        else {

            // Create mode hides every field except the place selector, matching the few values
            // that createSiteCard sends.
            this.statusLabel.setVisibility(View.GONE);
            this.statusEditionView.setVisibility(View.GONE);
            this.timePeriodStartInContainer.setVisibility(View.GONE);
            this.timePeriodStartOutContainer.setVisibility(View.GONE);
            this.descriptionLabel.setVisibility(View.GONE);
            this.descriptionView.setVisibility(View.GONE);
            this.descriptionLine.setVisibility(View.GONE);
            this.priceHeader.setVisibility(View.GONE);
            this.priceContainer.setVisibility(View.GONE);
            this.priceLine.setVisibility(View.GONE);
            this.urlLabel.setVisibility(View.GONE);
            this.urlView.setVisibility(View.GONE);
            this.urlLine.setVisibility(View.GONE);

            this.crossroadContainer.setVisibility(View.GONE);
            this.crossroadDescription.setVisibility(View.GONE);
            this.crossroadVignette.setVisibility(View.GONE);
            this.crossroadKnowMore.setVisibility(View.GONE);
            this.crossroadLine.setVisibility(View.GONE);
        }

        this.initStartInPlaceSelector();
    }

    /**
     * Disabling the button first prevents a second tap from sending a duplicate request while one
     * is still running.
     */
    @Override
    void save()
    {
        // Disable saving until the request ends
        this.saveButton.setEnabled(false);

        // Prepare request
        if (this.isEditCard) {
            JourneyHelper.updateSiteCard(
                    this,
                    this.journey,
                    this.card,
                    this.startInPlaceSelector.getText().toString(),
                    this.timePeriodStartInView.getAtForRequest(),
                    this.timePeriodStartInView.getPeriodForRequest(),
                    (this.selectedStartInPlaceId != null ? this.selectedStartInPlaceId : ""),
                    this.selectedStartInLatitude,
                    this.selectedStartInLongitude,
                    this.selectedStartInLocationName,
                    this.timePeriodStartOutView.getAtForRequest(),
                    this.timePeriodStartOutView.getPeriodForRequest(),
                    this.priceView.getText().toString(),
                    this.getCostCurrencyIdFromSelectedPosition(),
                    this.statusEditionView.getStatusForRequest(),
                    this.descriptionView.getText().toString(),
                    this.getUrl(),
                    new AfterRequest() // After action
                    {
                        @Override
                        public void succeeded()
                        {
                            SiteCardEditionActivity.this.finish();
                        }

                        @Override
                        public void failed(int resultCode)
                        {
                            // Enabling the button again after a failure lets the user retry.
                            // Success closes the activity, so the button is never enabled again on
                            // that path.
                            SiteCardEditionActivity.this.saveButton.setEnabled(true);
                        }
                    });
        }
        else {

            // Only the day index and place data are sent. Status, times, price, description and
            // URL are not part of a creation request.
            JourneyHelper.createSiteCard(
                    this,
                    this.journey,
                    this.dayIndex,
                    this.startInPlaceSelector.getText().toString(),
                    this.selectedStartInLatitude,
                    this.selectedStartInLongitude,
                    this.selectedStartInLocationName,
                    new AfterRequest() // After action
                    {
                        @Override
                        public void succeeded()
                        {
                            SiteCardEditionActivity.this.finish();
                        }

                        @Override
                        public void failed(int resultCode)
                        {
                            SiteCardEditionActivity.this.saveButton.setEnabled(true);
                        }
                    });
        }
    }
}
