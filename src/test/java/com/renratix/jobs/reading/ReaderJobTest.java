/*
 * Checks the trip reader against the test server: the trip's rows, embedded media and links, and
 * the info drawer. It also covers the owner's and the live trip's menu items and the fall-back
 * when a trip cannot be read. The reader is opened either as a tile does, with tripId and realUrl
 * so the trip is fetched, or through openOwnTrip with only a tripId, which needs the trip already
 * cached. Some tests rewrite the server's state before logging in, so the fetched data carries the
 * change. Actions are checked through the intent started next, the clipboard or the latest toast.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.FollowerActivity;
import com.renratix.activities.LikerActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.PublicationEditionActivity;
import com.renratix.activities.TripEndActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.view.EmbedLinkView;

import org.junit.Test;

import java.util.List;

public class ReaderJobTest extends ReadingTestCase {

    /** The reader as the timeline opens one's own trip: cache only, natural navigation. */
    private TripReaderActivity openOwnTrip(int tripId) {
        // No realUrl is passed, so the reader has only the cached trip; the wait makes sure it is
        // there before the activity starts.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(tripId) != null);
        Intent intent = new Intent(app, TripReaderActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("naturalNavigation", true);
        return start(TripReaderActivity.class, intent);
    }

    /**
     * The reader's row list; its adapter is set once the trip has loaded.
     */
    private static RecyclerView list(TripReaderActivity reader) {
        return reader.findViewById(R.id.trip_message_list);
    }

    @Test
    public void anotherUsersTripIsFetchedThroughItsRealUrl() {
        loginAs("alice", "alice-pass");
        // openReader passes the realUrl, so trip 12 is fetched even though it belongs to another
        // user.
        TripReaderActivity reader = openReader(12, "bob/scotland-by-train");
        // allRows scrolls to every position, so rows below the 800 px layout height are read too.
        List<String> rows = allRows(list(reader));
        assertTrue(rows.toString(), rows.contains("Scotland by train"));
        assertTrue(rows.contains("bob"));
        assertTrue(rows.contains("Waverley station"));
        assertTrue(rows.contains("The train leaves at 9."));
        assertTrue(rows.contains("Platform 12"));
        // The drawer's author login is filled from the fetched trip as well.
        assertEquals("bob", ((android.widget.TextView) reader.findViewById(R.id.trip_menu_author_login)).getText().toString());
    }

    @Test
    public void aStepShowsItsVideoAndEmbedsAndTheirLinksOpenOutside() throws Exception {
        // Step 120's markup is replaced while holding the state object's lock, and before login,
        // so the reader fetches the new content.
        synchronized (server.state()) {
            // The markup holds a paragraph with a link, a video figure, and a link embed with a
            // title, a description and an empty image URL.
            server.state().messages.get(120).put("message", "<main><p>See <a url=\"https://example.org/line\">the line</a>.</p>"
                    + "<figure><video url=\"https://www.youtube.com/embed/abc\" source=\"youtube\" width=\"640\" height=\"360\"/></figure>"
                    + "<figure><embed url=\"https://example.org/train\" source=\"link\" link-image-url=\"\" link-description=\"All about trains\" link-title=\"Trains\"/></figure></main>");
        }
        loginAs("alice", "alice-pass");
        TripReaderActivity reader = openReader(12, "bob/scotland-by-train");
        RecyclerView list = list(reader);
        WebView video = null;
        EmbedLinkView embed = null;
        View paragraph = null;
        // Each row is scrolled into view and bound; the first WebView, the first EmbedLinkView and
        // the first text containing "See the line." are kept.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (video == null) video = find(row, WebView.class);
            if (embed == null) embed = find(row, EmbedLinkView.class);
            if (paragraph == null) paragraph = textView(row, "See the line.");
        }
        assertNotNull(allRows(list).toString(), video);
        // The video's WebView loads the embed URL exactly as the markup gives it.
        assertEquals("https://www.youtube.com/embed/abc", shadowOf(video).getLastLoadedUrl());
        assertNotNull(embed);
        assertTrue(shows(embed, "Trains"));
        // Tapping the first clickable span in the embed's title must start a browser view intent
        // for the embed's URL.
        tapSpan(embed, "Trains");
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/train", browser.getDataString());
        // The anchor's "url" attribute becomes the target of the paragraph's span.
        tapSpan(paragraph, "See the line.");
        assertEquals("https://example.org/line", shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDrawerListsTheStepsAndTheAuthorOpensTheProfile() {
        loginAs("bob", "bob-pass");
        TripReaderActivity reader = openReader(10, "alice/tour-of-japan");
        // Choosing the infos item starts the drawer's open animation.
        choose(reader, reader.getString(R.string.trip_button_infos));
        DrawerLayout drawer = reader.findViewById(R.id.trip_drawer_layout);
        // The animation advances through computeScroll, so the test alternates 50 ms of looper
        // time with a call to it, 20 × 50 ms = 1 s in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(reader.findViewById(R.id.trip_drawer_pane)));
        ListView steps = reader.findViewById(R.id.trip_menu_nav_list);
        // A ListView creates its child rows only on layout, and texts() reads children, so the
        // list is laid out first.
        layout(steps);
        List<String> entries = texts(steps);
        // The failure message adds the adapter count and the child count, to tell an empty list
        // apart from rows that were never laid out.
        assertTrue(entries.toString() + steps.getAdapter().getCount() + steps.getChildCount(), entries.contains("Arrival in Tokyo"));
        assertTrue(entries.contains("Kyoto temples"));
        assertEquals("Tour of Japan", ((android.widget.TextView) reader.findViewById(R.id.trip_menu_trip_title)).getText().toString());
        // Tapping the author panel opens that author's profile, user id 1 for this trip.
        reader.findViewById(R.id.trip_menu_user_info_panel).performClick();
        Intent next = nextStarted();
        assertScreen(ProfileActivity.class, next);
        assertEquals(1, next.getIntExtra("userId", 0));
    }

    @Test
    public void theOwnersMenuOpensEditionLikersAndCopiesTheLink() {
        loginAs("alice", "alice-pass");
        TripReaderActivity reader = openOwnTrip(10);
        assertTrue(allRows(list(reader)).contains("Arrival in Tokyo"));
        // Each menu choice is followed by nextStarted, so each item's intent is read before the
        // next item is chosen.
        choose(reader, reader.getString(R.string.trip_button_edit));
        Intent edit = nextStarted();
        assertScreen(PublicationEditionActivity.class, edit);
        assertEquals(10, edit.getIntExtra("tripId", 0));
        choose(reader, reader.getString(R.string.trip_button_liker));
        Intent likers = nextStarted();
        assertScreen(LikerActivity.class, likers);
        assertEquals(10, likers.getIntExtra("tripId", 0));
        // Copy link puts the server base URL plus the realUrl on the clipboard and confirms it
        // with a toast.
        choose(reader, reader.getString(R.string.trip_edition_after_content_item_copy_link));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.baseUrl() + "alice/tour-of-japan", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(reader.getString(R.string.trip_edition_message_link_copied), latestToast());
    }

    @Test
    public void aLiveTripInPreviewOffersItsEndAndFollowers() throws Exception {
        synchronized (server.state()) {
            // The trip's format is set to "live" before login, so the reader's menu offers the
            // trip-end and follower items.
            server.state().trips.get(11).put("format", "live");
        }
        loginAs("alice", "alice-pass");
        TripReaderActivity reader = openOwnTrip(11);
        choose(reader, reader.getString(R.string.trip_button_trip_end));
        Intent end = nextStarted();
        assertScreen(TripEndActivity.class, end);
        assertEquals(11, end.getIntExtra("tripId", 0));
        choose(reader, reader.getString(R.string.trip_button_follower));
        Intent followers = nextStarted();
        assertScreen(FollowerActivity.class, followers);
        assertEquals(11, followers.getIntExtra("tripId", 0));
    }

    @Test
    public void aTripWithoutUploadsShowsThePlaceholderUnderItsTitle() {
        loginAs("alice", "alice-pass");
        TripReaderActivity reader = openOwnTrip(11);
        // Trip 11 has no uploads, yet its header row still gets a background drawable with a
        // visible mask over it.
        ImageView background = row(list(reader), 0).findViewById(R.id.trip_summary_background);
        waitUntil(() -> background.getDrawable() != null);
        assertEquals(View.VISIBLE, row(list(reader), 0).findViewById(R.id.trip_summary_background_mask).getVisibility());
    }

    @Test
    public void aTripThatCannotBeReadLeadsBackToExploration() {
        loginAs("alice", "alice-pass");
        // startReader is used rather than openReader because the adapter may never be set for a
        // trip that is refused.
        TripReaderActivity privateTrip = startReader(13, "bob/private-notes");
        assertScreen(ExplorationActivity.class, nextStarted());
        // For a private trip, a toast gives the reason, and the reader either finishes or leaves
        // its list without an adapter.
        assertEquals("This trip is private", latestToast());
        assertTrue(privateTrip.isFinishing() || list(privateTrip).getAdapter() == null);

        // With the server stopped, fetching trip 12 fails and likewise leads back to exploration.
        server.stop();
        startReader(12, "bob/scotland-by-train");
        assertScreen(ExplorationActivity.class, nextStarted());
    }
}
