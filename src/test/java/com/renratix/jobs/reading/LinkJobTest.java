/*
 * Drives the app's entry points for links. Each test logs in, then gives the splash screen or
 * another screen an intent shaped like a tapped web link or push notification. It then checks the
 * intent the app starts next, both its target class and its extras. Several tests start that
 * screen with the captured intent and wait for its list to fill, so the routing and the loaded
 * content are both checked. Other tests pick a menu item or tap a link label and check the
 * outgoing chooser or browser intent. Those URLs are built on the test server's base address, not
 * on the fixed site host.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.AnswerListActivity;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.PublicationEditionActivity;
import com.renratix.activities.SplashScreenActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;

import org.junit.Test;

import java.time.Duration;

/** Deep links and push taps, sharing a trip as text and external links. */
public class LinkJobTest extends ReadingTestCase {

    /**
     * Incoming links are built on this fixed host, while the links the app emits are compared with
     * server.baseUrl(), so the two hosts need not match.
     */
    private static final String SITE = "https://www.wayfarer.example/";

    /** Opens the app as the system does for a tapped link and lets the splash screen run its 1.5 s. */
    private Intent openLink(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setClass pins the view intent to the splash screen, so the test starts it directly and
        // does not depend on intent-filter resolution.
        link.setClass(app, SplashScreenActivity.class);
        start(SplashScreenActivity.class, link);
        // 1600 ms is just past the splash delay, so the splash has already started its follow-up
        // screen when nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return nextStarted();
    }

    @Test
    public void aTripLinkOpensTheTrip() {
        loginAs("bob", "bob-pass");
        Intent next = openLink(SITE + "alice/tour-of-japan/inapp");
        assertScreen(TripReaderActivity.class, next);
        // The trailing "/inapp" is dropped from the path: "alice/tour-of-japan/inapp" gives the
        // realUrl "alice/tour-of-japan".
        assertEquals("alice/tour-of-japan", next.getStringExtra("realUrl"));
        TripReaderActivity reader = start(TripReaderActivity.class, next);
        RecyclerView list = reader.findViewById(R.id.trip_message_list);
        // The reader sets its adapter only once the trip is available, so rows are read after
        // that.
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(allRows(list).contains("Tour of Japan"));
    }

    @Test
    public void aStepLinkOpensTheTripAtThatStep() {
        loginAs("bob", "bob-pass");
        // A "/t/101" suffix is split off: realUrl keeps the trip path, and 101 becomes the
        // slideToMessageId extra.
        Intent next = openLink(SITE + "alice/tour-of-japan/t/101");
        assertScreen(TripReaderActivity.class, next);
        assertEquals("alice/tour-of-japan", next.getStringExtra("realUrl"));
        assertEquals(101, next.getIntExtra("slideToMessageId", 0));
        TripReaderActivity reader = start(TripReaderActivity.class, next);
        RecyclerView list = reader.findViewById(R.id.trip_message_list);
        waitUntil(() -> list.getAdapter() != null);
        // Laying out at the helper's fixed 480x800 and reading only visible text shows that the
        // reader scrolled to the step: the step is on screen and the title row is not.
        layout(list);
        assertTrue(texts(list).toString(), shows(list, "Kyoto temples"));
        assertFalse(shows(list, "Tour of Japan"));
    }

    /** Comment links (.../t/N/inapp/M) used to be taken by the step pattern, which is tried first. */
    @Test
    public void aCommentLinkOpensTheComments() {
        loginAs("bob", "bob-pass");
        // A path with both "/t/1000" and "/inapp/100" must reach the comments screen rather than
        // the step route; only the tripRealUrl extra is checked here.
        Intent next = openLink(SITE + "alice/tour-of-japan/t/1000/inapp/100");
        assertScreen(AnswerListActivity.class, next);
        assertEquals("alice/tour-of-japan", next.getStringExtra("tripRealUrl"));
        AnswerListActivity comments = start(AnswerListActivity.class, next);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        // The adapter check comes first because listed() lays the list out and reads its children
        // on each poll.
        waitUntil(() -> list.getAdapter() != null && listed(list, "Lovely! Enjoy the jet lag."));
        assertTrue(listed(list, "Nice photo."));
    }

    @Test
    public void aProfileLinkOpensTheProfile() {
        loginAs("alice", "alice-pass");
        // The number after "/inapp/" becomes the userId extra, so "bob/inapp/2" gives 2.
        Intent next = openLink(SITE + "bob/inapp/2");
        assertScreen(ProfileActivity.class, next);
        assertEquals(2, next.getIntExtra("userId", 0));
    }

