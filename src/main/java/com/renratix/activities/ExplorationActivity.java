/*
 * Runs the exploration screen: one grid of selected trips, one grid of subscribed trips, and a
 * search field that looks up crossroads and users. onCreate builds the views in prepareActivity,
 * fills the grids from the local cache through doUseCache, then calls loadMore, which pages
 * "paper/m/exploration:last" by offset. Picking a crossroad result sets filterCrossroad and
 * restarts paging from offset 0, while clearing the search drops the filter again. The trip lists,
 * the loading flag, lastRequestedOffset, filterCrossroad and useCache are shared by the network
 * callbacks and the UI handlers. Only unfiltered results are written to CacheDatabaseHelper and
 * SharedPreferences, so a later offline start can show them.
 */
package com.renratix.activities;

import android.animation.Animator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.JsonArrayResultAdapter;
import com.renratix.adapters.JsonArrayUserResultAdapter;
import com.renratix.adapters.TripGridAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Connectivity;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.models.TripLight;
import com.renratix.view.MapBackgroundView;
import com.renratix.view.TabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both result adapters are built with this activity as their listener, so a tap on a search row
 * arrives in onChosenArrayItem or onChosenUser.
 */
public class ExplorationActivity extends CommonActivity implements JsonArrayResultAdapter.JsonItemSelectedListener, JsonArrayUserResultAdapter.JsonUserItemSelectedListener {

