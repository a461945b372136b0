/*
 * Shows the user's notification events in a paged list, with swipe refresh and a local cache.
 * onCreate shows cached events first, then loadMore(true, false) checks connectivity. Offline it
 * stays on the cache; online it cancels pending requests, resets paging and fetches offset 0.
 * Later pages use the adapter's item count as their offset, and the loading flag and
 * lastRequestedOffset stop parallel or repeated requests. The first page replaces the list and the
 * cache table and resets the unread counters, while any failure falls back to the cache.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.EventAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Connectivity;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.Navigation;
import com.renratix.models.Event;
import com.renratix.view.ActionBarItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends CommonActivity {

    // menu item identifiers
    private static final int MENU_ITEM_EDIT_CONFIG = 3001;

    private TextView label;

    private EventAdapter eventAdapter;
    /**
     * Shared with the adapter by reference, so changes only need notifyDataSetChanged.
     */
    private List<Event> eventList = new ArrayList<Event>();

    // Paging
    private ProgressBar progressBar;
    /**
     * Offset of the last page that loaded successfully. It is reset to -1 so that offset 0 passes
     * the check in loadMore.
     */
    private int lastRequestedOffset;
    /**
     * True while a server page request is pending.
     */
    private boolean loading = false;
    /**
     * Set by the connectivity check on each reload from start, and forced to true by any fallback
     * to the cache.
     */
    private boolean useCache;

    // refresh
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectDeprecatedAppVersion())
            return;
        // content view
        prepareActivity();
        showProgressBar(true);
        showLabel(false);
        // show cached data, then load from server
        doUseCache();
        // doUseCache sets useCache to true, but loadMore(true, ...) recomputes it from
        // connectivity immediately after.
        loadMore(true, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // content view
        prepareActivity();
        // delete not seen events from system tray
        if (!useCache)
            EventHelper.deleteEventsFromSysTray();
        // afterRefresh
        afterConfigurationChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, which also records this tab as the last one selected.
        if (!useCache)
            EventHelper.deleteEventsFromSysTray();
        // tab
        Navigation.registerLastTabSelected(Navigation.TAB_EVENT, this);
    }

    // functional methods ----------------

    private void prepareActivity() {
        // content view
        setContentView(R.layout.activity_event);
        // tab
        setBottomBar(R.id.tab_event);
        // component
        label = (TextView) findViewById(R.id.event_label);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        progressBar = (ProgressBar) findViewById(R.id.event_progress_bar);
        RecyclerView listView = (RecyclerView) findViewById(R.id.event_recycler);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Built once with the unread count from EventHelper, so rebuilds keep the same list and
        // adapter state.
        if (eventAdapter == null)
            eventAdapter = new EventAdapter(this, eventList, EventHelper.getCount(this));
        listView.setAdapter(eventAdapter);
        listView.setHasFixedSize(true);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe reloads from offset 0 without the progress bar, since the swipe
                        // layout shows its own indicator.
                        EventActivity.this.loadMore(true, true);
                    }
                }
        );
        // set toolbar
        prepareToolBar(R.id.event_toolbar, false, getString(R.string.event_title), null, R.color.grey_dark);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // config button
        ActionBarItemView configButton = new ActionBarItemView(this);
        configButton.setText(getString(R.string.common_material_ico_gear));
        configButton.setTextMode(false);
        configButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        configButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToEventConfiguration();
                    }
                });
        // Clicks go through the action view's listener to goToEventConfiguration.
        menu.add(0, MENU_ITEM_EDIT_CONFIG, 0, getString(R.string.event_toolbar_button_config))
                .setActionView(configButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Example: after a reset, lastRequestedOffset is -1, so offset 0 is requested and stored on
     * success. With 20 items shown, a later call requests offset 20. If that page is empty, the
     * count stays 20, and the next call finds 20 < 20 false and sends nothing.
     */
    public void loadMore(boolean reloadFromStart, final boolean loadFromSwipe) {
        // determine if connected at this time
        if (reloadFromStart)
            useCache = !Connectivity.isConnected(this);
        // do use cache
        if (useCache) {
            doUseCache();
        }
        // do ask for server data
        else {
            // init reload
            if (reloadFromStart) {
                // async interruption if current
                AsyncRestClient.getInstance().cancelRequests(this, true);
                // reset paging state
                lastRequestedOffset = -1;
                loading = false;
            }
            // anti parallelism control
            if (loading) {
                Log.d("RenraTix", "Already loading.");
                return;
            }
            // actual offset determination
            int offset = 0;
            // A reload always starts at 0; otherwise the next page begins after the items the
            // adapter already reports.
            if (!reloadFromStart && eventAdapter != null)
                offset = eventAdapter.getItemCount();
            // control for incrementation
            if (lastRequestedOffset < offset) {
                // push load
                loading = true;
                if (!loadFromSwipe)
                    showProgressBar(true);
                // build params
                RequestParams params = new RequestParams();
                params.put("offset", offset);
                // actual offset, final for async call
                final int actualCount = offset;
                // async call
                AsyncRestClient.getInstance().get(
                        EventActivity.this,
                        "notification/:get",
                        params, true, new CommonResponseHandler(true) {
                            @Override
                            protected void handleSuccessCall(JSONObject response) throws JSONException {
                                // reset if start
                                if (actualCount == 0)
                                    eventList.clear();
                                // parse Events
                                List<Event> retrievedList = EventHelper.parseEvents(response.getJSONArray("cEvent"));
                                // add the fetched items in reverse order
                                for (int i = retrievedList.size() - 1; i >= 0; i--) {
                                    eventList.add(retrievedList.get(i));
                                }
                                // time to show no result part ?
                                if (EventActivity.this.eventList.isEmpty()) {
                                    // label component
                                    label.setText(R.string.event_label_none);
                                    showLabel(true);
                                }
                                else {
                                    showLabel(false);
                                }
                                // update unread count + bottom bar count
                                int count = EventHelper.getCount(EventActivity.this);
                                // On page 0, the unread count read just above goes to the adapter,
                                // the bottom-bar count is set to 0, and the cache table is
                                // emptied. The cache then holds only pages loaded since the last
                                // reload.
                                if (actualCount == 0) {
                                    EventActivity.this.eventAdapter.setNbUnread(count);
                                    EventActivity.this.updateEventCount(0);
                                    // reset events
                                    CacheDatabaseHelper.getInstance().resetEventTable();
                                }
                                // update cache
                                CacheDatabaseHelper.getInstance().addEventList(retrievedList);
                                // Server notify reset if first load and new unseen events
                                if (actualCount == 0 && count > 0)
                                    notifyServerAllRead();
                                // Display
                                EventActivity.this.eventAdapter.notifyDataSetChanged();
                                // post control
                                lastRequestedOffset = actualCount;
                                // lastRequestedOffset is updated only on success, so a failed page
                                // can be requested again.
                                showProgressBar(false);
                                swipeRefreshLayout.setRefreshing(false);
                                loading = false;
                            }
                            @Override
                            protected void handleFunctionalError(ServerErrorMessage[] serverErrorMessages) {
                                // Each error path clears the spinners and the loading flag, then
                                // falls back to doUseCache. That sets useCache, so later page
                                // calls read the cache until a reload finds a connection.
                                super.handleFunctionalError(serverErrorMessages);
                                // post control
                                showProgressBar(false);
                                swipeRefreshLayout.setRefreshing(false);
                                loading = false;
                                // search cache
                                doUseCache();
                            }
                            @Override
                            protected void handleWenutsServerConnectionError(int status) {
                                super.handleWenutsServerConnectionError(status);
                                // post control
                                showProgressBar(false);
                                swipeRefreshLayout.setRefreshing(false);
                                loading = false;
                                // search cache
                                doUseCache();
                            }
                            @Override
                            protected void handleTechnicalError(int httpStatus) {
                                super.handleTechnicalError(httpStatus);
                                // post control
                                showProgressBar(false);
                                swipeRefreshLayout.setRefreshing(false);
                                loading = false;
                                // search cache
                                doUseCache();
                            }
                        });
            }
        }
    }

    // all seen in case of first load
    private void notifyServerAllRead() {
        // build params
        RequestParams params = new RequestParams();
        // async call
        AsyncRestClient.getInstance().post(
                EventActivity.this,
                "notification/:readAll",
                params, true, new CommonResponseHandler(true) {
                    // Called only for page 0 when unread events were counted; the response is
                    // ignored.
                    @Override
                    protected void handleSuccessCall(JSONObject response) throws JSONException {
                        // nothing
                    }
                });
    }

    private void doUseCache() {

        useCache = true;

        // Cached events are added only to an empty adapter, so they never duplicate events already
        // shown; an empty cache shows the not-connected label.
        if (eventAdapter.getItemCount() == 0) {
            List<Event> list = CacheDatabaseHelper.getInstance().getEventsByReceivedOrder();
            eventList.addAll(list);
            eventAdapter.notifyDataSetChanged();
            if (eventList.isEmpty()) {
                label.setText(R.string.event_label_not_connected);
                showLabel(true);
            }
        }

        // Stops both indicators here, since this path ends both swipe and normal loads.
        swipeRefreshLayout.setRefreshing(false);
        showProgressBar(false);

    }

    private void showLabel(boolean visible) {
        if (visible)
            label.setVisibility(View.VISIBLE);
        else
            label.setVisibility(View.GONE);
    }

    private void showProgressBar(boolean visible) {
        if (visible)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

}
