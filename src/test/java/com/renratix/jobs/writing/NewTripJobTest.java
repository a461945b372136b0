/*
 * Robolectric tests of the three-screen trip creation flow, title then date then privacy, checked
 * against the trip the test server stores. fillUpToPrivacy walks the first two screens with fixed
 * date choices and returns the privacy screen, where a test chooses privacy and creates. Other
 * tests check the checks made on each screen, and that a refusal from the server or a stopped
 * server stores no trip and leaves the create button usable.
 */
package com.renratix.jobs.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.renratix.R;
import com.renratix.activities.NewTripDateActivity;
import com.renratix.activities.NewTripPrivacyActivity;
import com.renratix.activities.NewTripTitleActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.activities.TripReaderActivity;

import org.json.JSONObject;
import org.junit.Test;

public class NewTripJobTest extends WritingJobTestCase {

    /** Title, then month/duration, then privacy; returns the privacy screen ready to create. */
    private NewTripPrivacyActivity fillUpToPrivacy(String title, String duration) {
        NewTripTitleActivity titleScreen = start(NewTripTitleActivity.class);
        ((EditText) titleScreen.findViewById(R.id.new_trip_title_input)).setText(title);
        titleScreen.findViewById(R.id.new_trip_title_button_next).performClick();
        Intent toDate = nextStarted();
        assertEquals(NewTripDateActivity.class.getName(), className(toDate));
        NewTripDateActivity date = start(NewTripDateActivity.class, toDate);
        ((Spinner) date.findViewById(R.id.new_trip_date_spinner_period_month)).setSelection(2);
        Spinner years = date.findViewById(R.id.new_trip_date_spinner_period_year);
        // Picks the spinner entry labelled "2023"; if there is none the year stays at its default,
        // and the later date assertion fails.
        for (int i = 0; i < years.getCount(); i++) if (years.getItemAtPosition(i).toString().equals("2023")) years.setSelection(i);
        ((Spinner) date.findViewById(R.id.new_trip_date_spinner_period_duration_details)).setSelection(1);
        ((EditText) date.findViewById(R.id.new_trip_date_input_period_duration)).setText(duration);
        date.findViewById(R.id.new_trip_date_button_create).performClick();
        Intent toPrivacy = nextStarted();
        assertEquals(NewTripPrivacyActivity.class.getName(), className(toPrivacy));
        return start(NewTripPrivacyActivity.class, toPrivacy);
    }

    @Test
    public void aNewTripIsCreatedAndOpenedInTheReader() throws Exception {
        loginAs("alice", "alice-pass");
        NewTripPrivacyActivity privacy = fillUpToPrivacy("Road to Porto", "2");
        ((Switch) privacy.findViewById(R.id.new_trip_privacy_switch_privacy)).setChecked(true);
        privacy.findViewById(R.id.new_trip_privacy_button_create).performClick();
        Intent next = nextStarted();
        assertEquals(TripReaderActivity.class.getName(), className(next));
        // The new trip's id comes back as the reader's "tripId" extra, 0 if it is missing.
        int id = next.getIntExtra("tripId", 0);
        JSONObject trip = serverTrip(id);
        assertEquals("Road to Porto", trip.getString("title"));
        assertEquals(1, trip.getInt("author"));
        assertTrue(trip.getBoolean("private"));
        // A newly created trip is stored with the status "preview".
        assertEquals("preview", trip.getString("status"));
        assertEquals("2023-03-01", trip.getString("monthStartedAt"));
        assertEquals(2, trip.getInt("duration"));
        assertEquals("week", trip.getString("durationDetails"));
        TripReaderActivity reader = start(TripReaderActivity.class, next);
        assertTrue(textShown(reader.getWindow().getDecorView(), "Road to Porto"));
    }

    @Test
    public void theTitleAndTheDurationAreChecked() {
        loginAs("alice", "alice-pass");
        NewTripTitleActivity titleScreen = start(NewTripTitleActivity.class);
        titleScreen.findViewById(R.id.new_trip_title_button_next).performClick();
        // An empty title is refused with a toast that mentions the allowed range of 1 to 50.
        assertTrue(latestToast(), latestToast().contains("1 to 50"));
        EditText title = titleScreen.findViewById(R.id.new_trip_title_input);
        title.setText("y".repeat(70));
        // The input itself caps the length: 70 typed characters leave 50.
        assertEquals(50, title.getText().length());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The date screen is started directly, with the title it would have received from the
        // title screen.
        Intent toDate = new Intent(app, NewTripDateActivity.class).putExtra(NewTripDateActivity.EXTRA_TITLE, "Short");
        NewTripDateActivity date = start(NewTripDateActivity.class, toDate);
        ((EditText) date.findViewById(R.id.new_trip_date_input_period_duration)).setText("0");
        date.findViewById(R.id.new_trip_date_button_create).performClick();
        assertEquals(app.getString(R.string.new_trip_message_error_duration), latestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRefusedOrUnsentCreationLeavesNoTrip() throws Exception {
        loginAs("alice", "alice-pass");
        int before;
        synchronized (server.state()) {
            // With the server's limit lowered to 5, the 16-character title passes the client's 1
            // to 50 check but is refused by the server.
            server.state().conf.put("titleSizeMax", 5);
            before = server.state().trips.size();
        }
        NewTripPrivacyActivity privacy = fillUpToPrivacy("Too long a title", "3");
        privacy.findViewById(R.id.new_trip_privacy_button_create).performClick();
        // The toast shows the server's own refusal text.
        waitUntil(() -> "The title is empty or too long".equals(latestToast()));
        // After a refusal the create button is enabled again, so the same screen can be used for
        // the retry below.
        assertTrue(privacy.findViewById(R.id.new_trip_privacy_button_create).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());

        server.stop();
        privacy.findViewById(R.id.new_trip_privacy_button_create).performClick();
        waitUntil(() -> app.getString(R.string.common_error_message_network).equals(latestToast()));
        synchronized (server.state()) {
            // Neither the refused nor the unsent creation added a trip to the server.
            assertEquals(before, server.state().trips.size());
        }
    }
}