    /**
     * Tab picks which trip grid is shown; lastSelectedTab keeps the choice so each re-render or
     * data refresh can restore it.
     */
    private enum Tab {SELECTION, SUBSCRIBED}
    private enum SearchTab {CROSSROAD, USER}
    private GridView selectionGrid;
    private GridView subscribedGrid;
    /**
     * Both lists are handed to the grid adapters and are only changed in place with clear and
     * addAll, never reassigned, so each adapter keeps showing the current contents after
     * notifyDataSetChanged.
     */
    private List<TripLight> selectionTripLightList = new ArrayList<>();
    private List<TripLight> subscribedTripLightList = new ArrayList<>();
    private TripGridAdapter selectionTripGridAdapter;
    private TripGridAdapter subscribedTripGridAdapter;
    private JsonArrayResultAdapter jsonArrayCrossroadResultAdapter;
    private JsonArrayUserResultAdapter jsonArrayUserResultAdapter;
    /**
     * While true, loadMore makes no network call and falls back to doUseCache; it is cleared by
     * autoSetUseCache when the device is connected, or when a crossroad with a positive id is
     * chosen.
     */
    private boolean useCache;
    private TextView unavailable;
    /**
     * Total trip count from the server's "nTrip" field on a first page; the unfiltered value is
     * also saved as "explorationNTripTotal" for offline use.
     */
    private int nTripTotal;
    /**
     * Guards loadMore so only one page request is in flight at a time.
     */
    private boolean loading = false;
    private ProgressBar progressBar;
    /**
     * -1 means nothing has loaded yet for the current filter; otherwise it holds the offset of the
     * last page that loaded successfully, which loadMore compares with the grid count to decide
     * whether another page is due.
     */
    private int lastRequestedOffset = -1;
    private TabView selectionTab;
    private TabView subscribedTab;
    private EditText searchField;
    private View tabBar;
    private View searchBar;
    /**
     * Receives focus so that focus leaves searchField, which makes the focus listener show the tab
     * bar again.
     */
    private View focusStealer;
    private View searchTabContainer;
    private View searchCrossroadButton;
    private View searchUserButton;
    private View searchTabEmptyContainer;
    private View searchTabEmptyProgress;
    private ListView crossroadResult;
    private ListView userResult;
    private TextView searchTabEmptyLabel;
    /**
     * 0 means no filter; a positive value is the id of the chosen crossroad and is sent as the
     * "crossroad" request parameter.
     */
    private int filterCrossroad = 0;
    /**
     * Last visibility asked of the search bar, so showSearchBar animates only on a change;
     * prepareActivity resets it to true because a freshly inflated bar is visible.
     */
    private boolean lastShowRequest = true;
    private MapBackgroundView emptyListMessageBox;
    /**
     * Set briefly around a programmatic setText so the text watcher's call to searchFor does
     * nothing.
     */
    private boolean blockSearch = false;
    private TextView searchIco;
    private TextView stopSearchButton;
    private Tab lastSelectedTab = Tab.SELECTION;
    private SearchTab lastSearchSelectedTab = SearchTab.CROSSROAD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this redirect happens, the rest of the setup is skipped.
        if (redirectDeprecatedAppVersion()) return;
        // The order matters: prepareActivity must create the adapters before doUseCache reads the
        // selection adapter's count.
        prepareActivity(true);
        showUnavailablePage(false);
        // Shows cached trips at once and sets useCache; autoSetUseCache then clears it when a
        // connection exists, so the loadMore below fetches from the network instead of returning
        // to the cache.
        doUseCache(false);
        autoSetUseCache();
        loadMore();
    }

    private void autoSetUseCache() {
        // Offline means cache mode; connected means network paging.
        useCache = !Connectivity.isConnected(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt from scratch on a configuration change; the adapters and their
        // lists survive, and firstRendering false restores the tab titles and the selected tab.
        prepareActivity(false);
        afterConfigurationChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Navigation.registerLastTabSelected(Navigation.TAB_EXPLORATION, this);
    }

    /**
     * Inflates the layout and looks up every view again on each call, because setContentView
     * replaces them all. Adapters are only created when still null, so loaded data outlives
     * re-inflation. It wires the tab clicks, the search field's text and focus listeners, the
     * scroll listeners and the search tab buttons.
     */
    private void prepareActivity(boolean firstRendering) {
        setContentView(R.layout.activity_exploration);
        setBottomBar(R.id.tab_explore);
        unavailable = findViewById(R.id.exploration_label_unavailable);
        selectionGrid = findViewById(R.id.exploration_selection_grid);
        subscribedGrid = findViewById(R.id.exploration_subscribed_grid);
        progressBar = findViewById(R.id.exploration_progress_bar);
        focusStealer = findViewById(R.id.exploration_focus_catcher);
        tabBar = findViewById(R.id.exploration_tab_bar);
        selectionTab = findViewById(R.id.exploration_tab_selection);
        subscribedTab = findViewById(R.id.exploration_tab_trip_subscribed);
        searchBar = findViewById(R.id.exploration_search_bar);
        lastShowRequest = true;
        searchIco = findViewById(R.id.exploration_search_ico);
        searchField = findViewById(R.id.exploration_search);
        searchTabContainer = findViewById(R.id.exploration_search_tab_container);
        searchCrossroadButton = findViewById(R.id.exploration_search_tab_crossroad);
        searchUserButton = findViewById(R.id.exploration_search_tab_user);
        searchTabEmptyContainer = findViewById(R.id.exploration_search_tab_empty_container);
        searchTabEmptyProgress = findViewById(R.id.exploration_search_tab_empty_progress);
        searchTabEmptyLabel = findViewById(R.id.exploration_search_tab_empty_label);
        stopSearchButton = findViewById(R.id.exploration_button_stop_search);
        crossroadResult = findViewById(R.id.exploration_search_results_crossroad);
        userResult = findViewById(R.id.exploration_search_results_user);
        emptyListMessageBox = findViewById(R.id.exploration_empty_grid_message_box);
        if (selectionTripGridAdapter == null) {
            selectionTripGridAdapter = new TripGridAdapter(this, selectionTripLightList, true, false);
        }
        // The same column count is reused as the row width in the grid's scroll hysteresis below.
        selectionGrid.setNumColumns(chooseNbColumn());
        selectionGrid.setAdapter(selectionTripGridAdapter);
        if (subscribedTripGridAdapter == null) {
            subscribedTripGridAdapter = new TripGridAdapter(this, subscribedTripLightList, false, true);
        }
        subscribedGrid.setNumColumns(chooseNbColumn());
        subscribedGrid.setAdapter(subscribedTripGridAdapter);
        selectionTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchTab(Tab.SELECTION, false);
            }
        });
        subscribedTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchTab(Tab.SUBSCRIBED, false);
            }
        });
        // On the first render only the saved total is restored; later renders redraw the titles
        // and force the tab, since the new views start in their default state.
        if (firstRendering) {
            nTripTotal = Data.getSharedPreferences(this).getInt("explorationNTripTotal", 0);
        } else {
            setTabTitle(nTripTotal, subscribedTripLightList.size());
            // force is required because lastSelectedTab already equals the tab, and without it
            // switchTab would return before updating the new views.
            switchTab(lastSelectedTab, true);
        }
        if (jsonArrayCrossroadResultAdapter == null) {
            jsonArrayCrossroadResultAdapter = new JsonArrayResultAdapter(this, this, null, "name", null);
        }
        crossroadResult.setAdapter(jsonArrayCrossroadResultAdapter);
        if (jsonArrayUserResultAdapter == null) {
            jsonArrayUserResultAdapter = new JsonArrayUserResultAdapter(this, this, null, null);
        }
        userResult.setAdapter(jsonArrayUserResultAdapter);
        searchField.addTextChangedListener(new TextWatcher() {

            // Text from the previous change, so the reset branch fires only on a change from
            // non-empty to empty; for example "ab" to "" resets, while "" to "" does nothing.
            private String lastTextChangedValue = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // Whitespace-only text counts as empty. Requests tagged with this activity, such
                // as an earlier search, are cancelled first so that only the latest text's results
                // arrive.
                if (newText.trim().length() > 0) {
                    AsyncRestClient.getInstance().cancelRequestsByTAG(ExplorationActivity.this, true);
                    searchFor(s.toString());
                    showStopSearchButton(true);
                } else if (lastTextChangedValue != null && !lastTextChangedValue.isEmpty()) {
                    filterByCrossRoad(0);
                    cleanList();
                    showStopSearchButton(false);
                }
                lastTextChangedValue = newText;
            }
        });
        stopSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearchCrossroad();
            }
        });
        // The tab bar is hidden while the field is being edited and shown again when it loses
        // focus.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showTabBar(!hasFocus);
                if (hasFocus) {
                    searchIco.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey_dark));
                    searchField.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey_dark));
                    stopSearchButton.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey_dark));
                    // Clearing the text on focus runs the watcher; if the field held a chosen
                    // crossroad name, this drops the filter and reloads the unfiltered trips.
                    searchField.setText(null);
                } else {
                    searchIco.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey));
                    searchField.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey));
                    stopSearchButton.setTextColor(ContextCompat.getColor(ExplorationActivity.this, R.color.grey));
                }
            }
        });
        // Scrolling either result list hides the soft keyboard so more rows can be seen.
        crossroadResult.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Device.hideKeyboard(ExplorationActivity.this, focusStealer);
            }



            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        userResult.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Device.hideKeyboard(ExplorationActivity.this, focusStealer);
            }



            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Hides the search bar when the grid scrolls down and shows it when it scrolls up,
        // skipping the one-row bounce that a toggle can cause.
        selectionGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            // -1 until the first callback sets a baseline.
            int lastFirstVisibleItem = -1;
            // Positions one row away from the last toggle at which the opposite toggle is ignored;
            // the grid can shift by a row as the bar changes size.
            int noUpAtPosition = -1;
            int noDownAtPosition = -1;
            int itemPerRow;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }



            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (searchTabContainer.getVisibility() == View.VISIBLE) {
                    // do not process if in exploration search mode
                    return;
                }
                // The first callback only records the column count and the starting position, so
                // no toggle happens on it.
                if (lastFirstVisibleItem == -1) {
                    itemPerRow = chooseNbColumn();
                    lastFirstVisibleItem = firstVisibleItem;
                }
                // Moving up shows the bar; for example, with 2 columns, a first visible item of 10
                // sets noDownAtPosition to 12, so going back to 12 does not hide the bar again at
                // once.
                if (firstVisibleItem < lastFirstVisibleItem && firstVisibleItem != noUpAtPosition) {
                    // move up
                    showSearchBar(true);
                    noDownAtPosition = firstVisibleItem + itemPerRow;
                } else if (firstVisibleItem > lastFirstVisibleItem && firstVisibleItem > itemPerRow && firstVisibleItem != noDownAtPosition) {
                    // move down
                    showSearchBar(false);
                    // Hiding needs the first visible item past the first row, so with 2 columns it
                    // starts at 3; noUpAtPosition is set one row back, for example 8 after
                    // scrolling down to 10.
                    noUpAtPosition = firstVisibleItem - itemPerRow;
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
        // Keeps the search field from taking focus at start, which would hide the tab bar and
        // clear the field.
        focusStealer.requestFocus();
        searchCrossroadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSearchTab(SearchTab.CROSSROAD);
            }
        });
        searchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSearchTab(SearchTab.USER);
            }
        });
        // searchFor shows the list for lastSearchSelectedTab, so after each render results appear
        // in the crossroad list until the user picks the user tab.
        lastSearchSelectedTab = SearchTab.CROSSROAD;
    }

    /**
     * Returns 5 columns for tablet landscape, 3 for tablet portrait or phone landscape, and 2 for
     * phone portrait.
     */
    private int chooseNbColumn() {
        if (Device.isTablet(this)) {
            if (Device.isLandscape(this)) {
                return 5;
            } else {
                return 3;
            }
        } else if (Device.isLandscape(this)) {
            return 3;
        } else {
            return 2;
        }
    }

    public void loadMore() {
        // In cache mode no request is made; doUseCache(false) refills from the cache only if the
        // grid is empty.
        if (useCache) {
            doUseCache(false);
            return;
        }
        if (loading) {
            Log.d("RenraTix", "Already loading.");
            return;
        }
        // With lastRequestedOffset at -1 (first load or new filter) the offset stays 0 even if the
        // grid holds cached or old-filter trips, so the reply replaces them.
        int offset = 0;
        if (selectionTripGridAdapter != null && lastRequestedOffset != -1) {
            offset = selectionTripGridAdapter.getCount();
        }
        // A page is fetched only if the grid has grown since the last page: after a first page of
        // 20, lastRequestedOffset is 0 and the count is 20, so offset 20 is requested; if that
        // page adds nothing, lastRequestedOffset becomes 20 and 20 < 20 stops further requests.
        if (lastRequestedOffset < offset) {
            loading = true;
            showProgressBar(true);
            // The offset and filter are captured so the callback can tell a first page from a
            // later one and detect a filter change.
            final int actualCount = offset;
            final int requestedFilter = filterCrossroad;
            RequestParams params = new RequestParams();
            params.put("offset", offset);
            if (filterCrossroad > 0) {
                params.put("crossroad", filterCrossroad);
            }
            AsyncRestClient.getInstance().get(this, "paper/m/exploration:last", params, true, new CommonResponseHandler(true) {
                @Override
                protected void handleSuccessCall(JSONObject response) throws JSONException {
                    if (requestedFilter != filterCrossroad) {
                        // The filter changed while this page was loading, so it is replaced by a
                        // request for the current filter.
                        loading = false;
                        loadMore();
                        return;
                    }
                    ArrayList<TripLight> array = TripDataHelper.parseTripLight(response.getJSONArray("cTrip"), null, null, "paper/m/exploration:last");
                    // A first page replaces the list; later pages are appended.
                    if (actualCount == 0) {
                        selectionTripLightList.clear();
                    }
                    selectionTripLightList.addAll(array);
                    // Totals and subscriptions are read only from a first page. The subscribed
                    // list and the cache are refreshed only when unfiltered, and the trip table is
                    // reset just before, so the cache holds only pages fetched since the last
                    // unfiltered first page.
                    if (actualCount == 0) {
                        nTripTotal = response.getInt("nTrip");
                        if (filterCrossroad == 0) {
                            Data.getSharedPreferences(ExplorationActivity.this).edit().putInt("explorationNTripTotal", nTripTotal).apply();

                            ArrayList<TripLight> arraySub = TripDataHelper.parseTripLight(response.getJSONArray("cTripSubscription"), null, null, "paper/m/exploration:last");
                            subscribedTripLightList.clear();
                            subscribedTripLightList.addAll(arraySub);
                            CacheDatabaseHelper.getInstance().resetTripLightTable();
                            CacheDatabaseHelper.getInstance().addTripLightList(arraySub, "subscribed");
                            subscribedTripGridAdapter.notifyDataSetChanged();
                        }
                    }
                    // Filtered pages never reach the cache, so offline mode always shows the
                    // unfiltered list, in page order.
                    if (filterCrossroad == 0) {
                        CacheDatabaseHelper.getInstance().addTripLightList(array, "selection");
                    }
                    selectionTripGridAdapter.notifyDataSetChanged();
                    // Recording this page's offset is what lets the next loadMore ask for the
                    // following page.
                    lastRequestedOffset = actualCount;
                    setTabTitle(nTripTotal, subscribedTripLightList.size());
                    // Forced so the visible grid, the empty message and the unavailable label
                    // match the new data.
                    switchTab(lastSelectedTab, true);
                    showProgressBar(false);
                    showUnavailablePage(false);
                    loading = false;
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] serverErrorMessages) {
                    super.handleFunctionalError(serverErrorMessages);
                    stopSearch();
                    if (filterCrossroad == 0) {
                        doUseCache(false);
                    }
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    stopSearch();
                    if (filterCrossroad == 0) {
                        doUseCache(false);
                    }
                }

                @Override
                protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    if (actualCount > 0) {
                        stopSearch();
                    } else {
                        resetToCacheData();
                    }
                }

                // setText(null) runs while loading is still set, so if the watcher then resets the
                // filter, its loadMore returns on the loading guard; the forced doUseCache below
                // is what refills the grid.
                private void resetToCacheData() {
                    searchField.setText(null);
                    filterCrossroad = 0;
                    showProgressBar(false);
                    loading = false;
                    doUseCache(true);
                }

                // Any loadMore calls made during the request were dropped by the loading guard, so
                // if the filter changed in the meantime, a request for the new filter starts here.
                private void stopSearch() {
                    showProgressBar(false);
                    loading = false;
                    if (requestedFilter != filterCrossroad) {
                        loadMore();
                    }
                }
            });
        }
    }

    /**
     * Always switches to cache mode; the grids are reloaded from the cache only when the selection
     * grid is empty or force is true, so cache data does not overwrite trips already on screen.
     */
    private void doUseCache(boolean force) {
        useCache = true;
        if (selectionTripGridAdapter.getCount() == 0 || force) {
            //Load data from cache
            List<TripLight> cachedSelectionList = CacheDatabaseHelper.getInstance().getLightTripByReceivedOrder("selection");
            selectionTripLightList.clear();
            selectionTripLightList.addAll(cachedSelectionList);
            selectionTripGridAdapter.notifyDataSetChanged();

            List<TripLight> cachedSubscribedList = CacheDatabaseHelper.getInstance().getLightTripByReceivedOrder("subscribed");
            subscribedTripLightList.clear();
            subscribedTripLightList.addAll(cachedSubscribedList);
            subscribedTripGridAdapter.notifyDataSetChanged();

            // The total falls back to the last saved unfiltered count, matching the cached
            // unfiltered list.
            nTripTotal = Data.getSharedPreferences(this).getInt("explorationNTripTotal", 0);
            setTabTitle(nTripTotal, subscribedTripLightList.size());
            switchTab(lastSelectedTab, true);
            showProgressBar(false);
            showStopSearchButton(false);
            // An empty cache leaves nothing to show, so the unavailable label appears.
            if (selectionTripLightList.isEmpty()) {
                showUnavailablePage(true);
            }
        }
    }

    /**
     * The plural resources choose each label from its count, for example singular for 1 and plural
     * for 3.
     */
    private void setTabTitle(int n, int nSub) {
        selectionTab.setContent(String.valueOf(n), getResources().getQuantityString(R.plurals.exploration_label_tab_selection, n));
        subscribedTab.setContent(String.valueOf(nSub), getResources().getQuantityString(R.plurals.exploration_label_tab_subscribed, nSub));
    }

    private void showUnavailablePage(boolean show) {
        if (show) {
            unavailable.setVisibility(View.VISIBLE);
        } else {
            unavailable.setVisibility(View.GONE);
        }
    }

    private void showProgressBar(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A click on the active tab does nothing; callers that changed data or views pass force to
     * redraw anyway.
     */
    private void switchTab(Tab tab, boolean force) {
        if (!force && tab.equals(lastSelectedTab)) {
            return;
        }
        selectionTab.setActive(false);
        subscribedTab.setActive(false);
        selectionGrid.setVisibility(View.GONE);
        subscribedGrid.setVisibility(View.GONE);
        emptyListMessageBox.setVisibility(View.GONE);
        switch (tab) {
            case SELECTION:
                selectionTab.setActive(true);
                selectionGrid.setVisibility(View.VISIBLE);
                showSearchBar(true);
                // The unavailable label is only shown for the selection tab, and only in cache
                // mode with no cached trips.
                if (useCache && selectionTripLightList.isEmpty()) {
                    showUnavailablePage(true);
                }
                break;
            case SUBSCRIBED:
                subscribedTab.setActive(true);
                // An empty subscribed list shows the message box instead of the grid, with a link
                // built from the "/" path.
                showUnavailablePage(false);
                if (subscribedTripLightList.isEmpty()) {
                    emptyListMessageBox.setVisibility(View.VISIBLE);
                    emptyListMessageBox.setMessage(getString(R.string.exploration_no_subscribed_trips));
                    emptyListMessageBox.setSecondMessage(getString(R.string.exploration_no_subscribed_trips_end));
                    emptyListMessageBox.setSecondMessageLink(AsyncRestClient.buildUrl("/"));
                } else {
                    subscribedGrid.setVisibility(View.VISIBLE);
                }
                //Hide search bar on subscribed tab
                showSearchBar(false);
                // The search bar is hidden on this tab, so the keyboard is dismissed along with
                // it.
                Device.hideKeyboard(this, focusStealer);
                break;
        }
        lastSelectedTab = tab;
    }

    /**
     * Shows only the chosen result list, highlights its button, and sets the matching no-result
     * text for the empty container.
     */
    private void switchSearchTab(SearchTab tab) {
        crossroadResult.setVisibility(View.GONE);
        userResult.setVisibility(View.GONE);
        switch (tab) {
            case CROSSROAD:
                crossroadResult.setVisibility(View.VISIBLE);
                searchCrossroadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                searchUserButton.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_light));
                searchTabEmptyLabel.setText(getString(R.string.exploration_search_crossroad_no_result));
                break;
            case USER:
                userResult.setVisibility(View.VISIBLE);
                searchCrossroadButton.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_light));
                searchUserButton.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                searchTabEmptyLabel.setText(getString(R.string.exploration_search_user_no_result));
                break;
        }
        lastSearchSelectedTab = tab;
    }

    /**
     * Sends the text to "search/m/do" and fills both the crossroad and the user adapters from one
     * reply, showing the progress indicator until the request finishes.
     */
    private void searchFor(final String searchedString) {
        // While blockSearch is set, no request is made and the result panel stays unchanged.
        if (!blockSearch) {
            searchTabContainer.setVisibility(View.VISIBLE);
            searchTabEmptyContainer.setVisibility(View.VISIBLE);
            searchTabEmptyProgress.setVisibility(View.VISIBLE);
            searchTabEmptyLabel.setVisibility(View.GONE);
            RequestParams params = new RequestParams();
            params.put("search", searchedString);
            CommonResponseHandler handler = new CommonResponseHandler(true) {
                @Override
                protected void handleSuccessCall(JSONObject response) throws JSONException {
                    if (searchedString == null || !searchedString.equals(searchField.getText().toString()) || jsonArrayCrossroadResultAdapter == null || jsonArrayUserResultAdapter == null) {
                        // cancel result because searched string has changed
                        return;
                    }
                    // The grid and both result lists scroll back to the top so new results start
                    // at the top.
                    selectionGrid.setSelection(0);
                    jsonArrayCrossroadResultAdapter.setData(response.getJSONArray("cCrossroad"), searchedString);
                    jsonArrayUserResultAdapter.setData(response.getJSONArray("users"), searchedString);
                    crossroadResult.setSelection(0);
                    userResult.setSelection(0);
                    searchTabEmptyLabel.setVisibility(View.VISIBLE);
                    // Only the list for the current search tab is made visible; the other keeps
                    // its data but stays hidden.
                    switch (lastSearchSelectedTab) {
                        case CROSSROAD:
                            crossroadResult.setVisibility(View.VISIBLE);
                            break;
                        case USER:
                            userResult.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onFinish() {
                    // Hides the progress indicator when the request ends.
                    searchTabEmptyProgress.setVisibility(View.GONE);
                }
            };
            // The tag lets the text watcher cancel this request when newer text arrives.
            handler.setTag(this);
            AsyncRestClient.getInstance().get(this, "search/m/do", params, true, handler);
        }
    }

    /**
     * Only the crossroad adapter is emptied; user results stay in their adapter but are hidden
     * along with the container.
     */
    private void cleanList() {
        if (jsonArrayCrossroadResultAdapter != null) {
            jsonArrayCrossroadResultAdapter.setData(null, null);
        }
        crossroadResult.setVisibility(View.GONE);
        userResult.setVisibility(View.GONE);
        searchTabContainer.setVisibility(View.GONE);
        searchTabEmptyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onChosenArrayItem(JSONObject item) {
        int id = Misc.getIntFromJSONObject(item, "id", 0, true);
        if (id > 0) {
            // A real crossroad leaves cache mode so the filtered trips come from the network; an
            // id of 0 or a missing id keeps the current mode.
            useCache = false;
        }
        // Restarts paging with this crossroad, then hides the result panel and moves focus off the
        // field.
        filterByCrossRoad(id);
        cleanList();
        Device.hideKeyboard(this, focusStealer);
        focusStealer.requestFocus();
        String name = Misc.getStrOrNull(item, "name");
        if (name != null) {
            // blockSearch stops the watcher from searching the chosen name; the watcher still
            // cancels tagged requests and shows the stop button.
            blockSearch = true;
            searchField.setText(name);
            blockSearch = false;
        }
    }

    @Override
    public void onChosenUser(JSONObject item) {
        int id = Misc.getIntFromJSONObject(item, "id", 0, true);
        if (id > 0) {
            // Ids of 0 or below, including a missing id, open no profile.
            goProfile(id, false);
        }
    }

    /**
     * Resetting lastRequestedOffset to -1 makes loadMore request offset 0 so the new filter's
     * first page replaces the grid; nTripTotal stays 0 until that reply arrives.
     */
    private void filterByCrossRoad(int idCrossroad) {
        filterCrossroad = idCrossroad;
        lastRequestedOffset = -1;
        nTripTotal = 0;
        loadMore();
    }

    private void showTabBar(boolean show) {
        if (show) {
            tabBar.setVisibility(View.VISIBLE);
        } else {
            tabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the bar's vertical scale over 150 ms; visibility turns on when growth starts and
     * off only after shrinking ends, so the bar stays laid out while it animates.
     */
    private void showSearchBar(boolean show) {
        if (lastShowRequest != show) {
            if (show) {
                searchBar.animate().scaleY(1f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        searchBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });
            } else {
                searchBar.animate().scaleY(0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });
            }
        }
        lastShowRequest = show;
    }

    @Override
    public void onBackPressed() {
        // Back while the field has focus leaves search instead of leaving the screen.
        if (searchField.hasFocus()) {
            stopSearchCrossroad();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the text, drops the filter, hides the results and moves focus away, which shows the
     * tab bar again. If the text was non-empty, the watcher has already reset the filter, and the
     * second loadMore starts no second request because loading is set or cache mode returns early.
     */
    private void stopSearchCrossroad() {
        searchField.setText(null);
        filterByCrossRoad(0);
        cleanList();
        Device.hideKeyboard(this, focusStealer);
        focusStealer.requestFocus();
    }

    private void showStopSearchButton(boolean show) {
        if (show) {
            stopSearchButton.setVisibility(View.VISIBLE);
        } else {
            stopSearchButton.setVisibility(View.GONE);
        }
    }
}
