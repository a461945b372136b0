package com.renratix.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.renratix.R;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.OpenWeatherHelper;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserDataHelper;
import com.renratix.interfaces.AfterAction;

/**
 * <p>Activity displaying an RenraTix logo when the application is starting.</p>
 */
public class SplashScreenActivity
        extends CommonActivity
{
    private Handler redirectHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set XML layout
        this.setContentView(R.layout.activity_splash_screen);

        // Customize image
        ImageView image = (ImageView) this.findViewById(R.id.splash_screen_logo);

        if (Device.isTablet(this)) {
            image.setImageResource(R.drawable.logo_white_big_large);
        }
        else {
            image.setImageResource(R.drawable.logo_white_big);
        }

        // Set in onCreate so it is already in place when the base class handles the start.
        this.blockRedirectionOnStart = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Cache
        CacheDatabaseHelper.getInstance().forceVersionCheck(); // force version checking now (instead of later at first cache use)
        DraftDatabaseHelper.getInstance().forceVersionCheck(); // force version checking now (instead of later at first cache use)
        // Old weather rows are removed before the cache is rebuilt further down.
        OpenWeatherHelper.cleanOldSQLData();

        // Timer from SplashScreenActivity to another Activity
        this.redirectHandler = new Handler();
        // The splash stays on screen for 1.5 seconds; the redirect runs on the thread that created
        // the Handler.
        this.redirectHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                goToStartActivity();
            }
        }, 1500L);

        // Clean up
        Data.getSharedPreferences(this).edit().remove("deprecatedAppVersion").apply();

        // Update user in background
        UserDataHelper.updateBasicUserAndConf(this, null, true, false, true);

        if (this.isConnected()) {
            // Update trip in background
            TripDataHelper.deleteAllDataHash(this);
            // Each data hash is deleted just before its update is started.
            TripDataHelper.updateAllTrip(this, null, true, false);

            // Update journey in background before updating cache
            JourneyDataHelper.deleteAllDataHash(this);
            // The weather cache is built whether or not the journey update succeeds.
            JourneyDataHelper.updateAll(this, new AfterAction()
            {
                @Override
                public void succeeded()
                {
                    OpenWeatherHelper.buildCacheForAllJourney(SplashScreenActivity.this);
                }

                @Override
                public void failed()
                {
                    // Update cache anyway
                    OpenWeatherHelper.buildCacheForAllJourney(SplashScreenActivity.this);
                }
            }, true, false);
        }
        else {
            // Without a connection, the event tokens are dropped.
            EventHelper.destroyTokens();
        }
    }

    @Override
    protected void onStop()
    {
        // The redirect is posted again in onStart
        if (this.redirectHandler != null) {
            this.redirectHandler.removeCallbacksAndMessages(null);
        }

        super.onStop();
    }

    /**
     * Redirect to the last selected tab if the user is connected, to the Teaser activity otherwise.
     */
    private void goToStartActivity()
    {
        // When the app version is deprecated, redirectDeprecatedAppVersion handles the navigation
        // itself and nothing else is opened here.
        if (!this.redirectDeprecatedAppVersion()) {

            // The incoming intent is tried first as a notification link, then as a lock screen
            // action, before the last selected tab is used.
            if (this.isConnected()) {

                // If we have been redirect through an event notification !
                if (Navigation.redirectAfterClickOnLink(this.getIntent(), this)) {
                    // Already redirected
                }

                // If we have been redirect through a lock screen
                else if (EventHelper.redirectAfterClickOnLockScreen(this.getIntent(), this)) {
                    // Already redirected
                }

                else {
                    // Go to normal start activity
                    Navigation.goTo(Navigation.getLastTabSelected(this), Navigation.AnimatedTransition.FADE, this);
                }
            }
            else {
                // Go to teaser activity
                Navigation.goTo(TeaserActivity.class, Navigation.AnimatedTransition.FADE, this);
            }
        }

        // The splash always finishes, even after a deprecation redirect, so Back never returns to
        // it.
        this.finish();
    }
}
