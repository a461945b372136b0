/*
 * Shows the users who liked one trip. onCreate reads the trip id, builds the views and starts
 * loadData; its callbacks set isDataLoaded or isUnavailable and call refreshPageComponents, which
 * shows either the progress bar, the unavailable label or the list. onRestart reloads the likers
 * and onStart redraws from the current state. The adapter is reused across redraws and rebuilt
 * only when a new list arrives.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.adapters.LikerAdapter;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.interfaces.AfterGetLiker;
import com.renratix.models.User;

import java.util.List;

public class LikerActivity extends CommonActivity {
    public final static String EXTRA_TRIP_ID = "tripId";
    private int tripId;

    private ProgressBar progressBar;
    private TextView labelUnavailable;
    private ListView likerListView;
    private List<User> userLikerList;
    private LikerAdapter likerAdapter;
    private boolean isDataLoaded = false;
    private boolean isUnavailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(redirectNotConnected()) {
            return;
        }

        if(redirectDeprecatedAppVersion()) {
            return;
        }

        // A missing extra gives 0, which loadData requests as the trip id.
        this.tripId = this.getIntent().getIntExtra(LikerActivity.EXTRA_TRIP_ID, 0);

        this.prepareActivity();
        this.loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // prepare the layout for new orientation
        this.prepareActivity();
        // load what we need to display the page
        this.refreshPageComponents();
        this.afterConfigurationChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also runs right after onCreate; with neither flag set the progress bar stays until the
        // reply.
        this.refreshPageComponents();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flags are not reset, so the previous list stays shown until the new reply replaces
        // it.
        this.loadData();
    }

    /** GUI **/

    @Override
    public boolean onSupportNavigateUp() {
        // respond to the back button
        this.onBackPressed();
        return true;
    }

    /**
     * This method sets the content view, loads the toolbar and gets the different components for each interaction
     */
    private void prepareActivity() {
        this.setContentView(R.layout.activity_liker);

        // We get the components
        this.labelUnavailable = (TextView)this.findViewById(R.id.liker_label_unavailable);
        this.progressBar = (ProgressBar)this.findViewById(R.id.liker_progress_bar);
        this.likerListView = (ListView)this.findViewById(R.id.liker_list);

        // Toolbar
        this.prepareToolBar(
                R.id.liker_toolbar, true, this.getString(R.string.liker_title),
                null, R.color.grey_dark
        );
    }

    /**
     * This method loads the data from the server (likers)
     */
    private void loadData() {

        TripDataHelper.getLikers(this, this.tripId, new AfterGetLiker() {
            @Override
            public void success(List<User> userList) {
                isDataLoaded = true;
                isUnavailable = false;
                userLikerList = userList;
                // Dropping the adapter makes refreshPageComponents build a new one around the new
                // list.
                likerAdapter = null;
                refreshPageComponents();
            }

            @Override
            public void serverFail() {
                isUnavailable = true;
                refreshPageComponents();
            }

            @Override
            public void internalFail() {
                // Internal failures are handed to Navigation and leave the flags and views
                // unchanged.
                Navigation.handleInternalHome(LikerActivity.this);
            }
        });
    }

    /**
     * This method refreshes the views with the loaded likers
     */
    private void refreshPageComponents() {
        // The unavailable state wins even if data loaded earlier, because serverFail leaves
        // isDataLoaded true.
        if(this.isUnavailable) {
            this.progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.VISIBLE);
            this.likerListView.setVisibility(View.GONE);
        } else if(this.isDataLoaded) {
            this.progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.GONE);
            this.likerListView.setVisibility(View.VISIBLE);

            if (this.userLikerList != null) {
                // The existing adapter is reused, but it is attached again because
                // onConfigurationChanged recreates the list view.
                if(this.likerAdapter == null) {
                    this.likerAdapter = new LikerAdapter(this, this.userLikerList);
                }
                this.likerListView.setAdapter(this.likerAdapter);
            }
        }
    }
}
