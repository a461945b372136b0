/*
 * Shows a form for editing one journey: it loads the journey and the crossroad lists, fills the
 * views, and posts the edited values back to the server. onCreate reads the journey id, builds the
 * views with prepareActivity, then loadData chains a journey refresh and a full crossroad fetch
 * before refreshPageComponents fills the form. The flags isUnavailable and isDataLoaded decide
 * which state is shown and whether the save action is enabled. The chosen crossroads live in
 * journeyCrossroadList, which onCrossroadChosen and the tag buttons change and
 * refreshCrossroadList redraws. Picking a start date recomputes the end date from the journey's
 * day count.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.fragments.CrossroadSelectorDialogFragment;
import com.renratix.fragments.DatePickerFragment;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.LocationHelper;
import com.renratix.helpers.Misc;
import com.renratix.interfaces.AfterAction;
import com.renratix.interfaces.AfterGetCrossroad;
import com.renratix.interfaces.CrossroadListModifier;
import com.renratix.interfaces.DatePickerListener;
import com.renratix.models.Triplet;
import com.renratix.models.journey.Crossroad;
import com.renratix.models.journey.Journey;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.TagView;
import com.renratix.view.journey.MainColorEditionView;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyEditionActivity extends CommonActivity implements CrossroadListModifier, DatePickerListener {

    // arguments

    public final static String EXTRA_JOURNEY_ID = "journeyId";
    // MENU
    private static final int MENU_ITEM_SAVE = 0;
    // views
    private View colorCustomLabel;
    private ScrollView formContainer;
    private TextView labelUnavailable;
    private ProgressBar progressBar;
    private FlexboxLayout crossroadContainer;
    private EditText titleInputView;
    private MainColorEditionView colorEditionView;
    private TextView startDate;
    private TextView endDate;
    private TextView durationLabel;
    private LinearLayout addButton;
    private Button deleteJourneyItem;
    // Data
    private Journey journey;
    private int journeyId;
    /**
     * Crossroads currently chosen for the journey, edited in place and sent as ids on save.
     */
    private List<Crossroad> journeyCrossroadList;
    /**
     * Every crossroad that can be offered, handed out through getCrossroadList; null until the
     * second load step succeeds.
     */
    private List<Crossroad> fullCrossroadList;
    /**
     * Set when either load step fails; refreshPageComponents checks it before anything else.
     */
    private boolean isUnavailable = false;
    /**
     * Built only in onCreateOptionsMenu, so it is null until the menu exists.
     */
    private ActionBarItemView saveButton;
    /**
     * True only once both the journey and the full crossroad list have arrived.
     */
    private boolean isDataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips layout and loading, so no view field is ever assigned.
        if (redirectNotConnected()) {
            return;
        }

        if (redirectDeprecatedAppVersion()) {
            return;
        }

        // extract arguments
        Intent intent = getIntent();
        // A missing extra gives 0, which loadData then requests as the journey id.
        this.journeyId = intent.getIntExtra(JourneyEditionActivity.EXTRA_JOURNEY_ID, 0);

        // prepare activity
        this.prepareActivity();

        // load the data
        this.loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // keep the values typed in the form so the new layout shows them again
        boolean isFormFilled = this.journey != null && !this.isUnavailable;
        String pendingTitle = null;
        CharSequence pendingStartDate = null;
        CharSequence pendingEndDate = null;
        int pendingStartColor = 0;
        int pendingEndColor = 0;
        String pendingColor = null;
        if (isFormFilled) {
            pendingTitle = this.titleInputView.getText().toString();
            pendingStartDate = this.startDate.getText();
            pendingStartColor = this.startDate.getCurrentTextColor();
            pendingEndDate = this.endDate.getText();
            pendingEndColor = this.endDate.getCurrentTextColor();
            // Read before prepareActivity, because setContentView replaces these views and their
            // content is lost.
            pendingColor = this.colorEditionView.getMainColorForRequest();
        }

        // prepare the layout for new orientation
        this.prepareActivity();
        // load what we need to display the page
        this.refreshPageComponents();

        // Restored after refreshPageComponents, which would otherwise overwrite the title and
        // dates with the stored journey values.
        if (isFormFilled) {
            this.titleInputView.setText(pendingTitle);
            this.startDate.setText(pendingStartDate);
            this.startDate.setTextColor(pendingStartColor);
            this.endDate.setText(pendingEndDate);
            this.endDate.setTextColor(pendingEndColor);
            // An empty color is skipped so the custom-color label set by the refresh stays
            // visible.
            if (pendingColor != null && !pendingColor.isEmpty()) {
                this.colorEditionView.prepare(pendingColor);
                this.colorCustomLabel.setVisibility(View.GONE);
            }
        }
        this.afterConfigurationChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveButton = new ActionBarItemView(this);

        saveButton.setText(this.getString(R.string.common_button_save));
        saveButton.setTextMode(true);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        /* If the data has finished loaded, we can save */
        saveButton.setEnabled(this.isDataLoaded);

        menu.add(0, MENU_ITEM_SAVE, 0, this.getString(R.string.common_button_save))
                .setActionView(saveButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // respond to the back button
        this.onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SAVE:
                this.save();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // CrossroadListModifier

    @Override
    public List<Crossroad> getCrossroadList() {
        return this.fullCrossroadList;
    }

    /**
     * Removing first, without a redraw, keeps one entry per id; e.g. chosen ids [3, 7] and
     * choosing 7 again gives [3, 7] with 7 re-added at the end, then a single redraw.
     */
    @Override
    public void onCrossroadChosen(Crossroad crossroad) {
        // We remove the crossroad if it's already in the chosen list
        this.removeCrossroad(crossroad.id, false);
        // We add the selected crossroad to the chosen list
        this.journeyCrossroadList.add(crossroad);
        // We refresh the data
        this.refreshCrossroadList();
    }

    /**
     * This method sets the content view, loads the toolbar and gets the different components for each interaction
     */
    private void prepareActivity() {
        // Replaces every view, so all view fields are looked up again; the add and delete
        // listeners are attached later in refreshPageComponents.
        this.setContentView(R.layout.activity_journey_edition);

        /* We get the components */
        this.formContainer = (ScrollView)this.findViewById(R.id.journey_edition_form_container);
        this.labelUnavailable = (TextView)this.findViewById(R.id.journey_edition_label_unavailable);
        this.progressBar = (ProgressBar)this.findViewById(R.id.journey_edition_progress_bar);
        this.crossroadContainer = (FlexboxLayout)this.findViewById(R.id.journey_edition_crossroad_container);
        this.addButton = (LinearLayout)this.findViewById(R.id.journey_edition_crossroad_button_add);
        this.colorEditionView = (MainColorEditionView)this.findViewById(R.id.journey_edition_color_container);
        this.colorCustomLabel = this.findViewById(R.id.journey_edition_color_custom_label);
        this.titleInputView = (EditText)this.findViewById(R.id.journey_edition_title);
        this.startDate = (TextView)this.findViewById(R.id.start_value);
        // The start value, its blank area and its icon all open the same picker; the end date has
        // no listener because it is derived from the start date.
        View startDateBlank = this.findViewById(R.id.start_value_blank);
        View startDateIco = this.findViewById(R.id.start_value_ico);
        this.endDate = (TextView)this.findViewById(R.id.end_value);
        this.durationLabel = (TextView)this.findViewById(R.id.duration_label);

        /* Listeners registrations */
        this.startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        startDateBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        startDateIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        this.deleteJourneyItem = (Button) this.findViewById(R.id.journey_edition_item_delete);

        // Toolbar
        this.prepareToolBar(R.id.journey_edition_toolbar, true, this.getString(R.string.journey_edition_title), null, 0);
    }

    /**
     * This method prepares the loading of the page by getting the journey and the crossroads
     */
    private void loadData() {

        // We fetch the journey from the server
        JourneyDataHelper.updateOne(this, this.journeyId, new AfterAction() {
            @Override
            public void succeeded() {

                // The journey is read back from the cache database by id rather than from the
                // callback.
                journey = CacheDatabaseHelper.getInstance().getJourneyById(journeyId);

                // We check if the journey is valid
                if(!JourneyDataHelper.checkJourneyValidWithDate(JourneyEditionActivity.this, journey)) {
                    // An invalid journey returns without setting a flag or refreshing, so the page
                    // keeps its progress bar.
                    return;
                }

                journeyCrossroadList = CacheDatabaseHelper.getInstance().getCrossRoadByJourney(journeyId);

                // We get the full list of crossroads
                LocationHelper.getCrossroadList(JourneyEditionActivity.this, new AfterGetCrossroad() {
                    @Override
                    public void succeeded(List<Crossroad> crossroadList) {
                        fullCrossroadList = crossroadList;
                        isDataLoaded = true;
                        refreshPageComponents();
                    }

                    @Override
                    public void failed() {
                        // Either failing step leads to the same unavailable state.
                        isUnavailable = true;
                        refreshPageComponents();
                    }
                });

            }

            @Override
            public void failed() {
                isUnavailable = true;
                refreshPageComponents();
            }
        });
    }

    /**
     * This method refreshes the page by setting the journey data into the different views
     */
    private void refreshPageComponents() {
        // Three states: unavailable, journey present, or neither, in which case the progress bar
        // is left as the layout shows it. After a rotation mid-load the journey can be present
        // while isDataLoaded is still false, which keeps save disabled.
        if (this.isUnavailable) {
            this.progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.VISIBLE);
            this.formContainer.setVisibility(View.GONE);
        } else if (this.journey != null) {
            this.progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.GONE);
            this.formContainer.setVisibility(View.VISIBLE);

            // If the data is loaded, we enable the save button of the actionbar
            if(this.saveButton != null) {
                this.saveButton.setEnabled(this.isDataLoaded);
            }

            // We fill in the forms
            this.titleInputView.setText(this.journey.name);

            // CrossroadList handling (list + click on edit to display full list)
            this.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // We check the activity is still running
                    if (!isFinishing()) {
                        CrossroadSelectorDialogFragment dialogFragment = new CrossroadSelectorDialogFragment();
                        dialogFragment.show(getSupportFragmentManager(), "CrossroadDialogFragment");
                    }
                }
            });

            this.refreshCrossroadList();

            // We prepare the date for the picker
            try {
                // We set the starting date
                Triplet<Integer, Integer, Integer> startDateParts = DateHelper.getDayMonthYearFromSQLDate(this.journey.beginAt, 0);
                // The triplet is used as (day, zero-based month, year): third goes as the year,
                // second plus one as the month, first as the day.
                this.setStartDate(startDateParts.third, startDateParts.second + 1, startDateParts.first);

                // We set the endDate

                if (this.journey.endAt != null && !this.journey.endAt.isEmpty()) {
                    Triplet<Integer, Integer, Integer> endDateParts = DateHelper.getDayMonthYearFromSQLDate(this.journey.endAt, 0);
                    setEndDate(endDateParts.third, endDateParts.second + 1, endDateParts.first);
                }

            } catch (ParseException e) {
                // A parse failure is reported and the dates are left unset, but the duration and
                // color are still filled in.
                ErrorHelper.notice(e);
            }

            this.prepareDurationLabel();

            // No stored color shows the custom-color label instead of preparing the color view.
            if (this.journey.mainColor != null && !this.journey.mainColor.isEmpty()) {
                this.colorEditionView.prepare(this.journey.mainColor);
                this.colorCustomLabel.setVisibility(View.GONE);
            } else {
                this.colorCustomLabel.setVisibility(View.VISIBLE);
            }
        }

        // Outside both branches, so delete is wired even while loading or unavailable.
        this.deleteJourneyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showDeleteConfirmation();
            }
        });
    }

    /**
     * This method handles the duration label that shows how long will the journey last for
     */
    private void prepareDurationLabel() {
        // The translated template, the key "duration" and the journey's day count are handed to
        // Lang.t to build the label.
        String durationLabelText = Lang.t(
                this.getString(R.string.journey_edition_duration_label)
                , "duration"
                , this.journey.days
        );
        this.durationLabel.setText(durationLabelText);
    }

    public void showDeleteConfirmation() {
        Misc.showConfirm(this,
                getString(R.string.journey_edition_delete_journey_popup_title),
                getString(R.string.journey_edition_popup_delete_journey_content),
                new Misc.ConfirmAction() {
                    @Override
                    public void onYesClicked() {
                        deleteJourney();
                    }
                });
    }

    /**
     * On server success the cached copy is removed too before leaving for the timeline; a failure
     * does nothing here.
     */
    private void deleteJourney() {
        JourneyHelper.deleteJourney(this, this.journeyId, new AfterAction() {
            @Override
            public void succeeded() {
                // Journey is deleted in the cache database
                CacheDatabaseHelper.getInstance().deleteJourneyById(journeyId);
                Misc.shortPopup(JourneyEditionActivity.this, R.string.journey_edition_message_journey_deleted);
                goTimeline();
            }

            @Override
            public void failed() {

            }
        });
    }

    /**
     * This method returns the ids of the crossroads chosen for the journey
     */
    private Set<Integer> getSelectedCrossroadIdSet() {
        // A set keeps each id once even if the list holds the same crossroad twice; a null list
        // yields an empty set.
        Set<Integer> selectedIdSet = new HashSet<>();

        if (this.journeyCrossroadList != null) {

            for (Crossroad crossroad : this.journeyCrossroadList) {
                selectedIdSet.add(crossroad.id);
            }
        }

        return selectedIdSet;
    }

    /**
     * This method removes an item from the crossroad list if clicked on the edit button
     *
     * @param crossroadId to identify which one to remove
     * @param refresh should we refresh the display
     */
    private void removeCrossroad(int crossroadId, boolean refresh) {
        // Only the first match is removed; the break right after list.remove stops the iterator
        // before its next call, which would otherwise fail on the changed list.
        if (this.journeyCrossroadList != null) {
            Iterator<Crossroad> crossroadPositionIterator = journeyCrossroadList.iterator();

            while (crossroadPositionIterator.hasNext()) {
                Crossroad journeyCrossroad = crossroadPositionIterator.next();

                if (journeyCrossroad.id == crossroadId) {
                    journeyCrossroadList.remove(journeyCrossroad);
                    break;
                }
            }
        }

        if (refresh) {
            this.refreshCrossroadList();
        }
    }

    /**
     * This method refreshes the crossroad list to show the chosen crossroads and allow deletion
     */
    private void refreshCrossroadList() {
        // The tags are rebuilt from scratch on each call, so the container always mirrors
        // journeyCrossroadList.
        this.crossroadContainer.removeAllViews();

        if (this.journeyCrossroadList != null) {
            for (final Crossroad crossroad : this.journeyCrossroadList) {
                TagView tagView = new TagView(this);

                tagView.setLabel(crossroad.name);
                // The crossroad id is stored as the view tag.
                tagView.setTag(crossroad.id);
                tagView.setButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tag's button removes its own crossroad and redraws the list.
                        removeCrossroad(crossroad.id, true);
                    }
                });

                // We set the display parameters
                tagView.setLabelColor(R.color.white);
                tagView.setBackgroundResource(R.drawable.label_grey_dark);

                this.crossroadContainer.addView(tagView);
            }
        }
    }

    /**
     * This method reverses the date for the POST request by switching the day and the year
     *
     * @param date the date to switch as a string
     * @return the new date as a string
     */
    private String reverseDateAsParameter(String date) {
        // Splits on "/" and joins the trimmed parts in reverse order with "-", e.g. "a / b / c"
        // becomes "c-b-a". Fewer than three parts gives an empty string, which save then sends as
        // beginAt.
        String dateParts[] = Misc.explode(date, "/");

        if (dateParts.length > 2) {
            return dateParts[2].trim() + "-" + dateParts[1].trim() + "-" + dateParts[0].trim();
        }

        return "";
    }

    /**
     * This method shows the datepicker for the start date
     */
    private void showStartDatePicker() {
        // We check the activity is still running
        if(!this.isFinishing()) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            // The default variant is used so a missing begin date still gives the picker a value.
            Triplet<Integer, Integer, Integer> startDateParts = DateHelper.getDayMonthYearFromSQLOrDefault(
                    this.journey.beginAt);
            datePickerFragment.setDate(startDateParts.third, startDateParts.second + 1, startDateParts.first);
            datePickerFragment.show(this.getSupportFragmentManager(), "startDatePicker");
        }
    }

    //  DatePickerListener

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The picked values are shown as given, while the end date goes through the SQL date
        // parser below.
        this.setStartDate(year, month, day);

        // Once the start date is chosen, we parse the duration for the end date
        String sqlStartDate = year + "-" + month + "-" + day;

        try {
            // The offset is days - 1 because the start day counts as the first day: a 3-day
            // journey starting on the 5th ends on the 7th.
            Triplet<Integer, Integer, Integer> endDateParts = DateHelper.getDayMonthYearFromSQLDate(sqlStartDate, this.journey.days - 1);
            this.setEndDate(endDateParts.third, endDateParts.second + 1, endDateParts.first);
        } catch (ParseException e) {
            ErrorHelper.notice("Can't parse " + sqlStartDate);
        }
    }

    public void setStartDate(int mYear, int mMonth, int mDay) {
        // Any negative part skips the update, so the view keeps its previous text and color.
        if (mYear > -1 && mMonth > -1 && mDay > -1) {
            this.startDate.setText(DateHelper.buildDisplayDate(mYear, mMonth, mDay));
            this.startDate.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        }
    }

    public void setEndDate(int mYear, int mMonth, int mDay) {
        if (mYear > -1 && mMonth > -1 && mDay > -1) {
            this.endDate.setText(DateHelper.buildDisplayDate(mYear, mMonth, mDay));
            // The end date gets the lighter grey, while the start date uses the dark grey.
            this.endDate.setTextColor(ContextCompat.getColor(this, R.color.grey));
        }
    }

    /**
     * This method sends the form to the server
     */
    private void save() {
        // Disabled to block a second submission; onFinish re-enables it whether the request
        // succeeded or failed.
        this.saveButton.setEnabled(false);

        final String newTitle = this.titleInputView.getText().toString();
        String newStartDate = this.reverseDateAsParameter(this.startDate.getText().toString());

        final RequestParams params = new RequestParams();
        // Names the fields the request updates; the id identifies the journey and is not listed.
        final Set<String> properties = new HashSet<>(Arrays.asList("name", "crossroads", "beginAt"));

        params.put("id", this.journeyId);
        params.put("name", newTitle);
        params.put("crossroads[]", this.getSelectedCrossroadIdSet());
        params.put("beginAt", newStartDate);

        final String newMainColor = this.colorEditionView.getMainColorForRequest();

        // The color and its property name are sent only when a color has been chosen, so an empty
        // color is never posted.
        if (newMainColor != null && !newMainColor.isEmpty()) {
            properties.add("mainColor");
            params.put("mainColor", newMainColor);
        }

        params.put("properties[]", properties);

        AsyncRestClient.getInstance().post(this, "journey/update:do", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The returned journey is parsed into local data under the same id before the
                // screen closes.
                JourneyDataHelper.parseJourneyFromResponse(JourneyEditionActivity.this, this.cleanResponse(response), journeyId);
                Misc.shortPopup(JourneyEditionActivity.this, R.string.journey_edition_message_save);
                JourneyEditionActivity.this.finish();
            }

            @Override
            public void onFinish() {
                saveButton.setEnabled(true);
            }
        });
    }
}
