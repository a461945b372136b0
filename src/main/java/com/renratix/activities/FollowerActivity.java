package com.renratix.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.FollowerAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.Permission;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterGetFollower;
import com.renratix.models.MailFollower;
import com.renratix.models.Trip;
import com.renratix.models.UserFollower;
import com.renratix.view.FollowerListFooterView;
import com.renratix.view.FollowerListHeaderView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display the follower list. And allow to block some of them.
 * Also display the CTA to invite some subscribers.
 *
 */
public class FollowerActivity extends CommonActivity {

    /**
     * Intent extra key for the trip. When the extra is absent, tripId falls back to 0.
     */
    public final static String EXTRA_TRIP_ID = "tripId";

//    **********************************************************************************************
//    PRIVATE FIELD
//    **********************************************************************************************

    private FollowerAdapter followerAdapter;

    private ProgressBar progressBar;
    private TextView labelUnavailable;
    private ListView followerListView;

    private FollowerListHeaderView followerListHeaderView;
    private FollowerListFooterView followerListFooterView;

    private int tripId;
    private boolean isDataLoaded = false;
    private boolean isUnavailable = false;

    private List<UserFollower> userFollowerList;
    private List<MailFollower> mailFollowerList;
    private int nbInvitation;

//    **********************************************************************************************
//    ACTIVITY LIFECYCLE
//    **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These redirects return before prepareActivity, so the view fields stay null and nothing
        // may call refreshPageComponents afterwards.
        if (redirectNotConnected()) { return; }
        if (redirectDeprecatedAppVersion()) { return; }

        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);

        // Views must be bound before any refreshPageComponents call, because that method
        // dereferences them without null checks.
        prepareActivity();
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView replaces every view, so the fields are rebound. The new ListView has no
        // header or footer, and refreshPageComponents adds them again. The adapter survives
        // because it is a field of the activity.
        prepareActivity();
        refreshPageComponents();
        afterConfigurationChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before the first response, both flags are false, so this leaves the layout's default
        // visibility untouched.
        refreshPageComponents();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the followers when coming back to this screen.
        loadData();
    }

    //  **********************************************************************************************
//  ACTIVITY MANAGEMENT
//  **********************************************************************************************

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

//    **********************************************************************************************
//    INITIALIZATION
//    **********************************************************************************************

    private void prepareActivity() {
        setContentView(R.layout.activity_follower);

        labelUnavailable = (TextView) findViewById(R.id.follower_label_unavailable);
        progressBar = (ProgressBar) findViewById(R.id.follower_progress_bar);
        followerListView = (ListView) findViewById(R.id.follower_list);

        prepareToolBar(R.id.follower_toolbar, true,
                getString(R.string.follower_title),
                null, R.color.grey_dark);
    }

    private void loadData() {
        TripDataHelper.getFollowers(this, tripId, true, new AfterGetFollower() {
            @Override
            public void success(List<UserFollower> userFollowers, List<MailFollower> mailFollowers, int nbInvitation) {
                // The lists and the count are stored before the refresh, because
                // refreshPageComponents reads them from the fields.
                isDataLoaded = true;
                isUnavailable = false;
                followerAdapter = null;
                userFollowerList = userFollowers;
                mailFollowerList = mailFollowers;
                FollowerActivity.this.nbInvitation = nbInvitation;
                refreshPageComponents();
            }

            @Override
            public void serverFail() {
                // Show the "server unreachable" screen
                isUnavailable = true;
                refreshPageComponents();
            }

            @Override
            public void internalFail() {
                // No refresh is done here; the screen is replaced by a navigation away.
                Navigation.handleInternalHome(FollowerActivity.this);
            }
        });
    }

    /**
     * The unavailable state takes priority over loaded data. While neither flag is set, nothing
     * changes.
     */
    private void refreshPageComponents() {
        // Refresh interface components.
        if (isUnavailable) {
            progressBar.setVisibility(View.GONE);
            this.labelUnavailable.setVisibility(View.VISIBLE);
            followerListView.setVisibility(View.GONE);
        } else {
            if (isDataLoaded) {
                progressBar.setVisibility(View.GONE);
                this.labelUnavailable.setVisibility(View.GONE);
                followerListView.setVisibility(View.VISIBLE);

                // If either list is null, the list view is made visible but gets no adapter, so it
                // shows empty.
                if (mailFollowerList != null && userFollowerList != null) {
                    // The adapter is created once for each loaded set of lists.
                    if (followerAdapter == null) {
                        followerAdapter = new FollowerAdapter(this, userFollowerList, mailFollowerList);
                    }
                    // We are going to add the header only one time otherwise the list is
                    // messed up when the configuration changes.
                    if (followerListView.getHeaderViewsCount() == 0) {
                        this.followerListHeaderView = new FollowerListHeaderView(this);
                        followerListView.addHeaderView(followerListHeaderView);
                    }
                    if (followerListHeaderView != null) {
                        // The header count comes from the adapter, so it covers both user and mail
                        // followers as the adapter counts them.
                        followerListHeaderView.setData(tripId, followerAdapter.getCount());
                    }
                    if (followerListView.getFooterViewsCount() == 0) {
                        this.followerListFooterView = new FollowerListFooterView(this);
                        followerListView.addFooterView(followerListFooterView);
                    }
                    if (followerListFooterView != null) {
                        followerListFooterView.setData(nbInvitation);
                    }
                    // Header and footer are added before setAdapter, which older ListView
                    // implementations require.
                    followerListView.setAdapter(followerAdapter);
                }
            }
        }
    }

