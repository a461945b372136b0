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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.ContactListActivity;
import com.renratix.activities.FollowerActivity;
import com.renratix.activities.TimelineActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class FollowerJobTest extends WritingJobTestCase {

    /** The phone's contacts: one e-mail row per address, as the contacts provider answers. */
    public static class PhoneContacts extends ContentProvider {
        static Object[][] rows = {};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Trip 11 as a live trip in preview, followed by bob and by e-mail by Grandma. */
    private void liveTripWithFollowers() throws Exception {
        synchronized (server.state()) {
            server.state().trips.get(11).put("format", "live").put("subscribers", new JSONArray().put(2))
                    .put("mailSubscribers", new JSONArray().put(new JSONObject().put("id", 901).put("name", "Grandma").put("email", "grandma@example.com")))
                    .put("invited", new JSONArray().put("grandma@example.com")).put("blocked", new JSONArray());
        }
    }

    /** Timeline, the live trip's followers count, the follower list loaded. */
    private FollowerActivity openFollowers() {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        View lisbon = waitForRow(list, R.id.trip_line_title, "Weekend in Lisbon");
        assertEquals("2", ((TextView) lisbon.findViewById(R.id.trip_line_follower_count)).getText().toString());
        lisbon.findViewById(R.id.trip_line_follower_container).performClick();
        Intent next = nextStarted();
        assertEquals(FollowerActivity.class.getName(), className(next));
        FollowerActivity followers = start(FollowerActivity.class, next);
        ListView listView = followers.findViewById(R.id.follower_list);
        waitUntil(() -> listView.getAdapter() != null && listView.getVisibility() == View.VISIBLE);
        return followers;
    }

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
        liveTripWithFollowers();
        FollowerActivity followers = openFollowers();
        ListView list = followers.findViewById(R.id.follower_list);
        assertTrue(rowNamed(list, "Grandma") != null);
        View bob = rowNamed(list, "bob");
        bob.findViewById(R.id.follower_button_trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowNamed(list, "bob") == null);
        assertEquals(app.getString(R.string.follower_message_removed), latestToast());
        assertTrue(rowNamed(list, "Grandma") != null);
        JSONObject trip = serverTrip(11);
        assertEquals(0, trip.getJSONArray("subscribers").length());
        assertTrue(trip.getJSONArray("blocked").toString().contains("user-2"));
    }

    @Test
    public void chosenPhoneContactsAreInvitedByEmail() throws Exception {
        liveTripWithFollowers();
        PhoneContacts.rows = new Object[][]{{"Zoe Green", "zoe@example.com"}, {"Carl Brown", "carl@example.com"}, {"No Mail", null}};
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        FollowerActivity followers = openFollowers();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ListView list = followers.findViewById(R.id.follower_list);
        layout(list);
        list.findViewById(R.id.header_select).performClick();
        Intent next = nextStarted();
        assertEquals(ContactListActivity.class.getName(), className(next));

        ContactListActivity contacts = start(ContactListActivity.class, next);
        ListView rows = contacts.findViewById(R.id.contact_list_list);
        layout(rows);
        assertEquals(2, rows.getAdapter().getCount());
        View zoe = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Zoe Green".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.select_contact_name)).getText())) zoe = rows.getChildAt(i);
        }
        zoe.findViewById(R.id.select_contact_click_overlay).performClick();
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        waitUntil(() -> app.getString(R.string.follower_message_invited).equals(latestToast()));
        assertTrue(contacts.isFinishing());
        JSONObject trip = serverTrip(11);
        assertTrue(trip.getJSONArray("invited").toString().contains("zoe@example.com"));
        assertFalse(trip.getJSONArray("invited").toString().contains("carl@example.com"));
    }

    @Test
    public void invitingNeedsAChoiceAndTheQuota() throws Exception {
        liveTripWithFollowers();
        PhoneContacts.rows = new Object[][]{{"Zoe Green", "zoe@example.com"}};
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        synchronized (server.state()) {
            server.state().conf.put("inviteQuota", 1);
        }
        loginAs("alice", "alice-pass");
        start(TimelineActivity.class);
        waitUntil(() -> com.renratix.data.CacheDatabaseHelper.getInstance().getTripById(11) != null);
        ContactListActivity contacts = start(ContactListActivity.class, new Intent(app, ContactListActivity.class).putExtra("tripId", 11));
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        assertEquals(app.getString(R.string.contact_list_error_select), latestToast());
        ListView rows = contacts.findViewById(R.id.contact_list_list);
        layout(rows);
        rows.getChildAt(0).findViewById(R.id.select_contact_click_overlay).performClick();
        contacts.onOptionsItemSelected(new RoboMenuItem(8000));
        waitUntil(() -> app.getString(R.string.follower_error_message_invited_quota).equals(latestToast()));
        assertFalse(serverTrip(11).getJSONArray("invited").toString().contains("zoe@example.com"));
    }

    @Test
    public void anUnreachableServerShowsTheFollowersUnavailable() throws Exception {
        liveTripWithFollowers();
        loginAs("alice", "alice-pass");
        start(TimelineActivity.class);
        waitUntil(() -> com.renratix.data.CacheDatabaseHelper.getInstance().getTripById(11) != null);
        server.stop();
        FollowerActivity followers = start(FollowerActivity.class, new Intent(app, FollowerActivity.class).putExtra("tripId", 11));
        waitUntil(() -> followers.findViewById(R.id.follower_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, followers.findViewById(R.id.follower_list).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
