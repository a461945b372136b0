/*
 * Checks start routing. A logged-in launch refreshes cached data and reopens the last tab. A
 * minimum version above the app's shows the update screen until it is lowered again. The teaser's
 * pages and buttons lead to each sign-in and sign-up screen. startSplashAndWaitFor opens the
 * splash from the launcher intent, waits for a condition and then moves the clock past the splash
 * delay.
 */
package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renratix.R;
import com.renratix.activities.AppUpdateActivity;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.FacebookNetworkActivity;
import com.renratix.activities.GoogleNetworkActivity;
import com.renratix.activities.LoginActivity;
import com.renratix.activities.SignUpActivity;
import com.renratix.activities.SplashScreenActivity;
import com.renratix.activities.TeaserActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.data.CacheDatabaseHelper;

import org.junit.Test;

import java.time.Duration;

/** Start and routing, forced update, teaser. */
public class StartJobTest extends AccountTestCase {

    @Test
    public void loggedInStartRefreshesUserTripsJourneysAndWeatherThenOpensTheLastTab() throws Exception {
        loginAs("alice", "alice-pass");
        start(ExplorationActivity.class).findViewById(R.id.tab_timeline).performClick();
        follow(TimelineActivity.class); // the last tab is now the timeline
        // Server data changes only after login, so only the next launch can bring the new conf
        // value 8 and trip 10's new title into the app.
        synchronized (server.state()) {
            server.state().conf.put("passwordSizeMin", 8);
            server.state().trips.get(10).put("title", "Tour of Japan, again");
        }
        CacheDatabaseHelper cache = CacheDatabaseHelper.getInstance();
        // Emptying journeys and weather makes the counts above 0 below proof that the launch
        // refilled them.
        cache.deleteAllJourney();
        cache.deleteAllWeatherToday();

        launch();

        assertEquals(TimelineActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The poll ends only when all four refreshes have landed: journeys, weather, trip 10's
        // title and the conf minimum of 8.
        waitUntil(() -> cache.countJourney() > 0 && cache.countWeatherToday() > 0
                && cache.getTripById(10) != null && "Tour of Japan, again".equals(cache.getTripById(10).title)
                && prefs().getInt("confPasswordSizeMin", 0) == 8);
    }

    @Test
    public void deprecatedVersionShowsTheUpdateScreenUntilAcceptedAgain() {
        loginAs("alice", "alice-pass");
        // The condition expects 170 to be stored as the deprecated version, one below the 171
        // minimum set here.
        server.setMinimumVersion(171);
        startSplashAndWaitFor(() -> prefs().getInt("deprecatedAppVersion", 0) == 170);
        AppUpdateActivity update = follow(AppUpdateActivity.class);
        // The update button opens the store page for com.renratix through ACTION_VIEW with a
        // market URI.
        update.findViewById(R.id.app_update_button_update).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renratix", store.getDataString());

        long settled = System.currentTimeMillis() + 1000; // the first start's other answers come in first
        waitUntil(() -> System.currentTimeMillis() > settled);
        // Once the minimum is back at 0, the next launch routes straight to exploration, so the
        // earlier deprecation does not stick.
        server.setMinimumVersion(0);
        launch();
        assertEquals(ExplorationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void teaserShowsItsPagesAndLeadsToSignInAndSignUp() {
        launch();
        TeaserActivity teaser = follow(TeaserActivity.class);
        ViewPager pager = teaser.findViewById(R.id.teaser_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page index 1 is the second page; idle lets the pager lay it out. Its dots drawable is
        // teaser_dots_2 because the resource names count from 1.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View page = pager.getChildAt(1);
        assertEquals("Share with your friends", ((TextView) page.findViewById(R.id.teaser_title)).getText().toString());
        assertEquals(R.drawable.teaser_dots_2, shadowOf(((android.widget.ImageView) teaser.findViewById(R.id.teaser_dots)).getDrawable()).getCreatedFromResId());

        teaser.findViewById(R.id.teaser_button_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        teaser.findViewById(R.id.teaser_button_sign_up).performClick();
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The network sign-up buttons pass their ACTION_SIGN_UP in the action extra; the default
        // of -1 would expose a missing extra.
        teaser.findViewById(R.id.teaser_sign_up_facebook).performClick();
        Intent facebook = nextStarted();
        assertEquals(FacebookNetworkActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(FacebookNetworkActivity.ACTION_SIGN_UP, facebook.getIntExtra("action", -1));
        teaser.findViewById(R.id.teaser_sign_up_google).performClick();
        Intent google = nextStarted();
        assertEquals(GoogleNetworkActivity.class.getName(), google.getComponent().getClassName());
        assertEquals(GoogleNetworkActivity.ACTION_SIGN_UP, google.getIntExtra("action", -1));
    }

    /** Opens the splash as the launcher does and lets its 1.5 s pass once the condition holds. */
    private void startSplashAndWaitFor(java.util.function.BooleanSupplier condition) {
        // The launcher intent is the one the system would use, so the splash starts as from the
        // home screen.
        start(SplashScreenActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitUntil(condition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }
}