//    **********************************************************************************************
//    ACTIONS
//    **********************************************************************************************

    public void deleteAndBlock(final int id, final String type) {
        // Called when the user wants to delete a follower or a user
        // (that is to say to add it to the black list).
        Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
        // Blocking is allowed only when the cached trip exists and its author is the connected
        // user.
        if (trip != null && trip.authorId == UserHelper.getId(this)) {
            RequestParams params = new RequestParams();
            params.put("type", type);
            params.put("id", id);

            // The endpoint is built from the trip's own realUrl. The "{realUrl}" placeholder is
            // replaced literally.
            AsyncRestClient.getInstance().post(
                    this,
                    "{realUrl}/subscribers:doBlock".replace("{realUrl}", trip.realUrl),
                    params, true, new CommonResponseHandler(true) {
                        @Override protected void handleSuccessCall(JSONObject response) throws JSONException {
                            // The follower has been banned from this trip. UI is not refreshed
                            // from the server but directly and locally.
                            Misc.shortPopup(FollowerActivity.this, R.string.follower_message_removed);
                            // The row is removed locally rather than reloaded, with the same id
                            // and type that were sent to the server.
                            followerAdapter.removeUserOrFollower(id, type);
                            // Keeps the cached subscription count in step with the removal by
                            // decrementing it by one.
                            CacheDatabaseHelper.getInstance().incTripCount(tripId, "nSubscription", -1, false);
                        }
                    });
        } else {
            // The trip is unknown or is not owned by the connected user.
            ErrorHelper.warning("Trip is unknown or doesn't belong to the authentified user.");
            Navigation.handleInternalExploration(this, true);
        }
    }

    /**
     * <p>
     * The user clicks on the invite by contact button.
     * </p>
     */
    public void checkAndInviteContact() {
        // Returns true only when the permission is already held. Otherwise the answer arrives in
        // onRequestPermissionsResult under request code 2.
        if (Permission.checkAndAskContactPermissions(this)) {
            // Permission is already given, just go at the next step
            goInviteContacts();
        }
    }

    /**
     * <p>
     * Once permission check is ok for contact the user can go to the contact list.
     * </p>
     */
    private void goInviteContacts() {
        Intent intent = new Intent(this, ContactListActivity.class);
        // This key is the literal "tripId", the same string as EXTRA_TRIP_ID.
        intent.putExtra("tripId", tripId);
        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
    }

//    **********************************************************************************************
//    PERMISSION CALLBACK
//    **********************************************************************************************

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 2 is the contact permission. Only the first grant result is checked.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted we are going to go through the contact list.
                    goInviteContacts();
                }
                // A denied or cancelled request does nothing, so the user stays on the follower
                // list.
                break;
            }
            default: {
                // For other permission the call is send to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
}
