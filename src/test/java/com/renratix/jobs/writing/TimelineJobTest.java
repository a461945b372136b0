/*
 * Robolectric tests of the timeline screen. Each test signs a user in with openTimeline, then
 * polls the RecyclerView until the expected rows are bound. Trip and journey rows are found by
 * title through waitForRow. Taps on their widgets are checked by which activity starts next, and
 * some checks read back the server's trip record. The user alice has trips and journeys, while
 * chloe's timeline is empty and shows the new-trip form instead.
 */
package com.renratix.jobs.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.LikerActivity;
import com.renratix.activities.NewTripDateActivity;
import com.renratix.activities.NewTripTitleActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.activities.TripReaderActivity;

import org.junit.Test;

public class TimelineJobTest extends WritingJobTestCase {

    @Test
    public void timelineListsTheUsersTripsAndJourneysAndOpensATrip() {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        waitForRow(list, R.id.journey_line_title, "Summer in Portugal");
        // The Lisbon row is checked only for its new-message button.
        View lisbon = waitForRow(list, R.id.trip_line_title, "Weekend in Lisbon");
        assertEquals(View.VISIBLE, lisbon.findViewById(R.id.trip_line_button_new_message).getVisibility());
        View japan = waitForRow(list, R.id.trip_line_title, "Tour of Japan");
        // Trip 10 has not been deleted here, so the restore button is hidden and the like widget
        // is shown.
        assertEquals(View.GONE, japan.findViewById(R.id.trip_line_button_restore).getVisibility());
        assertEquals(View.VISIBLE, japan.findViewById(R.id.trip_line_like_widget).getVisibility());
        japan.findViewById(R.id.trip_line_like_widget).performClick();
        assertEquals(LikerActivity.class.getName(), className(nextStarted()));
        // The tap goes to the row container, not the title, because the container carries the
        // click that opens the reader.
        japan.findViewById(R.id.trip_line_container).performClick();
        Intent next = nextStarted();
        assertEquals(TripReaderActivity.class.getName(), className(next));
        // The reader learns which trip to show from the tripId extra, defaulting to 0 when absent,
        // so 10 shows the extra was set to this trip's server id.
        assertEquals(10, next.getIntExtra("tripId", 0));
    }

    @Test
    public void aDeletedTripIsRestored() throws Exception {
        // The server record is changed under the same lock that serverTrip copies under, so the
        // app's requests never see it half-written.
        synchronized (server.state()) {
            server.state().trips.get(10).put("status", "deleted").put("deletedAt", "2024-06-01 10:00:00");
        }
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        View japan = waitForRow(list, R.id.trip_line_title, "Tour of Japan");
        View restore = japan.findViewById(R.id.trip_line_button_restore);
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
        // Restoring runs in the background and rebinds the list, so the row is searched again on
        // each poll rather than reusing the old view.
        waitUntil(() -> {
            View row = rowWithText(list, R.id.trip_line_title, "Tour of Japan");
            return row != null && row.findViewById(R.id.trip_line_button_restore).getVisibility() == View.GONE;
        });
        assertEquals("published", serverTrip(10).getString("status"));
    }

    @Test
    public void aLeftSwipeOnTheListOpensTripCreation() {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        waitForRow(list, R.id.trip_line_title, "Tour of Japan");
        // All events share one down time t, and the move times step by 20 ms, so the gesture reads
        // as a single fast stroke.
        long t = SystemClock.uptimeMillis();
        int width = timeline.getResources().getDisplayMetrics().widthPixels;
        // The finger starts at 90% of the width and moves 12% per step, then lifts at 30%. For a
        // 1080-pixel width that runs from 972 to 324 over 120 ms, with y drifting by only a few
        // pixels, so the motion is clearly horizontal and leftward.
        float startX = width * 0.9f, y = 400;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, startX - i * width * 0.12f, y + i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, startX - width * 0.6f, y + 5, 0));
        assertEquals(NewTripTitleActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void anEmptyTimelineOffersTheNewTripForm() {
        TimelineActivity timeline = openTimeline("chloe", "chloe-pass");
        // The empty state appears only after the trip load finishes, which is why the test waits
        // instead of asserting at once.
        waitUntil(() -> timeline.findViewById(R.id.timeline_new_trip_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, timeline.findViewById(R.id.timeline_recycler).getVisibility());
        ((EditText) timeline.findViewById(R.id.new_trip_title_input)).setText("Alps in winter");
        timeline.findViewById(R.id.new_trip_title_button_next).performClick();
        Intent next = nextStarted();
        assertEquals(NewTripDateActivity.class.getName(), className(next));
        assertEquals("Alps in winter", next.getStringExtra("NEW_TRIP_TITLE"));
    }

    @Test
    public void theEmptyStateFormChecksTheTitleLength() {
        TimelineActivity timeline = openTimeline("chloe", "chloe-pass");
        waitUntil(() -> timeline.findViewById(R.id.timeline_new_trip_container).getVisibility() == View.VISIBLE);
        // Pressing next with an empty title must be refused; the toast is expected to name the
        // 50-character limit.
        timeline.findViewById(R.id.new_trip_title_button_next).performClick();
        assertTrue(latestToast(), latestToast().contains("50"));
        EditText title = timeline.findViewById(R.id.new_trip_title_input);
        // Sixty characters are typed, but the field keeps only 50, so the limit is enforced while
        // typing as well as on submit.
        title.setText("x".repeat(60));
        assertEquals(50, title.getText().length());
        // No screen is started after the refused submit or the over-long input.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
