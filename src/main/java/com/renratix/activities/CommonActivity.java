/*
 * Abstract base for the app's screens, giving each subclass shared lifecycle tracking, navigation,
 * bottom bar, toolbar and embedded-video handling. onCreate registers the event token, and onStart
 * logs the screen and its intent extras, refreshes the event badge and may redirect after a
 * lock-screen click. Registered video views receive pause, resume and the first chance at the back
 * press. Navigation helpers build intents with extras and either push a screen (Navigation.goTo)
 * or replace the stack (Navigation.resetTo), and the bottom bar's tab listeners route to those
 * same helpers. setBottomBar and prepareToolBar look their views up by id, so they need the
 * content view to be set first.
 */
package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dailymotion.websdk.DMWebVideoView;
import com.renratix.R;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.Font;
import com.renratix.helpers.HistoryHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.UserHelper;
import com.renratix.models.Message;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Stack;

import me.leolin.shortcutbadger.ShortcutBadger;

public abstract class CommonActivity extends AppCompatActivity {
    // region ATTRIBUTES
    private BottomBar mBottomBar;
    /**
     * Video views registered by subclasses; the for-each loops visit them in push order, and
     * nothing in this class ever removes one.
     */
    private Stack<DMWebVideoView> dmWebVideoViews = new Stack<>();
    private TextView customTitle;
    protected Toolbar mTopToolBar;
    /**
     * Tab id passed to setBottomBar, used to skip navigation when the user selects the tab of the
     * screen already shown.
     */
    private int selected;

    /**
     * Read on every onStart; a subclass sets it to true beforehand to skip the lock-screen
     * redirection.
     */
    public boolean blockRedirectionOnStart = false;
    // endregion

