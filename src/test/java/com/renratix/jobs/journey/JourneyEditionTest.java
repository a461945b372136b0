/*
 * Exercises journey editing. From the planner's menu, the edition form is opened, then changed and
 * saved or the journey deleted. From the timeline, an undated journey is given a start date before
 * its planner opens. Each test checks both the journey the server stores, read back as JSON, and
 * what the screens show. openEdition waits until the form has loaded the journey before any field
 * is touched, and pickDate drives the platform date picker and checks the formatted result.
 */
package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.R;
import com.renratix.activities.JourneyActivity;
import com.renratix.activities.JourneyDateEditionActivity;
import com.renratix.activities.JourneyEditionActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.adapters.JourneyAdapter;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** A journey edited or deleted from the planner's gear, and a journey dated from the timeline, then planned. */
public class JourneyEditionTest extends JourneyJobTestCase {

    /**
     * EDIT is the planner menu id that opens the form and SAVE is the form's save id; ORANGE is a
     * child index in the colour container, counted in the order listed here.
     */
    private static final int EDIT = 1001, SAVE = 0, ORANGE = 7; // MainColorEditionView: black brown blue purple turquoise pink green orange beige

    @Test
    public void journeyRenamedRedatedGivenACountryAndAColour() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        planner.onOptionsItemSelected(new RoboMenuItem(EDIT));
        JourneyEditionActivity edition = openEdition();
        assertEquals("Summer in Portugal", ((EditText) edition.findViewById(R.id.journey_edition_title)).getText().toString());
        ((EditText) edition.findViewById(R.id.journey_edition_title)).setText("Portugal and Spain");
        // The start is set ten days after today, so the chosen date is always in the future.
        LocalDate begin = LocalDate.now().plusDays(10);
        pickDate(edition, begin);
        // Adding a crossroad opens a list dialog; idling lets it show before it is fetched as the
        // latest dialog.
        edition.findViewById(R.id.journey_edition_crossroad_button_add).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        countries.getListView().performItemClick(null, 5, 5); // Spain
        ((ViewGroup) edition.findViewById(R.id.journey_edition_color_container)).getChildAt(ORANGE).performClick();
        edition.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(edition);

        JSONObject journey = journeyOnServer(20);
        assertEquals("Portugal and Spain", journey.getString("name"));
        assertEquals(begin.toString(), journey.getString("beginAt"));
        // Quotes are stripped so the ids compare the same whether they are stored as strings or
        // numbers; the list is expected to read 103 then 106.
        assertEquals("[103,106]", journey.getJSONArray("crossroads").toString().replace("\"", ""));
        assertEquals("orange", journey.getString("mainColor"));
        // Row 0 is the journey header and must show the new name; the day-0 header's add-day
        // button must be drawn in #EF6C00 after orange was chosen.
        assertEquals("Portugal and Spain", ((TextView) rowAt(plannerList(planner), 0).findViewById(R.id.journey_header_title)).getText().toString());
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) plannerList(planner).getParent()).getAdapter();
        TextView addDay = rowAt(plannerList(planner), adapter.getPositionOfDayHeader(0)).findViewById(R.id.day_header_button_add_day);
        assertEquals(Color.parseColor("#EF6C00"), addDay.getCurrentTextColor());
    }

    @Test
    public void journeyDeletedBackToTheTimeline() {
        JourneyActivity planner = openAlicePlanner();
        planner.onOptionsItemSelected(new RoboMenuItem(EDIT));
        JourneyEditionActivity edition = openEdition();
        // Deleting asks for confirmation. Once it is confirmed, the timeline starts and the server
        // holds neither journey 20 nor its card 301.
        edition.findViewById(R.id.journey_edition_item_delete).performClick();
        confirm();
        assertEquals(TimelineActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(journeyOnServer(20));
        assertNull(cardOnServer(301));
    }

    @Test
    public void undatedJourneyGetsItsStartDateThenOpensThePlanner() {
        // The journey is tapped on another account's timeline; because it has no start date, the
        // tap leads to the dating form rather than the planner.
        Intent intent = tapJourneyOnTimeline("bob", "bob-pass", "Highlands");
        assertEquals(JourneyDateEditionActivity.class.getName(), intent.getComponent().getClassName());
        JourneyDateEditionActivity dating = start(JourneyDateEditionActivity.class, intent);
        LocalDate begin = LocalDate.now().plusDays(30);
        pickDate(dating, begin);
        // The end field follows the start, one day later.
        assertEquals(dmy(begin.plusDays(1)), ((TextView) dating.findViewById(R.id.end_value)).getText().toString());
        dating.findViewById(R.id.journey_date_edition_save).performClick();
        Intent next = nextStarted();
        assertEquals(JourneyActivity.class.getName(), next.getComponent().getClassName());
        // Saving starts the planner and stores the start date on journey 21; the planner that
        // opens lists the journey's card below header row 0.
        assertEquals(begin.toString(), journeyOnServer(21).optString("beginAt"));
        JourneyActivity planner = start(JourneyActivity.class, next);
        assertTrue(positionOf(plannerList(planner), R.id.card_title, "Hike Ben Nevis") > 0);
    }

    /** Rules: an empty name is refused by the server and the form stays; without the server the form says it is unavailable. */
    @Test
    public void refusedOrUnreachableEdition() {
        JourneyActivity planner = openAlicePlanner();
        planner.onOptionsItemSelected(new RoboMenuItem(EDIT));
        JourneyEditionActivity edition = openEdition();
        ((EditText) edition.findViewById(R.id.journey_edition_title)).setText(" ");
        // A name of a single space is refused: the form stays open and the server keeps the old
        // name.
        edition.onOptionsItemSelected(new RoboMenuItem(SAVE));
        waitUntil(() -> "The name is empty".equals(latestToast()));
        assertTrue(!edition.isFinishing());
        assertEquals("Summer in Portugal", journeyOnServer(20).optString("name"));

        // With the server stopped, a freshly started form shows the unavailable label while its
        // form container is gone.
        server.stop();
        JourneyEditionActivity offline = start(JourneyEditionActivity.class, new Intent(app, JourneyEditionActivity.class).putExtra("journeyId", 20));
        waitUntil(() -> offline.findViewById(R.id.journey_edition_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.journey_edition_form_container).getVisibility());
    }

    /**
     * Waits for the form container to show and the title to be filled, so that no field is read or
     * changed before the journey's data arrives.
     */
    private JourneyEditionActivity openEdition() {
        JourneyEditionActivity edition = openFromPlanner(JourneyEditionActivity.class);
        waitUntil(() -> edition.findViewById(R.id.journey_edition_form_container).getVisibility() == View.VISIBLE
                && ((TextView) edition.findViewById(R.id.journey_edition_title)).length() > 0);
        return edition;
    }

    /** Taps the start date and sets the date picker it opens. */
    private static void pickDate(android.app.Activity screen, LocalDate date) {
        screen.findViewById(R.id.start_value).performClick();
        // Idling lets the dialog open before it is fetched; the idle after the positive button
        // lets the field update before the final check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(dmy(date), ((TextView) screen.findViewById(R.id.start_value)).getText().toString());
    }

    private static String dmy(LocalDate d) {
        // Gives a two-digit day and month and the full year, separated by " / ": day 5 of month 3
        // gives "05 / 03 / " followed by the year.
        return String.format("%02d / %02d / %d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }
}
