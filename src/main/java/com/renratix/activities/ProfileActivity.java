/*
 * Shows one user's profile. The page has a header (avatar, login, details, bio, public URL and
 * progress) and four tabs: trips, liked trips, countries and places. onCreate works out whose
 * profile to show from the intent, binds the views, then fills them twice: first from the local
 * cache (own profile only), then from a network request. Both paths end in refreshPageComponents,
 * which renders the page or an unavailable message. switchTab moves the single header view between
 * four list-header wrappers so it scrolls with whichever list is visible. On the user's own
 * profile, action items open the edit screen and log out; logout also signs out of Facebook or
 * Google depending on the stored login mode.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.photos.views.HeaderGridView;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.ProfileCountryAdapter;
import com.renratix.adapters.ProfilePlaceAdapter;
import com.renratix.adapters.TripGridProfileAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterUserUpdate;
import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.TripLight;
import com.renratix.models.User;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.AvatarView;
import com.renratix.view.MapBackgroundView;
import com.renratix.view.ProfileProgressView;
import com.renratix.view.TabView;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile is the activity that gather information about a user. **/
public class ProfileActivity extends CommonActivity {

    // *********************************************************************************************
    // ************************************* STATIC VALUES *****************************************
    // *********************************************************************************************
    public static final String LOG_TAG = "ProfileActivity";

    /**
     * Intent extra holding the profile's user id. If it is absent or 0, the signed-in user's own
     * profile is shown.
     */
    public static final String EXTRA_USER_ID = "userId";

    /**
     * Item ids used both when adding the action items in onCreateOptionsMenu and when matching
     * them in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_LOGOUT = 2001;
    private static final int MENU_ITEM_EDIT_PROFILE = 2002;

    // *********************************************************************************************
    // ************************************* ACTIVITY VALUES ***************************************
    // *********************************************************************************************
    private boolean hasBackButton;
    /**
     * Id of the user being shown, resolved once in onCreate from the intent extra and the
     * signed-in id.
     */
    private int profileUserId;
    /**
     * Controls the cache read and write, the edit and logout items, the first-access redirect, the
     * progress view, the empty-list texts and which bottom-bar tab is highlighted.
     */
    private boolean isOwnProfile;

    // Model value
    private boolean isDataLoaded = false;
    /**
     * Filled from the cache or the network. Once isDataLoaded is true, refreshPageComponents
     * requires user, tripLightList and tripLightLikeList to be non-null.
     */
    private User user;
    /**
     * The network callback clears and refills these lists instead of replacing them, so adapters
     * that switchTab built around an earlier instance keep seeing the current contents.
     */
    private List<TripLight> tripLightList;
    private List<TripLight> tripLightLikeList; // Like Trip
    private List<Country> countryList;
    private List<Place> placeList;
    /**
     * Liked-trip count reported by the server or cache. It drives the liked tab label, the column
     * count and the empty check, and it is not updated when loadMore appends more liked trips.
     */
    private Integer nTripLike;

    /**
     * Set only by a failed network load. refreshPageComponents checks it only when isDataLoaded is
     * false, so a failure after cached data was shown leaves the cached page on screen.
     */
    private boolean isUnavailable = false;
    /**
     * Status passed to the failure callback; 404 selects its own message.
     */
    private int unavailableStatus = 0;

    /**
     * Tab currently shown: "trip", "trip-like", "country" or "place", as matched in switchTab. It
     * survives prepareActivity, so a configuration change reopens the same tab.
     */
    private String lastSelectedTab = "trip";


    // *********************************************************************************************
    // ************************************* VIEW COMPONENTS ***************************************
    // *********************************************************************************************

    // Container
    private RelativeLayout headerContent, gridHeaderWrapper, gridLikeHeaderWrapper;
    /**
     * One wrapper per list or grid. Each is added once as that list's header view, and
     * headerContent is moved into the wrapper of the visible list, because a view can have only
     * one parent.
     */
    private RelativeLayout countryListHeaderWrapper, placeListHeaderWrapper;

    // Icons
    private ProfileProgressView profileProgress;

    // Text
    private TextView url;
    private TextView login;

    // Text
    private TextView details;
    private TextView bio;
    private TextView labelUnavailable;

    // Avatar
    private AvatarView avatar;

    // background
    private MapBackgroundView emptyListMessageBox;

