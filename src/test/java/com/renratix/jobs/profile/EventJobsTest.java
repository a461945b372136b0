/*
 * Exercises the notifications screen and the push settings screen against the test server. It
 * covers listing, paging, read marks and the launcher badge; where a tapped notification leads;
 * and reading and saving push settings, including when they cannot be shown. Tests reach the
 * screens from the exploration screen through tab and then follow the intent it starts. Answers
 * arrive asynchronously, so checks on a screen go through await, which lets frames pass so lists
 * lay out their rows. The server's users and events are seeded and read under its lock.
 */
package com.renratix.jobs.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.AnswerListActivity;
import com.renratix.activities.EventActivity;
import com.renratix.activities.EventConfigurationActivity;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.JourneyActivity;
import com.renratix.activities.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Notifications and push settings. */
public class EventJobsTest extends JobsTestCase {

    /**
     * Action of the badge count broadcast. launcherWithBadges registers a receiver for it, and
     * lastLauncherBadge reads the counts sent with it.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    // ================================================================== jobs

    @Test
    public void notificationsAreListedPagedAndMarkedRead() throws Exception {
        // Registered before any screen starts, so a receiver for the badge action already exists
        // when the app sends a count.
        launcherWithBadges();
        // With pages of two, Alice's three notifications take two requests.
        server.setPageSize(2);
        loginAs("alice", "alice-pass");
        ExplorationActivity exploration = start(ExplorationActivity.class);
        // Before the list is opened, one of her notifications is unread, and the tab and the badge
        // both show 1.
        assertEquals("Notifications (1)", text(exploration, R.id.tab_event));
        assertEquals(1, lastLauncherBadge());

        exploration.findViewById(R.id.tab_event).performClick();
        EventActivity events = follow(EventActivity.class);
        // two pages of two, newest first
        await(() -> rows(events).size() == 3);
        // Event 3 belongs to bob, so only Alice's three notifications are listed.
        assertEquals(List.of("Your journey Summer in Portugal starts soon", "bob likes your trip Tour of Japan",
                "bob commented on your trip Tour of Japan"), rows(events));
        // Opening the list marks her notifications read: the tab loses its count and the badge
        // drops to 0.
        await(() -> "Notifications".equals(text(events, R.id.tab_event)) && lastLauncherBadge() == 0);
        synchronized (server.state()) {
            for (int id : new int[]{1, 2, 4}) assertTrue(server.state().events.get(id).getBoolean("read"));
            // Events for another user are left untouched.
            assertFalse("bob's notification is his", server.state().events.get(3).getBoolean("read"));
        }
    }

    @Test
    public void tappedNotificationOpensItsScreen() throws Exception {
        EventActivity events = openEvents("alice", "alice-pass");
        tapRow(events, "bob likes your trip Tour of Japan");
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The tapped notification leads to the profile of user 2, bob.
        assertEquals(2, profile.getIntExtra(ProfileActivity.EXTRA_USER_ID, 0));
        ProfileActivity bob = start(ProfileActivity.class, profile);
        // shows matches a run of visible texts, each preceded by "|", so bob's login and full name
        // must appear one after the other.
        await(() -> shows(bob, "|bob|Bob Stewart"));
        synchronized (server.state()) {
            // The tap is recorded on event 1 as clicked.
            assertTrue(server.state().events.get(1).optBoolean("clicked"));
        }
    }

    @Test
    public void pushSettingsAreReadAndSaved() throws Exception {
        EventActivity events = openEvents("alice", "alice-pass");
        clickAction(events, 3001); // gear
        EventConfigurationActivity settings = follow(EventConfigurationActivity.class);
        // The form container becomes visible only once the settings have been read.
        await(() -> settings.findViewById(R.id.event_configuration_form_container).getVisibility() == View.VISIBLE);
        Switch reader = settings.findViewById(R.id.event_configuration_reader);
        Switch stats = settings.findViewById(R.id.event_configuration_stats);
        // These four starting values come from Alice's pushParameters on the server.
        assertTrue(reader.isChecked());
        assertFalse(stats.isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.event_configuration_author)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.event_configuration_audience)).isChecked());

        // Turns reader off and stats on, then saves.
        reader.performClick();
        stats.performClick();
        clickAction(settings, 0); // save
        await(settings::isFinishing);
        // A saved form closes the screen and shows the save message.
        assertEquals(app.getString(R.string.event_message_save), latestToast());
        synchronized (server.state()) {
            // The saved object keeps all four keys, in this order, with the two toggled values
            // changed.
            assertEquals("{\"reader\":false,\"author\":true,\"stats\":true,\"audience\":true}",
                    server.state().users.get(1).getJSONObject("pushParameters").toString());
        }
    }

    // ================================================================== rules

    @Test
    public void eachKindOfNotificationOpensItsScreen() throws Exception {
        synchronized (server.state()) {
            // Adds a fifth event of a kind the app does not handle, already read, so it shows in
            // the list without changing the unread count.
            server.state().events.put(5, new JSONObject().put("id", 5).put("user", 1).put("qName", "trip-award")
                    .put("date", "2024-05-04 10:00:00").put("message", "Your trip won an award").put("url", "alice/tour-of-japan")
                    .put("image", JSONObject.NULL).put("read", true));
        }
        EventActivity events = openEvents("alice", "alice-pass");

        tapRow(events, "Your journey Summer in Portugal starts soon");
        Intent journey = nextStarted();
        assertEquals(JourneyActivity.class.getName(), journey.getComponent().getClassName());
        // The journey notification opens the planner for journey 20.
        assertEquals(20, journey.getIntExtra("tripId", 0));

        tapRow(events, "bob commented on your trip Tour of Japan");
        Intent answers = nextStarted();
        assertEquals(AnswerListActivity.class.getName(), answers.getComponent().getClassName());
        // The comment notification carries the message, trip, comment to scroll to and the trip's
        // URL path.
        assertEquals(100, answers.getIntExtra("messageId", 0));
        assertEquals(10, answers.getIntExtra("tripId", 0));
        assertEquals(1000, answers.getIntExtra("slideToComment", 0));
        assertEquals("alice/tour-of-japan", answers.getStringExtra("tripRealUrl"));

        tapRow(events, "Your trip won an award"); // a kind the app does not know: its url, asking for an update
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The URL path is joined to the server's base URL, with ?upgradeApp appended.
        assertEquals(server.baseUrl() + "alice/tour-of-japan?upgradeApp", link.getDataString());
    }

    @Test
    public void emptyOrUnreachableListShowsItsLabel() {
        // Chloe has no notifications, so the list is replaced by the none label.
        EventActivity none = openEvents("chloe", "chloe-pass");
        await(() -> none.findViewById(R.id.event_label).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.event_label_none), text(none, R.id.event_label));

        // With the server stopped, a fresh screen shows the network toast and the not-connected
        // label instead of a list.
        server.stop();
        EventActivity offline = start(EventActivity.class);
        await(() -> app.getString(R.string.common_error_message_network).equals(latestToast()));
        assertEquals(app.getString(R.string.event_label_not_connected), text(offline, R.id.event_label));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.event_label).getVisibility());
    }

    @Test
    public void pushSettingsShowOnlyWhatTheStandInSendsAndCanBeSaved() throws Exception {
        synchronized (server.state()) {
            // Seeds only two of the keys, so the settings screen has only these two to show.
            server.state().users.get(1).put("pushParameters", new JSONObject().put("reader", true).put("stats", false));
        }
        loginAs("alice", "alice-pass");
        EventConfigurationActivity settings = start(EventConfigurationActivity.class);
        await(() -> settings.findViewById(R.id.event_configuration_form_container).getVisibility() == View.VISIBLE);
        // Settings the server did not send have their rows hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.event_configuration_author_container).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.event_configuration_audience_container).getVisibility());
        settings.findViewById(R.id.event_configuration_stats).performClick();
        clickAction(settings, 0);
        await(settings::isFinishing);
        synchronized (server.state()) {
            // Only the keys that were received are sent back, with stats now true.
            assertEquals("{\"reader\":true,\"stats\":true}", server.state().users.get(1).getJSONObject("pushParameters").toString());
        }

        // notifications turned off for the app: said so, and nothing to save
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications turned off for the app, the form stays hidden, the push-disabled
        // label shows and the save action is disabled.
        shadowOf(manager).setNotificationsEnabled(false);
        EventConfigurationActivity disabled = start(EventConfigurationActivity.class);
        await(() -> disabled.findViewById(R.id.event_configuration_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, disabled.findViewById(R.id.event_configuration_form_container).getVisibility());
        assertEquals(app.getString(R.string.event_configuration_label_push_disabled), text(disabled, R.id.event_configuration_label_unavailable));
        assertFalse(action(disabled, 0).isEnabled());
        // Turned back on, so the last part covers only a server that cannot be reached.
        shadowOf(manager).setNotificationsEnabled(true);

        // the settings can't be read: said so, and nothing to save
        server.stop();
        // When the settings cannot be read, the unavailable label shows and saving is disabled.
        EventConfigurationActivity offline = start(EventConfigurationActivity.class);
        await(() -> offline.findViewById(R.id.event_configuration_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.event_configuration_label_unavailable), text(offline, R.id.event_configuration_label_unavailable));
        assertFalse(action(offline, 0).isEnabled());
    }

    // ================================================================== helpers

    private EventActivity openEvents(String login, String password) {
        EventActivity events = follow(EventActivity.class, tab(login, password, R.id.tab_event));
        // The list is ready once the progress bar is gone.
        await(() -> events.findViewById(R.id.event_progress_bar).getVisibility() == View.GONE);
        return events;
    }

    /** The messages of the notification rows shown, top to bottom. */
    private static List<String> rows(EventActivity events) {
        // Reads the rows that are laid out as children, not the adapter's items, so only rows on
        // screen are counted.
        RecyclerView list = events.findViewById(R.id.event_recycler);
        List<String> res = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            res.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.event_message)).getText().toString());
        }
        return res;
    }

    private static void tapRow(EventActivity events, String message) {
        RecyclerView list = events.findViewById(R.id.event_recycler);
        await(() -> rows(events).contains(message));
        // The message's index in rows is also its child index, because rows is built in child
        // order.
        list.getChildAt(rows(events).indexOf(message)).findViewById(R.id.event_container).performClick();
    }

    /** A home screen that takes badge counts (ShortcutBadger's default broadcast). */
    private void launcherWithBadges() {
        // A launcher package whose receiver resolves the badge action, so the app finds somewhere
        // to send counts.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_UPDATE), launcher);
    }

    /** The count of the last badge broadcast sent to the home screen, -1 if none. */
    private int lastLauncherBadge() {
        // Keeps the count of the last matching broadcast; if none was sent, it stays -1.
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }
}
