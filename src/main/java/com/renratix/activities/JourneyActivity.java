/*
 * Shows one cached journey as a vertical list of day cards that can be dragged only up and down,
 * tinted with the journey's own colors. onCreate reads the journey id, then initActivity loads the
 * journey and tints drawables. prepareActivity then inflates the layout and binds the list, and
 * slideToToday scrolls to today's day header. The adapter is created once and reused whenever the
 * layout is rebuilt after a configuration change. onRestart and successful day additions or
 * deletions go through refreshContent. The toolbar share, edit and converter buttons and
 * onOptionsItemSelected lead to the same actions.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.adapters.JourneyAdapter;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Share;
import com.renratix.interfaces.AfterRequest;
import com.renratix.models.journey.Journey;
import com.renratix.view.ActionBarItemView;
import com.woxthebox.draglistview.DragListView;

import java.text.ParseException;

public class JourneyActivity extends CommonActivity {

    /**
     * Intent extra key for the journey id; a caller that omits it leaves journeyId at 0, which is
     * then looked up in the cache like any other id.
     */
    public final static String EXTRA_JOURNEY_ID = "tripId";

    /**
     * Menu item ids; onCreateOptionsMenu registers items under them and onOptionsItemSelected
     * dispatches on them, so the two must stay in sync.
     */
    private final static int MENU_ITEM_EDIT = 1001;
    private final static int MENU_ITEM_SHARE = 1002;
    private final static int MENU_ITEM_CONVERTER = 1003;

    private int journeyId;
    private Journey journey;
    private DragListView dragListView;
    private JourneyAdapter journeyAdapter;
    /**
     * Kept as a field so slideToToday can scroll it; prepareActivity replaces it with a new
     * LinearLayoutManager each time it runs.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Vertical line behind the cards, given the edge-colored background in
     * setCustomColoredElements.
     */
    private View backgroundLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either redirect stops setup before the journey is loaded or any view is bound.
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;

        journeyId = getIntent().getIntExtra(EXTRA_JOURNEY_ID, 0);
        // initActivity must run before prepareActivity, because the element background that
        // prepareActivity puts on the line is only tinted once initActivity has colored it.
        initActivity();
        prepareActivity();
        // Runs last because it needs both the loaded journey and the adapter created in
        // prepareActivity.
        slideToToday();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reached when the activity receives the change instead of being recreated; the journey is
        // reloaded and the layout re-inflated, while journeyAdapter survives and is bound to the
        // new list.
        initActivity();
        prepareActivity();

        afterConfigurationChanged();
    }

    private void prepareActivity() {
        setContentView(R.layout.activity_journey);

        setBottomBar(R.id.tab_timeline);

        dragListView = (DragListView) findViewById(R.id.journey_list);
        backgroundLine = findViewById(R.id.journey_background_line);

        // Created only on the first pass, so the same adapter and its state carry over every later
        // rebuild.
        if (journeyAdapter == null) {
            // contextual intent
            journeyAdapter = new JourneyAdapter(JourneyActivity.this, journeyId);
        }

        dragListView.setAdapter(journeyAdapter, true);
        dragListView.setCanDragHorizontally(false);
        // The adapter supplies both the drag callback and the drag listener, so drag checks and
        // drop handling both live in the adapter.
        dragListView.setDragListCallback(journeyAdapter.getDragCardCallBackAdapterInstance());
        dragListView.setDragListListener(journeyAdapter.getDragCardCallListenerInstance());

        // A LayoutManager can be attached to only one RecyclerView, so each rebuilt list gets a
        // new one.
        layoutManager = new LinearLayoutManager(this);
        dragListView.setLayoutManager((LinearLayoutManager) layoutManager);

        // The floating view shown while a card is dragged is built from the day card layout.
        dragListView.setCustomDragItem(new JourneyAdapter.DayCardDragItem(JourneyActivity.this, R.layout.recyclerview_journey_day_card));

        setCustomColoredElements();
        prepareToolBar(R.id.journey_toolbar, true, getString(R.string.journey_title), null, R.color.grey_dark);
    }

    /**
     * get the trip and initiate some data
     */
    protected void initActivity() {
        // Reads from the local cache only; if the date validity check fails, the method returns
        // without tinting and the drawables keep their previous colors.
        journey = CacheDatabaseHelper.getInstance().getJourneyById(journeyId);
        if (!JourneyDataHelper.checkJourneyValidWithDate(JourneyActivity.this, journey)) {
            return;
        }
        prepareCustomColoredDrawable();
    }

    /**
     * Colors five drawable resources in place. Drawables loaded from the same resource without
     * mutate() share their state, so these colors reach later loads of the same resources, such as
     * the one in setCustomColoredElements.
     */
    private void prepareCustomColoredDrawable() {
        // get the color
        int predominantColor = journey.getPredominantColorWithDefaultValue(JourneyActivity.this);
        int edgeColor = journey.getEdgingColorWithDefaultValue(JourneyActivity.this);

        // backgrounds
        GradientDrawable p1 = (GradientDrawable) ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_element_background);
        p1.setColor(edgeColor);

        GradientDrawable p2 = (GradientDrawable) ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_draggable_element_background);
        // The same line-thickness dimension sets the width of both stroked outlines, on the
        // draggable element and on the hollow button.
        int diameter = getResources().getDimensionPixelSize(R.dimen.journey_line_thickness);
        p2.setStroke(diameter, edgeColor);

        GradientDrawable p3 = (GradientDrawable) ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_bubble_background);
        p3.setColor(predominantColor);

        // buttons
        GradientDrawable p4 = (GradientDrawable) ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_button_background_hollow);
        p4.setStroke(diameter, predominantColor);

        GradientDrawable p5 = (GradientDrawable) ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_button_background);
        p5.setColor(predominantColor);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reloads because other screens may have changed the cached journey while this one was
        // stopped.
        refreshContent();
    }

    /**
     * Does nothing until prepareActivity has created the adapter. The order matters: the journey
     * is reloaded, the drawables retinted and the line background reassigned, then the adapter
     * checks its data and resets its action bar buttons. A failed validity check stops before any
     * of these.
     */
    public void refreshContent() {
        if (journeyAdapter != null) {
            journey = CacheDatabaseHelper.getInstance().getJourneyById(journeyId);
            if (!JourneyDataHelper.checkJourneyValidWithDate(JourneyActivity.this, journey)) {
                return;
            }
            prepareCustomColoredDrawable();
            setCustomColoredElements();
            journeyAdapter.checkDataSetChanged();
            journeyAdapter.resetActionBarButtons();
        }
    }

    private void setCustomColoredElements() {
        // Loads the resource again instead of keeping a drawable, which picks up the colors set in
        // prepareCustomColoredDrawable.
        backgroundLine.setBackground(ContextCompat.getDrawable(JourneyActivity.this, R.drawable.journey_element_background));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One reused variable builds three icon-only action views, each with its own click
        // listener.
        ActionBarItemView actionBarItemView;

        // share
        actionBarItemView = new ActionBarItemView(this);
        actionBarItemView.setText(getString(R.string.common_material_ico_share));
        actionBarItemView.setTextMode(false);
        actionBarItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the journey field when clicked, so it shares whatever refreshContent last
                // loaded.
                Share.journey(JourneyActivity.this, journey);
            }
        });
        // Group and order are 0 for every item, so the items appear in the order they are added:
        // share, edit, converter.
        menu.add(0, MENU_ITEM_SHARE, 0, getString(R.string.trip_button_share)).setActionView(actionBarItemView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // edit
        actionBarItemView = new ActionBarItemView(this);
        actionBarItemView.setText(getString(R.string.common_material_ico_gear));
        actionBarItemView.setTextMode(false);
        actionBarItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                journeyEdition();
            }
        });
        menu.add(0, MENU_ITEM_EDIT, 0, getString(R.string.trip_button_edit)).setActionView(actionBarItemView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // converter
        actionBarItemView = new ActionBarItemView(this);
        actionBarItemView.setText(getString(R.string.common_material_ico_euro));
        actionBarItemView.setTextMode(false);
        actionBarItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goConverter(journeyId);
            }
        });
        menu.add(0, MENU_ITEM_CONVERTER, 0, getString(R.string.journey_button_converter)).setActionView(actionBarItemView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the same three ids as the action view listeners, so either route reaches the
        // same action; other ids fall through to the base class.
        switch (item.getItemId()) {
            case MENU_ITEM_EDIT:
                journeyEdition();
                return true;
            case MENU_ITEM_SHARE:
                Share.journey(JourneyActivity.this, journey);
                return true;
            case MENU_ITEM_CONVERTER:
                goConverter(journeyId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * go to the trip edition page
     */
    private void journeyEdition() {
        goJourneyEdition(journeyId);
    }

    /**
     * scroll to the position corresponding to today
     */
    private void slideToToday() {
        // Skipped for a journey without dates or one that failed to load.
        if(journey != null && journey.hasDate()) {
            try {
                // diff days <= 0
                int beginDiffDays = DateHelper.getDiffDays(journey.beginAt);
                int endDiffDays = DateHelper.getDiffDays(journey.endAt);

                // Scrolls only when today lies within the journey. For a beginDiffDays of -3 and
                // an endDiffDays of 2, -beginDiffDays is 3 and the adapter is asked for the header
                // of that day offset. A negative position means none was found, and the list stays
                // where it is.
                if(beginDiffDays <= 0 && endDiffDays >= 0) {
                    int headerPosition = journeyAdapter.getPositionOfDayHeader(-beginDiffDays);
                    if(headerPosition >= 0) {
                        layoutManager.scrollToPosition(headerPosition);
                    }
                }
            } catch (ParseException e) {
                // A parse failure is only reported; the list keeps its initial position.
                ErrorHelper.notice("Can get diff days between now and " + journey.beginAt + " or " + journey.endAt);
            }
        }
    }

    /**
     * ask for confirmation before opening an external link
     * @param link
     */
    public void openLink(final String link) {
        // The link is inserted into the translated message under the key link, and is opened only
        // if Yes is chosen.
        String message = Lang.t(getString(R.string.journey_dialog_go_link_content), "link", link);
        Misc.showConfirm(this, getString(R.string.journey_dialog_go_link_title), message, new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                Navigation.goToExternalLink(link, JourneyActivity.this);
            }
        });
    }

    /**
     * add a day to the journey
     * a negative day number adds the day at the end
     * @param dayNumber
     * @param onActionCancelled callback that fired if the dialog wasn't confirmed
     */
    public void addDay(final int dayNumber, final OnActionCancelled onActionCancelled) {
        // A negative dayNumber chooses the end-of-journey message; the number itself is passed
        // unchanged to JourneyHelper.addDay.
        String message = dayNumber < 0 ? getString(R.string.journey_dialog_add_day_content_end) : getString(R.string.journey_dialog_add_day_content);
        Misc.showConfirm(this, getString(R.string.journey_dialog_edit_day_title), message, new Misc.ConfirmAction() {

            @Override
            public void onYesClicked() {
                // The request runs only after Yes. onActionCancelled, which may be null, fires on
                // No, on Cancel and on a failed request. On success it does not fire, and a popup
                // and refreshContent follow instead.
                JourneyHelper.addDay(JourneyActivity.this, journeyId, dayNumber, new AfterRequest() {
                    @Override
                    public void succeeded() {
                        Misc.shortPopup(JourneyActivity.this, getString(R.string.day_menu_message_add_day));
                        refreshContent();
                    }

                    @Override
                    public void failed(int errorCode) {
                        if(onActionCancelled != null) {
                            onActionCancelled.callback();
                        }
                    }
                });
            }

            @Override
            public void onNoClicked() {
                if(onActionCancelled != null) {
                    onActionCancelled.callback();
                }
            }

            @Override
            public void onCancelClicked() {
                if(onActionCancelled != null) {
                    onActionCancelled.callback();
                }
            }
        });
    }


    /**
     * delete a day from the journey
     *
     * @param dayNumber
     */
    public void deleteDay(final int dayNumber) {
        // Unlike addDay, there is no cancel callback: declining the dialog or a failed request
        // leaves the screen as it is, and only success refreshes it.
        Misc.showConfirm(this, getString(R.string.journey_dialog_edit_day_title), getString(R.string.journey_dialog_delete_day_content), new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                JourneyHelper.deleteDay(JourneyActivity.this, journeyId, dayNumber, new AfterRequest() {
                    @Override
                    public void succeeded() {
                        Misc.shortPopup(JourneyActivity.this, getString(R.string.day_menu_message_delete));
                        refreshContent();
                    }

                    @Override
                    public void failed(int errorCode) {
                        // do nothing
                    }
                });
            }
        });
    }


    // fired when a dialog is not submitted
    public interface OnActionCancelled {
        void callback();
    }

    /**
     * Returns the list bound by the latest prepareActivity; a new instance replaces it each time
     * the layout is rebuilt.
     */
    public DragListView getDragListView() {
        return dragListView;
    }
}