    // trip Grid
    private int lastRequestedOffset = -1;
    /**
     * Guards loadMore against overlapping requests. lastRequestedOffset holds the adapter count
     * used by the last successful page load; its starting value of -1 lets the first request pass.
     */
    private boolean loading = false;
    /**
     * Grid of the user's trips.
     */
    private HeaderGridView gridView;
    /**
     * Grid of liked trips, paged by loadMore.
     */
    private HeaderGridView gridLikeView;

    /**
     * Shown until the first data is rendered and while loadMore fetches a page.
     */
    private ProgressBar progressBar;

    // List
    private ListView countryListView;
    private ListView placeListView;

    /**
     * Adapters are created on the first visit to their tab and then kept, including across
     * prepareActivity. They are reattached to the newly inflated views on each switchTab.
     */
    private ProfilePlaceAdapter placeListAdapter;
    private ProfileCountryAdapter countryListAdapter;

    private TripGridProfileAdapter tripGridProfileAdapter;
    private TripGridProfileAdapter tripLikeGridProfileAdapter;

    private TabView tabTrip;
    private TabView tabTripLike;
    private TabView tabCountry;
    private TabView tabTown;

    // Google
    private GoogleApiClient mGoogleApiClient;

    /**
     * Exits early if a redirect was issued. Otherwise resolves the profile id, builds the Google
     * client used by logout, inflates the views, renders cached data, then asks the network for
     * fresh data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each redirect helper returns true when it has already sent the user elsewhere. Returning
        // here skips the view setup and the network request.
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;

        // A missing extra yields 0, which the branches below treat as the user's own profile.
        int intentValue = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        Log.i(LOG_TAG, "Received user id: " + intentValue);

        // Example with signed-in id 42: extra 0 gives own profile with no back button; extra 42
        // gives own profile with a back button; extra 7 shows user 7 with a back button.
        int ownId = UserHelper.getId(this);
        if (intentValue == 0) { // No id given: own profile
            profileUserId = ownId;
            isOwnProfile = true;
            hasBackButton = false;
        } else if (intentValue == ownId) { // Own id (is specified in parameters)
            profileUserId = ownId;
            isOwnProfile = true;
            hasBackButton = true;
        } else { // Foreign user
            profileUserId = intentValue;
            isOwnProfile = false;
            hasBackButton = true;
        }

        // Configure sign-in to request the user's ID and basic profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

        // enableAutoManage ties the client's connection to this activity's lifecycle. The client
        // is used only to sign out in logout, so connection failures are just logged.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d(LOG_TAG, "Can't connect to the google api");
                        Log.d(LOG_TAG, connectionResult.toString());
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Order matters: views must exist before loadDataFromCache, because it may call
        // refreshPageComponents, which writes into them. The network load comes last and renders
        // again when it returns.
        Log.d(LOG_TAG, "Loaded user id: " + profileUserId);

        // Runs the three setup steps in the order described above.
        prepareActivity();
        loadDataFromCache();
        loadDataFromNetwork();
    }

    /**
     * Inflates the layout again for the new configuration and re-renders from the data already in
     * memory. No new request is made.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload the activity
        prepareActivity();

        // Set the data
        refreshPageComponents();

        afterConfigurationChanged();
    }

    /**
     * Re-renders from in-memory data each time the activity becomes visible, for example on
     * returning from the edit screen. Also records the profile tab as the last one selected.
     */
    @Override protected void onStart() {
        super.onStart();
        refreshPageComponents();
        Navigation.registerLastTabSelected(Navigation.TAB_PROFILE, this);
    }

