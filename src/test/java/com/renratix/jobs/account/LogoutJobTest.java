/*
 * Checks two ways a session ends: by hand from the profile's toolbar menu, or forced when the
 * server reports maintenance or no longer knows the session. Both end in
 * assertTeaserWithNothingStored, which expects the teaser to be started, userId and loginMode
 * reset to 0 and the cached trips emptied, while the server's conf is kept.
 */
package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.renratix.R;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TeaserActivity;
import com.renratix.data.CacheDatabaseHelper;

import org.junit.Test;

/** Log out, by hand from the profile and forced by the server. */
public class LogoutJobTest extends AccountTestCase {

    @Test
    public void logoutFromTheProfileClearsStoredDataAndOpensTheTeaser() {
        loginAs("alice", "alice-pass");
        start(ExplorationActivity.class).findViewById(R.id.tab_profile).performClick();
        ProfileActivity profile = follow(ProfileActivity.class);
        // Trips must be cached first; otherwise the empty cache after logout would prove nothing.
        waitUntil(() -> !CacheDatabaseHelper.getInstance().getTrips(app).isEmpty());

        // The item is taken by position 1, and the title check fails loudly if the menu order
        // changes.
        MenuItem logout = ((Toolbar) profile.findViewById(R.id.profile_toolbar)).getMenu().getItem(1);
        assertEquals(app.getString(R.string.profile_toolbar_button_logout), logout.getTitle().toString());
        profile.onOptionsItemSelected(logout);

        assertTeaserWithNothingStored();
        waitUntil(() -> !hasSession(1));
    }

    @Test
    public void maintenanceOrALostSessionLogsOut() {
        loginAs("alice", "alice-pass");
        // With maintenance on, just opening exploration sends the user back to the teaser.
        server.setMaintenance(true);
        start(ExplorationActivity.class);
        assertTeaserWithNothingStored();
        waitUntil(() -> app.getString(R.string.common_error_message_maintenance).equals(latestToast()));

        server.setMaintenance(false);
        while (shadowOf(app).getNextStartedActivity() != null) ; // each maintenance answer reopened the teaser
        // Removing the conf key gives a marker: once it is back, the new launch's answer has been
        // stored, so userId can be checked against it.
        prefs().edit().remove("confPasswordSizeMin").commit();
        launch(); // the next start's answer, its conf stored after its user, names nobody
        waitUntil(() -> prefs().contains("confPasswordSizeMin"));
        assertEquals(0, prefs().getInt("userId", 0));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        loginAs("alice", "alice-pass");
        synchronized (server.state()) {
            server.state().sessions.clear(); // the session ends on the server: answers lack __eUser
        }
        start(ExplorationActivity.class);
        assertTeaserWithNothingStored();
    }

    private void assertTeaserWithNothingStored() {
        assertEquals(TeaserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, prefs().getInt("userId", 0));
        assertEquals(0, prefs().getInt("loginMode", 0));
        assertTrue(CacheDatabaseHelper.getInstance().getTrips(app).isEmpty());
        assertTrue(prefs().contains("confPasswordSizeMin")); // the server's conf is kept
    }
}