    @Test
    public void aTappedNotificationOpensItsComments() {
        loginAs("alice", "alice-pass");
        // The push arrives as the package's launch intent, carrying a "notification-event" type
        // extra and the event as a JSON string.
        Intent push = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        push.putExtra("type", "notification-event");
        push.putExtra("event", "{\"qName\":\"trip-answer\",\"url\":\"alice/tour-of-japan\",\"users\":[{\"id\":2,\"login\":\"bob\"}],"
                + "\"params\":{\"publication\":10,\"publicationUrl\":\"alice/tour-of-japan\",\"step\":100,\"message\":1000}}");
        start(SplashScreenActivity.class, push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = nextStarted();
        // For a "trip-answer" event, params.step (100) becomes messageId and params.message (1000)
        // becomes slideToComment.
        assertScreen(AnswerListActivity.class, next);
        assertEquals(100, next.getIntExtra("messageId", 0));
        assertEquals(1000, next.getIntExtra("slideToComment", 0));
        AnswerListActivity comments = start(AnswerListActivity.class, next);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        waitUntil(() -> list.getAdapter() != null && listed(list, "Lovely! Enjoy the jet lag."));
    }

    @Test
    public void linksThatMatchNothingOrATappedTripStepAnywhere() {
        loginAs("alice", "alice-pass");
        // An unknown address falls back to the last tab.
        assertScreen(ExplorationActivity.class, openLink(SITE + "about"));
        // A profile link with id 0 is refused, and so falls back too.
        assertScreen(ExplorationActivity.class, openLink(SITE + "bob/inapp/0"));
        // Any screen handles a push tap when it starts, here a new step of a followed trip.
        Intent tap = new Intent(app, ExplorationActivity.class);
        tap.putExtra("type", "notification-event");
        // A "trip-step" event carries only params.message, here 120, which ends up as
        // slideToMessageId on the reader intent.
        tap.putExtra("event", "{\"qName\":\"trip-step\",\"url\":\"bob/scotland-by-train\",\"params\":{\"publication\":12,\"publicationUrl\":\"bob/scotland-by-train\",\"message\":120}}");
        ExplorationActivity tapped = start(ExplorationActivity.class, tap);
        Intent next = nextStarted();
        assertScreen(TripReaderActivity.class, next);
        assertEquals(120, next.getIntExtra("slideToMessageId", 0));
        // After handling the tap, the screen's own intent no longer has the type extra.
        assertFalse(tapped.getIntent().hasExtra("type"));
    }

    @Test
    public void aTripIsSharedAsText() {
        loginAs("bob", "bob-pass");
        TripReaderActivity reader = openReader(10, "alice/tour-of-japan");
        // choose() builds the reader's options menu and selects the item whose title is the share
        // string.
        choose(reader, reader.getString(R.string.trip_button_share));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Tour of Japan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Tour of Japan"));
        // The text ends with a blank line and the trip's web address, made of the server base URL
        // plus the realUrl "alice/tour-of-japan".
        assertTrue(text, text.endsWith("\n\n" + server.baseUrl() + "alice/tour-of-japan"));
    }

    @Test
    public void theTripAndProfileWebLinksOpenInTheBrowser() {
        loginAs("alice", "alice-pass");
        // The edition screen is given only a tripId, so the test first waits for trip 10 to reach
        // the local cache.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(10) != null);
        Intent edition = new Intent(app, PublicationEditionActivity.class);
        edition.putExtra("tripId", 10);
        PublicationEditionActivity screen = start(PublicationEditionActivity.class, edition);
        // Waiting for the link text makes sure the screen has bound the trip before its label is
        // clicked.
        waitUntil(() -> shows(screen, "alice/tour-of-japan"));
        screen.findViewById(R.id.publication_edition_label_web_link).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "alice/tour-of-japan", browser.getDataString());

        Intent profileIntent = new Intent(app, ProfileActivity.class);
        profileIntent.putExtra("userId", 2);
        ProfileActivity profile = start(ProfileActivity.class, profileIntent);
        // Each poll lays the decor view out again, so views filled after the profile loads are
        // measured, then searches for a text containing "/bob".
        waitUntil(() -> {
            layout(profile.getWindow().getDecorView());
            return textView(profile.getWindow().getDecorView(), "/bob") != null;
        });
        textView(profile.getWindow().getDecorView(), "/bob").performClick();
        // The profile's link opens the server base URL followed by the user's login.
        assertEquals(server.baseUrl() + "bob", nextStarted().getDataString());
    }
}
