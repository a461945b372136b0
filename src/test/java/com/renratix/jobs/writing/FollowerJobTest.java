/*
 * Robolectric tests of a trip's followers screen, run against the test server held in
 * server.state(). Most tests start from liveTripFollowedByBob, where alice creates a trip and bob
 * follows it, then reach the follower list through alice's timeline with openFollowers. Phone
 * contacts come from the PhoneContacts provider, whose static rows a test sets before registering
 * it under the contacts authority. Every test checks both what the screens show and what the
 * server stored, reading and changing server state only while holding its lock.
 */
package com.renratix.jobs.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.ContactListActivity;
import com.renratix.activities.FollowerActivity;
import com.renratix.activities.NewTripDateActivity;
import com.renratix.activities.NewTripPrivacyActivity;
import com.renratix.activities.NewTripTitleActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.view.SquareTripView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class FollowerJobTest extends WritingJobTestCase {

    /** The phone's contacts: one e-mail row per address, as the contacts provider answers. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static, so a test that needs contacts assigns it before calling
         * Robolectric.setupContentProvider; the empty default answers with a cursor of no rows.
         */
        static Object[][] rows = {};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        /**
         * The remaining operations change nothing and report no type, no new uri and zero affected
         * rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String LIVE_TRIP = "Lisbon this month";

    /**
     * A new trip of alice's dated this month, created in the app, that bob finds on her profile, reads and follows;
     * returns its id.
     */
    private int liveTripFollowedByBob() {
        // Only a duration is typed on the date screen, so the month and year stay at the screen's
        // own defaults.
        loginAs("alice", "alice-pass");
        NewTripTitleActivity title = start(NewTripTitleActivity.class);
        ((EditText) title.findViewById(R.id.new_trip_title_input)).setText(LIVE_TRIP);
        title.findViewById(R.id.new_trip_title_button_next).performClick();
        NewTripDateActivity date = follow(NewTripDateActivity.class);
        ((EditText) date.findViewById(R.id.new_trip_date_input_period_duration)).setText("3");
        date.findViewById(R.id.new_trip_date_button_create).performClick();
        follow(NewTripPrivacyActivity.class).findViewById(R.id.new_trip_privacy_button_create).performClick();
        // Creating the trip starts the next screen with the new id as an extra; 0 would mean the
        // extra was missing.
        int tripId = nextStarted().getIntExtra("tripId", 0);

        loginAs("bob", "bob-pass");
        // User id 1 is alice's profile, the same id NewTripJobTest finds as the author of a trip
        // alice creates.
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_USER_ID, 1));
        // A one-slot array, because the lambda below can only assign to an effectively final
        // holder.
        View[] tile = new View[1];
        // The tiles arrive after a load, so each poll lays the window out again before searching
        // it.
        waitUntil(() -> {
            layout(profile.getWindow().getDecorView());
            return (tile[0] = tripTile(profile.getWindow().getDecorView())) != null;
        });
        tile[0].performClick();
        TripReaderActivity reader = follow(TripReaderActivity.class);
        View header = waitForRow(reader.findViewById(R.id.trip_message_list), R.id.trip_summary_title, LIVE_TRIP);
        header.findViewById(R.id.trip_summary_subscribe_widget).performClick();
        // "[2]" means bob, user 2, is the only subscriber, which the server records only after the
        // subscribe request is handled.
        waitUntil(() -> "[2]".equals(serverTrip(tripId).optJSONArray("subscribers").toString()));
        return tripId;
    }

    /** The profile's tile of the live trip. */
    private static View tripTile(View view) {
        if (view instanceof SquareTripView && textShown(view, LIVE_TRIP)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View tile = tripTile(((ViewGroup) view).getChildAt(i));
            if (tile != null) return tile;
        }
        return null;
    }

    /** Timeline, the live trip's followers count, the follower list loaded. */
    private FollowerActivity openFollowers() {
        // Signs alice in, so this is called after liveTripFollowedByBob has switched the session
        // to bob.
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        View trip = waitForRow(list, R.id.trip_line_title, LIVE_TRIP);
        // "1" holds only when bob is the trip's sole follower, as liveTripFollowedByBob leaves it.
        assertEquals("1", ((TextView) trip.findViewById(R.id.trip_line_follower_count)).getText().toString());
        trip.findViewById(R.id.trip_line_follower_container).performClick();
        Intent next = nextStarted();
        assertEquals(FollowerActivity.class.getName(), className(next));
        FollowerActivity followers = start(FollowerActivity.class, next);
        ListView listView = followers.findViewById(R.id.follower_list);
        // The list counts as loaded once it has an adapter and is visible; an error path that
        // hides it makes this wait time out.
        waitUntil(() -> listView.getAdapter() != null && listView.getVisibility() == View.VISIBLE);
        return followers;
    }

    /**
     * Looks only at laid-out children whose name view is visible, so a row scrolled off screen or
     * being removed reads as absent, and the result is null.
     */
    private static View rowNamed(ListView list, String name) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.follower_name);
            if (n != null && n.getVisibility() == View.VISIBLE && name.contentEquals(n.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theFollowersAreListedAndOneIsBlocked() throws Exception {
        int tripId = liveTripFollowedByBob();
        FollowerActivity followers = openFollowers();
        ListView list = followers.findViewById(R.id.follower_list);
        // Removal goes through the row's trash button and then the positive button of the confirm
        // dialog.
        View bob = rowNamed(list, "bob");
        bob.findViewById(R.id.follower_button_trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row disappears only after the server answers, so the test polls instead of checking
        // right away.
        waitUntil(() -> rowNamed(list, "bob") == null);
        assertEquals(app.getString(R.string.follower_message_removed), latestToast());
        JSONObject trip = serverTrip(tripId);
        assertEquals(0, trip.getJSONArray("subscribers").length());
        // Removing a follower also blocks him: the subscribers array is emptied and "user-2"
        // appears in the blocked list.
        assertTrue(trip.getJSONArray("blocked").toString().contains("user-2"));
    }

    @Test
    public void chosenPhoneContactsAreInvitedByEmail() throws Exception {
        int tripId = liveTripFollowedByBob();
        // Two rows with an address and one without; the contact screen is expected to list only
        // the two with an address.
        PhoneContacts.rows = new Object[][]{{"Zoe Green", "zoe@example.com"}, {"Carl Brown", "carl@example.com"}, {"No Mail", null}};
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        FollowerActivity followers = openFollowers();
        // Contacts permission is granted before the header's select button is pressed, so the
        // click leads to the contact list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ListView list = followers.findViewById(R.id.follower_list);
        layout(list);
        list.findViewById(R.id.header_select).performClick();
        Intent next = nextStarted();
        assertEquals(ContactListActivity.class.getName(), className(next));

        ContactListActivity contacts = start(ContactListActivity.class, next);
        ListView rows = contacts.findViewById(R.id.contact_list_list);
        layout(rows);
        // 2, not 3: the "No Mail" row with a null address is left out.
        assertEquals(2, rows.getAdapter().getCount());
        View zoe = null;
        // Finds Zoe's row by its name; if she were absent, zoe stays null and the click below
        // fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Zoe Green".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.select_contact_name)).getText())) zoe = rows.getChildAt(i);
        }
        zoe.findViewById(R.id.select_contact_click_overlay).performClick();
        // Selecting this menu item sends the invite; the test then waits for the invited toast,
        // and the screen finishes after it.
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        waitUntil(() -> app.getString(R.string.follower_message_invited).equals(latestToast()));
        assertTrue(contacts.isFinishing());
        JSONObject trip = serverTrip(tripId);
        assertTrue(trip.getJSONArray("invited").toString().contains("zoe@example.com"));
        // Only the chosen contact is invited; Carl, who was listed but not chosen, is absent.
        assertFalse(trip.getJSONArray("invited").toString().contains("carl@example.com"));
    }

    @Test
    public void invitingNeedsAChoiceAndTheQuota() throws Exception {
        PhoneContacts.rows = new Object[][]{{"Zoe Green", "zoe@example.com"}};
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The server thread reads this state too, so it is changed only under its lock.
        synchronized (server.state()) {
            // A quota of 0 lets no invitation through, so the second attempt below is refused.
            server.state().conf.put("inviteQuota", 0);
        }
        loginAs("alice", "alice-pass");
        start(TimelineActivity.class);
        // The login's download has to cache trip 11 before the contact screen is opened on it.
        waitUntil(() -> com.renratix.data.CacheDatabaseHelper.getInstance().getTripById(11) != null);
        ContactListActivity contacts = start(ContactListActivity.class, new Intent(app, ContactListActivity.class).putExtra("tripId", 11));
        // Asking to invite before any contact is chosen shows a toast at once, with no request
        // sent.
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        assertEquals(app.getString(R.string.contact_list_error_select), latestToast());
        ListView rows = contacts.findViewById(R.id.contact_list_list);
        layout(rows);
        rows.getChildAt(0).findViewById(R.id.select_contact_click_overlay).performClick();
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        waitUntil(() -> app.getString(R.string.follower_error_message_invited_quota).equals(latestToast()));
        // The refusal leaves the server's invited list without Zoe.
        assertFalse(serverTrip(11).getJSONArray("invited").toString().contains("zoe@example.com"));
    }

    @Test
    public void anUnreachableServerShowsTheFollowersUnavailable() throws Exception {
        loginAs("alice", "alice-pass");
        start(TimelineActivity.class);
        waitUntil(() -> com.renratix.data.CacheDatabaseHelper.getInstance().getTripById(11) != null);
        // With the server stopped, the follower request fails.
        server.stop();
        FollowerActivity followers = start(FollowerActivity.class, new Intent(app, FollowerActivity.class).putExtra("tripId", 11));
        waitUntil(() -> followers.findViewById(R.id.follower_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, followers.findViewById(R.id.follower_list).getVisibility());
        // A failed load leaves the screen in place: no other activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Rule: followers that the server refused once show when the screen comes back and the reload works. */
    @Test
    public void followersRefusedOnceShowWhenTheScreenComesBack() throws Exception {
        loginAs("alice", "alice-pass");
        start(TimelineActivity.class);
        waitUntil(() -> com.renratix.data.CacheDatabaseHelper.getInstance().getTripById(11) != null);
        synchronized (server.state()) {
            // Making user 2 the author makes the server refuse alice, user 1, so the first load
            // ends with the unavailable label shown.
            server.state().trips.get(11).put("author", 2);
        }
        org.robolectric.android.controller.ActivityController<FollowerActivity> controller =
                Robolectric.buildActivity(FollowerActivity.class, new Intent(app, FollowerActivity.class).putExtra("tripId", 11)).setup();
        FollowerActivity followers = controller.get();
        waitUntil(() -> followers.findViewById(R.id.follower_label_unavailable).getVisibility() == View.VISIBLE);
        synchronized (server.state()) {
            server.state().trips.get(11).put("author", 1);
        }
        // The controller drives the screen through pause, stop, restart and resume, and coming
        // back loads the followers again, which now succeeds because alice is the author once
        // more.
        controller.pause().stop().restart().resume();
        waitUntil(() -> followers.findViewById(R.id.follower_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, followers.findViewById(R.id.follower_label_unavailable).getVisibility());
    }
}
