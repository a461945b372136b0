/*
 * Tests liking and following a trip from the reader's header row, and the likers list. Each change
 * is checked on screen, in the server's state and in the local cache. Header views are looked up
 * afresh after each wait, through row(), which scrolls to position 0 and lays it out again. The
 * last test makes the server refuse a like and then stops the server, to see how both widgets
 * react.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import com.renratix.R;
import com.renratix.activities.LikerActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.standin.Store;

import org.json.JSONArray;
import org.junit.Test;

/** Like and follow a trip (LikeWidgetView, SubscribeWidgetView) and the likers list. */
public class SocialJobTest extends ReadingTestCase {

    /**
     * Copies the array by reparsing its text under the state's lock, so the assertion reads a
     * snapshot that later server updates leave unchanged.
     */
    private JSONArray tripList(int tripId, String key) throws Exception {
        synchronized (server.state()) {
            return new JSONArray(server.state().trips.get(tripId).getJSONArray(key).toString());
        }
    }

    /** The reader's header row (position 0), where the like and follow widgets sit. */
    private static View header(TripReaderActivity reader) {
        return row(reader.findViewById(R.id.trip_message_list), 0);
    }

    @Test
    public void likingATripCountsTheLike() throws Exception {
        loginAs("chloe", "chloe-pass");
        TripReaderActivity reader = openReader(12, "bob/scotland-by-train");
        // Before the tap the widget shows its stroke; after it the count reads 2 and the
        // background view shows.
        View like = header(reader).findViewById(R.id.trip_summary_like_widget);
        assertEquals(View.VISIBLE, like.findViewById(R.id.like_widget_like_stroke).getVisibility());
        like.performClick();
        waitUntil(() -> "2".contentEquals(((android.widget.TextView) header(reader).findViewById(R.id.like_widget_number)).getText()));
        assertEquals(View.VISIBLE, header(reader).findViewById(R.id.like_widget_like_background).getVisibility());
        // User id 3, the logged-in user, must now be among the server's likers, and the cached
        // trip must be marked liked.
        assertTrue(Store.contains(tripList(12, "likers"), 3));
        assertTrue(CacheDatabaseHelper.getInstance().getTripById(12).liked);
    }

    @Test
    public void followingATripSubscribesTheReader() throws Exception {
        loginAs("chloe", "chloe-pass");
        TripReaderActivity reader = openReader(10, "alice/tour-of-japan");
        View follow = header(reader).findViewById(R.id.trip_summary_subscribe_widget);
        // The label starts as the off string and turns to the on string once the cache records the
        // subscription.
        assertTrue(shows(follow, reader.getString(R.string.subscribe_widget_label_off)));
        follow.performClick();
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(10).subscribed);
        assertTrue(shows(header(reader).findViewById(R.id.trip_summary_subscribe_widget), reader.getString(R.string.subscribe_widget_label_on)));
        assertTrue(Store.contains(tripList(10, "subscribers"), 3));
    }

    @Test
    public void theLikersListShowsWhoLikedAndOpensTheirProfile() {
        loginAs("alice", "alice-pass");
        // Opened from the reader's menu of one's own trip, which is cached by then.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(10) != null);
        Intent intent = new Intent(app, LikerActivity.class);
        intent.putExtra("tripId", 10);
        LikerActivity likers = start(LikerActivity.class, intent);
        ListView list = likers.findViewById(R.id.liker_list);
        waitUntil(() -> list.getAdapter() != null);
        layout(list);
        // Two likers are expected, one row each.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shows(list, "bob"));
        assertTrue(shows(list, "chloe"));
        View bob = textView(list, "bob");
        while (bob.getParent() != list) bob = (View) bob.getParent();
        bob.performClick();
        Intent next = nextStarted();
        assertScreen(ProfileActivity.class, next);
        assertEquals(2, next.getIntExtra("userId", 0));
    }

    @Test
    public void aRefusedOrFailedLikeIsUndone() throws Exception {
        loginAs("chloe", "chloe-pass");
        TripReaderActivity reader = openReader(12, "bob/scotland-by-train");
        synchronized (server.state()) {
            // Marking the trip deleted on the server after the reader has loaded makes the like
            // request be refused.
            server.state().trips.get(12).put("status", "deleted");
        }
        header(reader).findViewById(R.id.trip_summary_like_widget).performClick();
        waitUntil(() -> "You cannot like this trip".equals(latestToast()));
        // The refused like leaves the widget showing its stroke and the cached trip not liked.
        assertEquals(View.VISIBLE, header(reader).findViewById(R.id.like_widget_like_stroke).getVisibility());
        assertFalse(CacheDatabaseHelper.getInstance().getTripById(12).liked);

        // With the server stopped, the follow tap keeps the off label at first; the label then
        // turns on and the cache records the subscription.
        server.stop();
        header(reader).findViewById(R.id.trip_summary_subscribe_widget).performClick();
        assertTrue(shows(header(reader), reader.getString(R.string.subscribe_widget_label_off)));
        waitUntil(() -> shows(header(reader), reader.getString(R.string.subscribe_widget_label_on)));
        assertTrue(CacheDatabaseHelper.getInstance().getTripById(12).subscribed);
    }
}