    /**
     * Action items are added only for the user's own profile. Returning true keeps the menu even
     * when it is empty.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (isOwnProfile) {
            // Edit profile action
            ActionBarItemView avEdit = new ActionBarItemView(this);
            // Each item uses a custom action view. That view receives its own clicks, so its
            // listener calls the same method as the matching case in onOptionsItemSelected.
            avEdit.setText(getString(R.string.common_material_ico_gear));
            avEdit.setTextMode(false);
            avEdit.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
            avEdit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    goToProfileEdition(false);
                }
            });
            MenuItem miEdit = menu.add(0, MENU_ITEM_EDIT_PROFILE, 0, getString(R.string.profile_toolbar_button_edit_profile));
            miEdit.setActionView(avEdit);
            miEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Logout action
            ActionBarItemView avLogout = new ActionBarItemView(this);
            avLogout.setText(getString(R.string.common_material_ico_logout));
            avLogout.setTextMode(false);
            avLogout.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
            avLogout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    logout();
                }
            });
            MenuItem miLogout = menu.add(0, MENU_ITEM_LOGOUT, 0, getString(R.string.profile_toolbar_button_logout));
            miLogout.setActionView(avLogout);
            miLogout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The two ids are handled only on the user's own profile. Any other item, or any item on a
     * foreign profile, goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (isOwnProfile) {
            switch (item.getItemId()) {
                case MENU_ITEM_LOGOUT:
                    logout();
                    return true;
                case MENU_ITEM_EDIT_PROFILE:
                    goToProfileEdition(false);
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * setContentView replaces the whole view tree, so every view field is looked up again here.
     * The header and wrappers are inflated with no parent because switchTab attaches them later.
     */
    private void prepareActivity() {
        setContentView(R.layout.activity_profile);
        if (isOwnProfile) {
            // Highlights the profile tab for the user's own profile and the explore tab for anyone
            // else.
            setBottomBar(R.id.tab_profile);
        } else {
            setBottomBar(R.id.tab_explore);
        }

        labelUnavailable = (TextView) findViewById(R.id.profile_label_unavailable);
        progressBar = (ProgressBar) findViewById(R.id.profile_progress_bar);

        // Lists:
        gridView = (HeaderGridView) findViewById(R.id.profile_trip_grid);
        gridLikeView = (HeaderGridView) findViewById(R.id.profile_trip_like_grid);

        countryListView = (ListView) findViewById(R.id.profile_country_list);
        placeListView = (ListView) findViewById(R.id.profile_place_list);

        // Four separate wrapper instances from the same layout, one per list, since a header view
        // can sit in only one list.
        gridHeaderWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_profil_header_container, null, false);
        gridLikeHeaderWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_profil_header_container, null, false);

        countryListHeaderWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_profil_header_container, null, false);
        placeListHeaderWrapper = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_profil_header_container, null, false);

        // Holds every profile field and the four tabs. All lookups below search inside it, because
        // it is not part of the content view until switchTab attaches it.
        headerContent = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_profil_header, null, false);

        // Components:
        profileProgress = (ProfileProgressView) headerContent.findViewById(R.id.profile_profile_progress);

        url = (TextView) headerContent.findViewById(R.id.profile_url);
        avatar = (AvatarView) headerContent.findViewById(R.id.profile_avatar);
        login = (TextView) headerContent.findViewById(R.id.profile_login);
        details = (TextView) headerContent.findViewById(R.id.profile_details);
        bio = (TextView) headerContent.findViewById(R.id.profile_bio);

        // Tabs
        tabTrip = (TabView) headerContent.findViewById(R.id.profile_tab_trip);
        tabTripLike = (TabView) headerContent.findViewById(R.id.profile_tab_trip_like);
        tabCountry = (TabView) headerContent.findViewById(R.id.profile_tab_country);
        tabTown = (TabView) headerContent.findViewById(R.id.profile_tab_place);

        // Misc:
        emptyListMessageBox = (MapBackgroundView) headerContent.findViewById(R.id.profile_empty_list_message_box);

        // Tool bar:
        prepareToolBar(R.id.profile_toolbar, hasBackButton, null, null, R.color.grey_dark);
    }

    /**
     * Only for the user's own profile, since only that profile is ever cached. isDataLoaded is
     * set, and the page rendered, only when user and all four lists were read back non-null.
     */
    private void loadDataFromCache() {
        if (isOwnProfile && UserHelper.hasProfileCache(this)) {
            try {
                // User info
                user = UserHelper.getProfileCacheUser(this);
                tripLightList = UserHelper.getProfileCacheTripLightList(this);
                tripLightLikeList = UserHelper.getProfileCacheLikeTripLightList(this);
                countryList = UserHelper.getProfileCacheCountryList(this);
                placeList = UserHelper.getProfileCachePlaceList(this);
                nTripLike = UserHelper.getProfileCacheNbLikeTrip(this);

                // If we reach this point, that means the data has been sucessfully loaded
                if (user != null && tripLightList != null && tripLightLikeList != null
                        && countryList != null && placeList != null) {
                    // Load the page
                    isDataLoaded = true;
                    // Renders the cached page straight away, before the network reply arrives.
                    refreshPageComponents();
                }
            } catch (InvalidClassException e) {
                // InvalidClassException is a subclass of IOException, so it must be caught before
                // the multi-catch. Both branches clear every field so a partly read cache is never
                // rendered, then delete the cache; only the second branch reports the error.
                user = null;
                tripLightList = null;
                tripLightLikeList = null;
                countryList = null;
                placeList = null;
                nTripLike = 0;
                UserHelper.deleteProfileCache(this);
            } catch (ClassCastException | IOException | ClassNotFoundException e) {
                user = null;
                tripLightList = null;
                tripLightLikeList = null;
                countryList = null;
                placeList = null;
                nTripLike = 0;
                // The cache is deleted after the report, so the next start does not meet the same
                // failure.
                ErrorHelper.notice("Cache was invalid and has been dropped.");
                ErrorHelper.notice(e);
                UserHelper.deleteProfileCache(this);
            }
        }
    }

    /**
     * Requests the profile and, on success, replaces the in-memory data, caches it if it is the
     * user's own profile, and re-renders. On failure it records the status for the unavailable
     * message.
     */
    private void loadDataFromNetwork() {
        AfterUserUpdate afterUserUpdate = new AfterUserUpdate() {
            @Override public void succeeded(User parsedUser, ArrayList<TripLight> tripList, ArrayList<TripLight> tripLikeList,
                                            Integer nTripLiked, ArrayList<Country> countries, ArrayList<Place> places,
                                            String email) {
                // user and nTripLike are replaced outright, while the lists below are refilled in
                // place.
                user = parsedUser;
                nTripLike = nTripLiked;

                // Creates the list only if neither the cache nor an earlier reply made one. A null
                // incoming list ends up as an empty list, which keeps the non-null rule
                // refreshPageComponents relies on.
                if (tripLightList == null) {
                    tripLightList = new ArrayList<>();
                }
                tripLightList.clear();
                if (tripList != null) {
                    for (TripLight tripLight : tripList) {
                        tripLightList.add(tripLight);
                    }
                }

                if (tripLightLikeList == null) {
                    tripLightLikeList = new ArrayList<>();
                }
                tripLightLikeList.clear();
                if (tripLikeList != null) {
                    for (TripLight tripLight : tripLikeList) {
                        tripLightLikeList.add(tripLight);
                    }
                }

                if (countryList == null) {
                    countryList = new ArrayList<>();
                }
                countryList.clear();
                if (countries != null) {
                    for (Country country : countries) {
                        countryList.add(country);
                    }
                }

                if (placeList == null) {
                    placeList = new ArrayList<>();
                }
                placeList.clear();
                if (places != null) {
                    for (Place place : places) {
                        placeList.add(place);
                    }
                }
                // Set only after all four lists are non-null.
                isDataLoaded = true;

                if (isOwnProfile) {
                    // The cache stores the callback's own arguments, not the refilled copies. It
                    // is written only for the user's own profile, which is the only case
                    // loadDataFromCache reads.
                    UserHelper.saveProfileCache(ProfileActivity.this, parsedUser, tripList, tripLikeList, nTripLiked, countries, places);
                }
                refreshPageComponents();
            }

            // The unavailable message appears only if no data has been loaded; see isUnavailable.
            @Override public void failed(int status) {
                isUnavailable = true;
                unavailableStatus = status;
                refreshPageComponents();
            }
        };

        // Refresh datas
        UserDataHelper.retrieveUser(this, profileUserId, isOwnProfile, true, true, afterUserUpdate);
    }

    /**
     * Has three outcomes. With data loaded it renders the page; after a failure with no data it
     * shows the unavailable label; otherwise it does nothing, so the progress bar stays visible.
     */
    private void refreshPageComponents() {
        if (isDataLoaded) {
            // A loaded state missing a required model is treated as an error: it logs a warning
            // and navigates home rather than render a partial page.
            if (user == null) {
                ErrorHelper.warning("User should never be null at this point.");
                Navigation.handleInternalHome(this);
                return;
            } else if (tripLightList == null) {
                ErrorHelper.warning("TripLightList should never be null at this point.");
                Navigation.handleInternalHome(this);
                return;
            } else if (tripLightLikeList == null) {
                ErrorHelper.warning("tripLightLikeList should never be null at this point.");
                Navigation.handleInternalHome(this);
                return;
            }

            // On the first visit to their own profile, a user with no bio and no avatar is sent to
            // the edit screen in tutorial mode and rendering stops. The visit is not marked here
            // in that case. Otherwise the visit is marked so the check is skipped next time.
            if (isOwnProfile) {
                // Redirect to edition if it's the first time his profile is accessed with no bio at none avatar.
                if (UserHelper.isFirstAccessToProfile(this)) {
                    if ((user.bio == null || user.bio.isEmpty()) && !UserHelper.hasAvatar(user)) {
                        goToProfileEdition(true);
                        return;
                    }
                    UserHelper.markAccessToProfile(this);
                }
            }

            showProgressBar(false);

            // Load image
            try {
                // The large avatar variant with huge letter size, used when the user has no image.
                avatar.setLetterSize(R.dimen.avatar_letter_size_huge);
                avatar.prepareWithUser(user, "large");
            } catch (JSONException e) {
                ErrorHelper.warning(e);
            }
            login.setText(user.login);

            // Building details string
            String detailsString = UserHelper.prepareDetailsString(this, user);
            // Hides the details line when there is nothing to show, so no blank gap is left.
            if (detailsString.isEmpty()) {
                details.setVisibility(View.GONE);
            } else {
                details.setVisibility(View.VISIBLE);
                details.setText(detailsString);
            }

            // If ne has bio display it
            if (user.bio != null && !user.bio.isEmpty()) {
                bio.setVisibility(View.VISIBLE);
                bio.setText(user.bio);
            } else {
                bio.setVisibility(View.GONE);
                // Clears the text as well, so a bio from an earlier render is not kept.
                bio.setText("");
            }

            // after refresh the content display it
            switchTab(lastSelectedTab, true);

            // switchTab was just forced on the current tab so its header, adapter and empty
            // message reflect the new data. The trip count is the loaded list size, unlike the
            // liked count, which comes from the server.
            int nTrip = tripLightList.size();

            // Trip informations
            if (isOwnProfile) {
                // The progress view is filled only for the user's own profile.
                profileProgress.setUserData(user, nTrip);
            }

            final String profileUrl = AsyncRestClient.buildUrl("/" + user.login);
            url.setText(profileUrl.replace("http://", "").replace("https://", ""));
            url.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Navigation.goToExternalLink(profileUrl, ProfileActivity.this);
                }
            });

            // Tabs
            tabTrip.setContent(String.valueOf(nTrip), getResources().getQuantityString(R.plurals.profile_tag_label_trip, nTrip));
            // Each quantity string picks its singular or plural form from the same count it
            // displays. Country and place counts come from the user's fields, not from the list
            // sizes.
            tabTripLike.setContent(String.valueOf(nTripLike), getResources().getQuantityString(R.plurals.profile_tag_label_trip_like, nTripLike));
            tabCountry.setContent(String.valueOf(user.nCountry), getResources().getQuantityString(R.plurals.profile_tag_label_country, user.nCountry));
            tabTown.setContent(String.valueOf(user.nPlace), getResources().getQuantityString(R.plurals.profile_tag_label_place, user.nPlace));

            // Taps pass force false, so tapping the tab already shown does nothing.
            tabTrip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    switchTab("trip", false);
                }
            });
            tabTripLike.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    switchTab("trip-like", false);
                }
            });
            tabCountry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    switchTab("country", false);
                }
            });
            tabTown.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    switchTab("place", false);
                }
            });
        } else if (isUnavailable) {
            // Hides the progress bar and shows the label. A 404 gets its own message whether or
            // not the profile is the user's own.
            showProgressBar(false);
            labelUnavailable.setVisibility(View.VISIBLE);

            if (unavailableStatus == 404) {
                labelUnavailable.setText(getString(R.string.message_error_404));
            } else if (isOwnProfile) {
                labelUnavailable.setText(getString(R.string.profile_label_unavailable_own));
            } else {
                labelUnavailable.setText(getString(R.string.profile_label_unavailable_other));
            }
        }
    }

    /**
     * Resets the screen, then shows the chosen tab. It deactivates every tab, detaches the header
     * from all four wrappers (removing a view that is not a child does nothing), and hides every
     * list and the empty box. An unknown name matches no case, leaves everything hidden, and is
     * still stored as lastSelectedTab.
     */
    private void switchTab(String tabName, boolean force) {
        if (!force && tabName.equals(lastSelectedTab)) return;

        tabTrip.setActive(false);
        tabTripLike.setActive(false);
        tabCountry.setActive(false);
        tabTown.setActive(false);

        // Measured before the current list is hidden, since getSlideOffset reads whichever list is
        // visible. The new list is then scrolled so its header sits at the same height and does
        // not jump.
        int slideOffset = getSlideOffset();

        // Remove current content
        gridHeaderWrapper.removeView(headerContent);
        gridLikeHeaderWrapper.removeView(headerContent);
        countryListHeaderWrapper.removeView(headerContent);
        placeListHeaderWrapper.removeView(headerContent);

        // Remove display
        gridView.setVisibility(View.GONE);
        gridLikeView.setVisibility(View.GONE);
        countryListView.setVisibility(View.GONE);
        placeListView.setVisibility(View.GONE);

        emptyListMessageBox.setVisibility(View.GONE);
        // Clears any button; only the own profile's empty trip tab sets one again.
        emptyListMessageBox.setButton(null);

        switch (tabName) {
            case "trip-like":
                tabTripLike.setActive(true);
                // The wrapper becomes the grid's header only on the first visit; later visits only
                // put headerContent back into it.
                if (gridLikeView.getHeaderViewCount() == 0) {
                    gridLikeView.addHeaderView(gridLikeHeaderWrapper);
                }
                gridLikeHeaderWrapper.addView(headerContent);
                gridLikeView.setVisibility(View.VISIBLE);
                // Built around tripLightLikeList, with flag values that differ from those of the
                // trip grid.
                if (tripLikeGridProfileAdapter == null) {
                    tripLikeGridProfileAdapter = new TripGridProfileAdapter(this, tripLightLikeList, false, true);
                }

                // Columns and the empty check use the server's liked count, not the list size.
                gridLikeView.setNumColumns(getMagicColumnNumber(nTripLike));
                gridLikeView.setAdapter(tripLikeGridProfileAdapter);
                if (nTripLike == 0) {
                    if (isOwnProfile) {
                        emptyListMessageBox.setMessage(getString(R.string.profile_label_no_like));
                    } else {
                        // Lang.t substitutes the "userName" placeholder with the profile's login.
                        emptyListMessageBox.setMessage(
                                Lang.t(getString(R.string.profile_label_no_like_public), "userName", user.login)
                        );
                    }
                    emptyListMessageBox.setVisibility(View.VISIBLE);
                }
                gridLikeView.smoothScrollToPositionFromTop(0, slideOffset, 0);
                break;
            case "country":
                tabCountry.setActive(true);
                countryListView.setVisibility(View.VISIBLE);
                countryListHeaderWrapper.addView(headerContent);
                // Same steps as the grid tabs in a different order; a ListView header is likewise
                // added only once.
                if (countryListView.getHeaderViewsCount() == 0) {
                    countryListView.addHeaderView(countryListHeaderWrapper);
                }
                if (countryListAdapter == null) {
                    countryListAdapter = new ProfileCountryAdapter(this, countryList);
                }
                countryListView.setAdapter(countryListAdapter);
                if (countryList.size() == 0) {
                    if (isOwnProfile) {
                        emptyListMessageBox.setMessage(getString(R.string.profile_label_no_country));
                    } else {
                        emptyListMessageBox.setMessage(
                                Lang.t(getString(R.string.profile_label_no_country_public), "userName", user.login)
                        );
                    }
                    emptyListMessageBox.setVisibility(View.VISIBLE);
                    // Removes the list's divider lines when it has no rows.
                    countryListView.setDivider(null);
                }
                countryListView.setSelectionFromTop(0, slideOffset);
                break;
            case "place":
                tabTown.setActive(true);
                placeListView.setVisibility(View.VISIBLE);
                placeListHeaderWrapper.addView(headerContent);
                if (placeListView.getHeaderViewsCount() == 0) {
                    placeListView.addHeaderView(placeListHeaderWrapper);
                }
                if (placeListAdapter == null) {
                    placeListAdapter = new ProfilePlaceAdapter(this, placeList);
                }
                placeListView.setAdapter(placeListAdapter);
                if (placeList.size() == 0) {
                    if (isOwnProfile) {
                        emptyListMessageBox.setMessage(getString(R.string.profile_label_no_place));
                    } else {
                        emptyListMessageBox.setMessage(
                                Lang.t(getString(R.string.profile_label_no_place_public), "userName", user.login)
                        );
                    }
                    placeListView.setDivider(null);
                    emptyListMessageBox.setVisibility(View.VISIBLE);
                }
                placeListView.setSelectionFromTop(0, slideOffset);
                break;
            case "trip":
                tabTrip.setActive(true);
                if (gridView.getHeaderViewCount() == 0) {
                    gridView.addHeaderView(gridHeaderWrapper);
                }
                gridHeaderWrapper.addView(headerContent);
                gridView.setVisibility(View.VISIBLE);
                if (tripGridProfileAdapter == null) {
                    // The trip grid receives isOwnProfile as one of its flags.
                    tripGridProfileAdapter = new TripGridProfileAdapter(this, tripLightList, isOwnProfile, false);
                }

                // Specific options
                gridView.setNumColumns(getMagicColumnNumber(tripLightList.size()));
                gridView.setAdapter(tripGridProfileAdapter);
                if (tripLightList.size() == 0) {
                    if (isOwnProfile) {
                        emptyListMessageBox.setMessage(getString(R.string.profile_label_basic_explanation));
                        // Only the own profile with no trips offers a button, which starts trip
                        // creation.
                        emptyListMessageBox.setButton(new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                goNewTrip();
                            }
                        });
                    } else {
                        emptyListMessageBox.setMessage(
                                Lang.t(getString(R.string.profile_label_no_trip_public), "userName", user.login)
                        );
                    }
                    emptyListMessageBox.setVisibility(View.VISIBLE);
                }
                gridView.smoothScrollToPositionFromTop(0, slideOffset, 0);
                break;
            default:
                break;
        }
        // Stored even on forced calls, so later taps on this tab are ignored.
        lastSelectedTab = tabName;
    }

    /**
     * Returns the top of the first laid-out child of the first visible list, checked in the order
     * trips, likes, countries, places. It returns 0 if none is visible or laid out. Example:
     * header scrolled up by 120 px gives -120.
     */
    private int getSlideOffset() {
        // Keep active view slide offset
        if (gridView != null && gridView.getVisibility() == View.VISIBLE && gridView.getChildAt(0) != null) {
            return gridView.getChildAt(0).getTop();
        } else if (gridLikeView != null && gridLikeView.getVisibility() == View.VISIBLE && gridLikeView.getChildAt(0) != null) {
            return gridLikeView.getChildAt(0).getTop();
        } else if (countryListView != null && countryListView.getVisibility() == View.VISIBLE && countryListView.getChildAt(0) != null) {
            return countryListView.getChildAt(0).getTop();
        } else if (placeListView != null && placeListView.getVisibility() == View.VISIBLE && placeListView.getChildAt(0) != null) {
            return placeListView.getChildAt(0).getTop();
        }
        return 0;
    }

    /**
     * Appends the next page of liked trips, using the adapter's current count as the server
     * offset. Example: after a page loads at offset 20, lastRequestedOffset is 20. A later call
     * with count 40 proceeds, but if that page came back empty the count stays 20 and 20 < 20
     * stops further requests. A failure leaves lastRequestedOffset unchanged, so the same offset
     * can be retried.
     */
    public void loadMore() {
        if (loading) {
            Log.d(LOG_TAG, "Already loading.");
            return;
        }
        final int actualCount = tripLikeGridProfileAdapter.getCount();

        if (lastRequestedOffset < actualCount) {
            loading = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            // The offset is the number of liked trips already held, and the user id selects whose
            // likes are paged.
            params.put("offset", actualCount);
            params.put("user", user.id);

            final String usedUrl = "identity/m/:like";

            // Every outcome hides the progress bar and clears loading; otherwise later calls would
            // be blocked by the guard above.
            AsyncRestClient.getInstance().get(this, usedUrl, params, true, new CommonResponseHandler(true) {
                @Override protected void handleSuccessCall(JSONObject response) throws JSONException {
                    JSONArray jsonTripLike = response.getJSONArray("cTripLike");
                    // Parsed trips are appended to the list the adapter already holds, then the
                    // adapter is notified so the grid redraws.
                    ArrayList<TripLight> trips = TripDataHelper.parseTripLight(jsonTripLike, null, null, usedUrl);
                    for (TripLight trip : trips) {
                        tripLightLikeList.add(trip);
                    }

                    tripLikeGridProfileAdapter.notifyDataSetChanged();

                    // Recorded only after a successful response.
                    lastRequestedOffset = actualCount;

                    // Hide progress loader
                    showProgressBar(false);
                    loading = false;
                }

                @Override protected void handleFunctionalError(ServerErrorMessage[] serverErrorMessageList) {
                    super.handleFunctionalError(serverErrorMessageList);
                    showProgressBar(false);
                    loading = false;
                }

                @Override protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    showProgressBar(false);
                    loading = false;
                }

                @Override protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    showProgressBar(false);
                    loading = false;
                }
            });
        }
    }

    /**
     * Progress bar is removed from layout (GONE), not just made invisible, when hidden.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the grid's column count from orientation, device type and number of trips. Landscape
     * tablet: 0 to 3 trips give 3, exactly 4 gives 4, more give 5. Landscape phone: 3. Portrait
     * tablet: exactly 1 gives 2, anything else (including 0) gives 3. Portrait phone: 2.
     */
    private int getMagicColumnNumber(int nTripToDisplay) {
        if (Device.isLandscape(this)) {
            if (Device.isTablet(this)) {
                if (nTripToDisplay < 4) {
                    return 3;
                }
                if (nTripToDisplay == 4) {
                    return 4;
                }
                return 5;
            } else {
                return 3;
            }
        } else {
            if (Device.isTablet(this)) {
                if (nTripToDisplay == 1) {
                    return 2;
                } else {
                    return 3;
                }
            } else {
                return 2;
            }
        }
    }

    /**
     * The tutorial extra is true only when refreshPageComponents redirects a first-time user with
     * no bio and no avatar.
     */
    public void goToProfileEdition(boolean isTutoMode) {
        Intent intent = new Intent(this, ProfileEditionActivity.class);
        intent.putExtra("tutorial", isTutoMode);
        Navigation.goTo(intent, this);
    }

    /**
     * Posts the logout request without waiting for it; every server outcome is ignored, and
     * cookies are destroyed in onFinish once the request ends, whatever the result. The provider
     * sign-out and local logout below run straight away.
     */
    public void logout() {
        RequestParams requestParams = new RequestParams();
        final AsyncRestClient client = AsyncRestClient.getInstance();
        client.post(this, "user/log:out", requestParams, true, new CommonResponseHandler(false) {
            @Override protected void handleSuccessCall(JSONObject response) {
                // Do absolutely nothing, this is the normal behaviour.
            }

            @Override protected void handleTechnicalError(int statusCode) {
                // Do nothing again
            }

            @Override protected void handleFunctionalError(ServerErrorMessage[] serverErrorMessageList) {
                // Do nothing again
            }

            @Override protected void handleWenutsServerConnectionError(int statusCode) {
                // Absolutely nothing
            }

            @Override public void onFinish() {
                // Clear all cookies once the logout call is done
                client.destroyCookies();
            }
        });

        // Login mode 4 leads to a Facebook logout; the SDK is initialised first so LoginManager
        // can be used. Mode 2 signs out through the Google client built in onCreate, whose result
        // is only logged. Any other mode skips the provider step.
        switch (UserHelper.getLoginMode(this)) {
            case 4:
                // Facebook log out management
                FacebookSdk.sdkInitialize(getApplicationContext());
                LoginManager.getInstance().logOut();
                Log.d(LOG_TAG, "Facebook sdk logout() called");
                break;
            case 2:
                // Google log out management
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.d(LOG_TAG, "LOGOUT call for user status is : " + status.toString());
                        }
                    });
                break;
        }

        // Runs after the provider sign-out calls are started, not after they finish.
        UserHelper.logout(true);
    }

    /**
     * Re-shows the current tab with force, which re-attaches the header and reapplies the adapter,
     * column count and empty message.
     */
    public void hackForceRefresh() {
        switchTab(lastSelectedTab, true);
    }
}