    // region LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on creation of every subclass, before any subclass-specific setup that follows its
        // super call.
        EventHelper.autoRegisterToken();
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        // Produces history entries such as "TimelineActivity.onStart()[scrollTripId=0(Integer),]".
        HistoryHelper.recordActivity(getClass().getSimpleName()+".onStart()"+getIntentParamsAsString());
        // Runs each time the screen becomes visible; before setBottomBar has run, mBottomBar is
        // null, so only the launcher badge is updated.
        updateEventCount(EventHelper.getCount(this));
        // The current intent is passed so the helper can decide from its extras whether a redirect
        // applies.
        if (!blockRedirectionOnStart)
            EventHelper.redirectAfterClickOnLockScreen(getIntent(), this);
    }

    @Override
    @CallSuper
    protected void onRestart() {
        super.onRestart();
        HistoryHelper.recordActivity(getClass().getSimpleName()+".onRestart()"+getIntentParamsAsString());
    }

    /**
     * Builds "[key=value(Type),...]" with a trailing comma after each entry, and returns "[]" when
     * there is no intent or no extras.
     */
    private String getIntentParamsAsString() {
        // Init value
        String ret = "[";
        // Check if there is a valid intent
        Intent intent = getIntent();
        if (intent != null) {
            // Check if there is a valid bundle
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Run all keys
                for (String key : bundle.keySet()) {
                    // Retrieve value
                    Object value = bundle.get(key);
                    // Check if there is a value
                    if (value != null) {
                        // Example: an Integer extra tripId of 12 appends "tripId=12(Integer),".
                        ret += (key + "=" + value.toString() + "(" + value.getClass().getSimpleName() + "),");
                    } else {
                        ret += (key + "=null,");
                    }
                }
            }
        }
        ret += "]";
        // Finish
        return ret;
    }

    @Override
    @CallSuper
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @CallSuper
    protected void afterConfigurationChanged() {
        // Subclasses that handle configuration changes themselves call this so the badge count
        // stays current.
        updateEventCount(EventHelper.getCount(this));
    }
    // endregion

    // region REDIRECT
    protected boolean redirectNotConnected() {
        // Returns true after resetting to the teaser screen and finishing, so the caller can stop
        // its own setup.
        if (!isConnected()) {
            Navigation.resetTo(TeaserActivity.class, this);
            finish();
            return true;
        }
        return false;
    }

    protected boolean redirectDeprecatedAppVersion() {
        int versionCode = Device.getVersionCode(this);
        // A version code of 0 or less skips the check, and a missing "deprecatedAppVersion" reads
        // as 0, which never blocks. Example: running 40 with 42 stored redirects to the update
        // screen; running 43 continues.
        if (versionCode > 0 && versionCode <= Data.getSharedPreferences(this).getInt("deprecatedAppVersion", 0)) {
            Navigation.resetTo(AppUpdateActivity.class, this);
            finish();
            return true;
        }
        return false;
    }

    protected boolean isConnected() {
        // Connected only when both the login mode and the user id are non-zero.
        return UserHelper.getLoginMode(this) != 0 && UserHelper.getId(this) != 0;
    }
    // endregion

    // region IMPLEMENTED METHODE
    public void registerDMWebVideoView(DMWebVideoView view) {
        // Views must be registered here to get pause, resume and back-press forwarding.
        dmWebVideoViews.push(view);
    }

    @Override
    public void onBackPressed() {
        boolean isBackPressHandled = false;
        // Only the first fullscreen view in iteration order handles the press; the flag makes the
        // loop skip any later fullscreen views.
        for (DMWebVideoView view : dmWebVideoViews) {
            if (!isBackPressHandled && view.isFullscreen()) {
                view.handleBackPress(this);
                isBackPressHandled = true;
            }
        }
        // If no fullscreen video handled the back button, exit normally
        if (!isBackPressHandled) {
            // If the default back handling throws IllegalStateException, the error is logged and
            // the screen is finished directly instead.
            try { // May throw java.lang.IllegalStateException
                super.onBackPressed();
            } catch (IllegalStateException e) {
                Log.w("RenraTix", ErrorHelper.exceptionToString(e));
                finish(); // Finish manually
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses every registered video along with the screen.
        for (DMWebVideoView view : dmWebVideoViews) {
            view.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes every registered video along with the screen.
        for (DMWebVideoView view : dmWebVideoViews) {
            view.onResume();
        }
    }
    // endregion

    // region NAVIGATION HELPER
    public void goDraft(int tripID, int messageID) {
        Intent intent = new Intent(this, MessageEditorActivity.class);
        // Same editor as goNewMessage, with "draftId" added so the draft can be opened.
        intent.putExtra("tripId", tripID);
        intent.putExtra("draftId", messageID);
        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
    }

    public void resetToProfile() {
        // A profile id of 0 leaves out "userId" and resets the stack to the profile screen.
        goProfile(0, true);
    }

    public void goProfile(int profileID, boolean reset) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // The "userId" extra is omitted when the id is 0.
        if (profileID != 0) {
            intent.putExtra("userId", profileID);
        }
        if (reset) {
            Navigation.resetTo(intent, this);
        } else {
            Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
        }
    }

    public void goEvents() {
        Navigation.resetTo(EventActivity.class, this);
    }

    public void goExploration(boolean toHome) {
        if (toHome) {
            // clear the cached public data
            cleanPublicSQLData();
            Navigation.resetTo(ExplorationActivity.class, this);
        } else {
            Navigation.goTo(ExplorationActivity.class, this);
        }
    }

    public void goJourney(int tripId, boolean reset) {
        Intent intent = new Intent(this, JourneyActivity.class);
        intent.putExtra("tripId", tripId);
        if (reset){
            Navigation.resetTo(intent,this);
        }else {
            Navigation.goTo(intent,this);
        }
    }

    public void goConverter(int journey) {
        Intent intent = new Intent(this, ConverterActivity.class);
        intent.putExtra("journeyId", journey);
        Navigation.goTo(intent, this);
    }

    public void goTimeline() {
        // Resets to the timeline with a scroll target of 0.
        goTimeline(0, true);
    }

    public void goTimeline(int messageID, boolean toHome) {
        Intent intent = new Intent(this, TimelineActivity.class);
        // The message id is stored under the key "scrollTripId".
        intent.putExtra("scrollTripId", messageID);
        if (toHome) {
            Navigation.resetTo(intent, this);
        } else {
            Navigation.goTo(intent, this);
        }
    }

    public void goJourneyEdition(int tripID) {
        Intent intent = new Intent(this, JourneyEditionActivity.class);
        intent.putExtra("journeyId", tripID);
        Navigation.goTo(intent, this);
    }

    public void goJourneyDateEdition(int tripID) {
        Intent intent = new Intent(this, JourneyDateEditionActivity.class);
        intent.putExtra("journeyId", tripID);
        Navigation.goTo(intent, this);
    }

    public void goToReadTrip(int tripId, String tripRealUrl, int messageId, boolean deepLinking, boolean toHome) {
        Intent intent = new Intent(this, TripReaderActivity.class);
        intent.putExtra("tripId", tripId);
        // "realUrl" is added only when given, and "slideToMessageId" only for a positive message
        // id.
        if (tripRealUrl != null) {
            intent.putExtra("realUrl", tripRealUrl);
        }
        if (messageId > 0) {
            intent.putExtra("slideToMessageId", messageId);
        }
        // The deep-linking flag is passed under the key "naturalNavigation".
        intent.putExtra("naturalNavigation", deepLinking);
        if (toHome) {
            Navigation.resetTo(intent, this);
        } else {
            Navigation.goTo(intent, this);
        }
    }

    public void goNewTrip() {
        // Opens trip creation with no transition animation.
        goNewTrip(Navigation.AnimatedTransition.NONE);
    }

    public void goNewTrip(Navigation.AnimatedTransition animation) {
        Navigation.goTo(NewTripTitleActivity.class, animation, this);
    }

    public void goFollowerActivity(int tripId) {
        Intent intent = new Intent(this, FollowerActivity.class);
        intent.putExtra("tripId", tripId);
        Navigation.goTo(intent, this);
    }

    public void goLikerActivity(int tripId) {
        Intent intent = new Intent(this, LikerActivity.class);
        intent.putExtra("tripId", tripId);
        Navigation.goTo(intent, this);
    }

    public void goNewMessage(int tripID) {
        Intent intent = new Intent(this, MessageEditorActivity.class);
        intent.putExtra("tripId", tripID);
        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
    }

    public void goPublicationEdition(int tripID, String imageUri, String coverImageUri) {
        Intent intent = new Intent(this, PublicationEditionActivity.class);
        intent.putExtra("tripId", tripID);
        // A non-empty image URI takes precedence over the cover; when both are null or empty,
        // neither extra is sent.
        if (imageUri != null && !imageUri.isEmpty()) {
            intent.putExtra("vignetteUrl", imageUri);
        } else if (coverImageUri != null && !coverImageUri.isEmpty()) {
            //couverture
            intent.putExtra("coverUrl", coverImageUri);
        }
        Navigation.goTo(intent, this);
    }

    public void goNightEdition(int journeyId, int nightId, int dayIndex) {
        // The night card opens the accommodation card editor, with the same three extras as the
        // other card editors.
        Intent intent = new Intent(this, AccommodationCardEditionActivity.class);
        intent.putExtra("journeyId", journeyId);
        intent.putExtra("cardId", nightId);
        intent.putExtra("dayIndex", dayIndex);
        Navigation.goTo(intent, this);
    }

    public void goTransportCardEdition(int journeyId, int cardId, int dayIndex) {
        Intent intent = new Intent(this, TransportCardEditionActivity.class);
        intent.putExtra("journeyId", journeyId);
        intent.putExtra("cardId", cardId);
        intent.putExtra("dayIndex", dayIndex);
        Navigation.goTo(intent, this);
    }

    public void goRentalCardEdition(int journeyId, int cardId, int dayIndex) {
        Intent intent = new Intent(this, RentalCardEditionActivity.class);
        intent.putExtra("journeyId", journeyId);
        intent.putExtra("cardId", cardId);
        intent.putExtra("dayIndex", dayIndex);
        Navigation.goTo(intent, this);
    }

    public void goActivityCardEdition(int journeyId, int cardId, int dayIndex) {
        Intent intent = new Intent(this, ActivityCardEditionActivity.class);
        intent.putExtra("journeyId", journeyId);
        intent.putExtra("cardId", cardId);
        intent.putExtra("dayIndex", dayIndex);
        Navigation.goTo(intent, this);
    }

    public void goSiteCardEdition(int journeyId, int cardId, int dayIndex) {
        Intent intent = new Intent(this, SiteCardEditionActivity.class);
        intent.putExtra("journeyId", journeyId);
        intent.putExtra("cardId", cardId);
        intent.putExtra("dayIndex", dayIndex);
        Navigation.goTo(intent, this);
    }

    protected void goToSecondStep() {
        Navigation.goTo(SignUpSecondStepActivity.class, Navigation.AnimatedTransition.LEFT, this);
    }

    protected void goToEventConfiguration() {
        Navigation.goTo(EventConfigurationActivity.class, Navigation.AnimatedTransition.LEFT, this);
    }
    // endregion

    // region BOTTOM BAR HELPER
    protected void setBottomBar(int selected) {
        mBottomBar = findViewById(R.id.bottom_bar);
        this.selected = selected;
        // A value of 0 or less keeps the bar's own default tab.
        if (selected > 0) {
            mBottomBar.setDefaultTab(selected);
        }

        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Selecting the tab of the current screen does nothing; any other tab resets or
                // navigates to its screen.
                if (CommonActivity.this.selected != tabId) {
                    switch (tabId) {
                        case R.id.tab_explore:
                            CommonActivity.this.goExploration(true);
                            break;
                        case R.id.tab_profile:
                            CommonActivity.this.resetToProfile();
                            break;
                        case R.id.tab_event:
                            CommonActivity.this.goEvents();
                            break;
                        case R.id.tab_timeline:
                            CommonActivity.this.goTimeline();
                            break;
                    }
                }
            }
        });

        // Reselecting a tab calls an overridable hook, so a subclass can, for example, scroll to
        // the top instead of reloading.
        mBottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                switch (tabId) {
                    case R.id.tab_explore:
                        CommonActivity.this.cbExploreReselected();
                        break;
                    case R.id.tab_profile:
                        CommonActivity.this.cbProfileReselected();
                        break;
                    case R.id.tab_event:
                        CommonActivity.this.cbEventReselected();
                        break;
                    case R.id.tab_timeline:
                        CommonActivity.this.cbTimelineReselected();
                        break;
                }
            }
        });
    }

    /**
     * By default a reselected tab resets to its own screen, the same as a first selection.
     */
    protected void cbExploreReselected() {
        goExploration(true);
    }

    /**
     * Default reselection resets to the timeline.
     */
    protected void cbTimelineReselected() {
        goTimeline();
    }

    /**
     * Default reselection resets to the events screen.
     */
    protected void cbEventReselected() {
        goEvents();
    }

    /**
     * Default reselection resets to the current user's profile.
     */
    protected void cbProfileReselected() {
        resetToProfile();
    }

    public void updateEventCount(final int eventCount) {
        if (mBottomBar != null) {
            // The lookup is null-checked, so bars without an event tab leave their tabs unchanged.
            if (mBottomBar.getTabWithId(R.id.tab_event) != null) {
                mBottomBar.getTabWithId(R.id.tab_event).setBadgeCount(eventCount);
            }
        }
        // When notifications are disabled, the launcher badge is set to 0 instead of the real
        // count.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            ShortcutBadger.applyCount(this, eventCount);
        } else {
            ShortcutBadger.applyCount(this, 0);
        }
    }
    // endregion

    // region TOP BAR HELPER
    protected void prepareToolBar(int toolBarID, boolean showHomeLogo, String title, View.OnClickListener titleClickListener, int titleColor) {
        // The toolbar id comes from the subclass layout, and the toolbar is kept so showTopBar and
        // hideTopBar can change its visibility later.
        mTopToolBar = findViewById(toolBarID);
        setSupportActionBar(mTopToolBar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The built-in title is hidden and replaced by an inflated custom view whose text,
            // color and click handling this class controls.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            View view = getLayoutInflater().inflate(R.layout.view_actionbar_title, null);
            customTitle = view.findViewById(R.id.actionbar_title);
            // The color is a resource id, resolved with ContextCompat; 0 keeps the layout's own
            // color.
            if (titleColor > 0) {
                customTitle.setTextColor(ContextCompat.getColor(this, titleColor));
            }
            // customTitle is assigned just above, so this call has a view to write to.
            setTopBarTitle(title);
            if (titleClickListener != null) {
                customTitle.setOnClickListener(titleClickListener);
            }
            ab.setCustomView(view);
            ab.setDisplayHomeAsUpEnabled(showHomeLogo);
        }
    }

    public void setTopBarTitle(String title) {
        // Does nothing until prepareToolBar has created the title view; a null title shows empty
        // text.
        if (customTitle != null) {
            Font.loadFont(customTitle, "fonts/Roboto-Medium.ttf");
            if (title == null) {
                customTitle.setText("");
            } else {
                customTitle.setText(title);
            }
        }
    }

    protected void showTopBar() {
        if (mTopToolBar != null) mTopToolBar.setVisibility(View.VISIBLE);
    }

    protected void hideTopBar() {
        if (mTopToolBar != null) mTopToolBar.setVisibility(View.GONE);
    }
    // endregion

    protected void closeSoftKeyboard() {
        // Hide the keyboard only if a view has focus
        View view = this.getCurrentFocus();
        // Nothing happens when no view has focus, since a window token is needed to hide the
        // keyboard.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void goToMessageEdition(Message message){
        Intent intent = new Intent(this, MessageEditorActivity.class);
        // Opens the editor on an existing message, using the message's own trip and id.
        intent.putExtra("tripId", message.tripId);
        intent.putExtra("messageId", message.id);
        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
    }

    public void goToAnswerList(int journeyId, int messageId, int answerId, String tripRealUrl, boolean allowStoryAction){
        Intent intent = new Intent(this, AnswerListActivity.class);
        intent.putExtra("messageId", messageId);
        intent.putExtra("tripId", journeyId);
        // "slideToComment" is added only for a positive answer id, and "tripRealUrl" only when
        // non-empty.
        if (answerId > 0) {
            intent.putExtra("slideToComment", answerId);
        }
        if (tripRealUrl != null && !tripRealUrl.isEmpty()) {
            intent.putExtra("tripRealUrl", tripRealUrl);
        }
        // The story-action flag is passed under the key "naturalNavigation", the same key
        // goToReadTrip uses.
        intent.putExtra("naturalNavigation", allowStoryAction);
        Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, this);
    }

    private void cleanPublicSQLData(){
        int customerId = UserHelper.getId(this);
        // With a known user id above 0, cached messages and trips that belong to other users are
        // deleted; feedback and answers are cleared in every case.
        if (customerId > 0)
        {
            CacheDatabaseHelper.getInstance().deleteMessageDifferUser(customerId);
            CacheDatabaseHelper.getInstance().deleteTripDifferUser(customerId);

        }
        CacheDatabaseHelper.getInstance().deleteFeedback();
        CacheDatabaseHelper.getInstance().deleteAnswer();
    }
}
