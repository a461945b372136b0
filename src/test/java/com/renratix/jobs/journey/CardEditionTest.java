/*
 * Drives the trip planner and its card forms through Robolectric against the server in `server`,
 * checking both what the server stores and what the planner list shows. Each test opens the
 * planner and starts a form, either from a day header's button or by tapping a card row. It fills
 * the form through the helpers below, saves with a menu item id, returns to the planner and reads
 * the stored card back as JSON. The helpers replay user taps: opening a day header's bar,
 * answering the place picker's result, reading map markers once the map callback has run, and
 * choosing a period, time or mode. Reads and changes of the server state are made inside blocks
 * synchronized on that state object.
 */
package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renratix.R;
import com.renratix.activities.AccommodationCardEditionActivity;
import com.renratix.activities.ActivityCardEditionActivity;
import com.renratix.activities.JourneyActivity;
import com.renratix.activities.RentalCardEditionActivity;
import com.renratix.activities.SiteCardEditionActivity;
import com.renratix.activities.TransportCardEditionActivity;
import com.renratix.adapters.JourneyAdapter;
import com.renratix.view.journey.CardIcoView;
import com.renratix.view.journey.PriceView;
import com.renratix.view.journey.StatusView;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Each kind of card created from the planner, then changed; a card deleted; the rules of the card forms. */
public class CardEditionTest extends JourneyJobTestCase {

    /**
     * Item ids handed to onOptionsItemSelected through RoboMenuItem: 0 saves the form and 1
     * deletes the card being edited, as cardDeletedFromItsForm shows.
     */
    private static final int SAVE = 0, DELETE = 1;
    /**
     * Child indexes, counted from 0 in a form's status bar; the stored status values the tests
     * expect, booked and paid, match the chip order listed here.
     */
    private static final int BOOKED = 2, PAID = 4; // StatusEditionView chips: maybe, to-book, booked, deposit, paid, in-situ

    @Test
    public void activityCardCreatedThenGivenPlacePeriodCostAndStatus() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        // The card is created from the add-activity button of day index 2 with only a title typed,
        // so the server copy must carry startInDay 2 and the planner must list the row under that
        // day's header.
        dayButton(planner, 2, R.id.day_header_button_add_activity).performClick();
        ActivityCardEditionActivity create = openFromPlanner(ActivityCardEditionActivity.class);
        ((EditText) create.findViewById(R.id.activity_card_edition_title)).setText("Tram 28");
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(create);
        JSONObject card = newCard("activity");
        assertEquals("Tram 28", card.getString("title"));
        assertEquals(2, card.getInt("startInDay"));
        assertEquals(2, dayOfRow(planner, "Tram 28"));

        // Tapping the row's day container reopens the same card in its form for editing.
        rowWithText(plannerList(planner), R.id.card_title, "Tram 28").findViewById(R.id.day_container).performClick();
        ActivityCardEditionActivity edit = openFromPlanner(ActivityCardEditionActivity.class);
        pickPlace(edit, R.id.activity_card_edition_place_selector, "Alfama", 38.7118, -9.1300);
        assertEquals("Alfama", markers(edit, R.id.activity_card_edition_map).get(0).getTitle());
        // Evening is chosen as a period rather than a clock time; the row is still expected to
        // show its time field afterwards.
        choosePeriod(edit, R.id.activity_card_edition_start_in_time_trigger, R.id.period_time_edition_evening);
        ((EditText) edit.findViewById(R.id.activity_card_edition_price)).setText("12");
        ((Spinner) edit.findViewById(R.id.activity_card_edition_price_spinner)).setSelection(1); // EUR, USD
        ((ViewGroup) edit.findViewById(R.id.activity_card_edition_status_button)).getChildAt(BOOKED).performClick();
        edit.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(edit);

        // The card is re-read by its id so the assertions see the edited card; spinner position 1
        // is expected to be stored as currency 4 and the row to show the price as 12 $.
        card = cardOnServer(card.getInt("id"));
        assertEquals("Alfama", card.getString("startInLocationName"));
        assertEquals(38.7118, card.getDouble("startInLatitude"), 1e-6);
        assertEquals("evening", card.getString("startInPeriod"));
        assertEquals(12, card.getInt("cost"));
        assertEquals(4, card.getInt("costCurrency"));
        assertEquals("booked", card.getString("status"));
        View row = rowWithText(plannerList(planner), R.id.card_title, "Tram 28");
        assertEquals("12 $", ((PriceView) row.findViewById(R.id.card_price)).exportValue());
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_status).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_time).getVisibility());
    }

    @Test
    public void siteCardCreatedAtAPlaceShownOnTheMapThenTimed() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        // Day index 0 through the add-site button; no title is typed, so the planner row is
        // expected to be titled by the picked place's name.
        dayButton(planner, 0, R.id.day_header_button_add_site).performClick();
        SiteCardEditionActivity create = openFromPlanner(SiteCardEditionActivity.class);
        pickPlace(create, R.id.site_card_edition_start_in_place_selector, "Jerónimos Monastery", 38.6979, -9.2068);
        List<MarkerOptions> markers = markers(create, R.id.site_card_edition_map);
        // Exactly one marker is expected, placed at the picked longitude.
        assertEquals(1, markers.size());
        assertEquals(-9.2068, markers.get(0).getPosition().longitude, 1e-6);
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(create);
        JSONObject card = newCard("site");
        assertEquals("Jerónimos Monastery", card.getString("startInLocationName"));
        assertEquals(0, card.getInt("startInDay"));
        assertEquals(0, dayOfRow(planner, "Jerónimos Monastery"));

        rowWithText(plannerList(planner), R.id.card_title, "Jerónimos Monastery").findViewById(R.id.day_container).performClick();
        SiteCardEditionActivity edit = openFromPlanner(SiteCardEditionActivity.class);
        assertEquals("Jerónimos Monastery", ((TextView) edit.findViewById(R.id.site_card_edition_start_in_place_selector)).getText().toString());
        // Hour 10 and minute 30 set on the picker come back from the server as 10:30:00 and appear
        // on the row as 10:30.
        chooseTime(edit, R.id.site_card_edition_start_in_time_trigger, 10, 30);
        ((ViewGroup) edit.findViewById(R.id.site_card_edition_status_button)).getChildAt(PAID).performClick();
        edit.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(edit);
        card = cardOnServer(card.getInt("id"));
        assertEquals("10:30:00", card.getString("startInAt"));
        assertEquals("paid", card.getString("status"));
        View row = rowWithText(plannerList(planner), R.id.card_title, "Jerónimos Monastery");
        assertEquals("10:30", ((TextView) row.findViewById(R.id.card_time)).getText().toString());
    }

    @Test
    public void rentalCardCreatedOverDaysBetweenTwoPlacesThenPriced() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        dayButton(planner, 1, R.id.day_header_button_add_rent).performClick();
        RentalCardEditionActivity create = openFromPlanner(RentalCardEditionActivity.class);
        ((Spinner) create.findViewById(R.id.rental_card_edition_finish_date_spinner)).setSelection(3);
        clickMode(create.findViewById(R.id.rental_card_edition_mode_edition), "bicycle");
        pickPlace(create, R.id.rental_card_edition_start_in_place_selector, "Cascais", 38.6968, -9.4215);
        pickPlace(create, R.id.rental_card_edition_finish_in_place_selector, "Sintra", 38.8029, -9.3817);
        // Pick-up and drop-off places give two markers on the form's map.
        assertEquals(2, markers(create, R.id.rental_card_edition_map).size());
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(create);
        JSONObject card = newCard("rental");
        assertEquals(1, card.getInt("startInDay"));
        assertEquals(3, card.getInt("finishOutDay"));
        assertEquals("bicycle", card.getString("transportMode"));
        assertEquals("Sintra", card.getString("finishInLocationName"));
        // The row is titled from the pick-up place with a "Pick-up: " prefix.
        View start = rowWithText(plannerList(planner), R.id.card_title, "Pick-up: Cascais");
        assertNotNull(start);

        start.findViewById(R.id.day_container).performClick();
        RentalCardEditionActivity edit = openFromPlanner(RentalCardEditionActivity.class);
        ((EditText) edit.findViewById(R.id.rental_card_edition_price)).setText("60");
        edit.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(edit);
        card = cardOnServer(card.getInt("id"));
        assertEquals(60, card.getInt("cost"));
        assertEquals(1, card.getInt("costCurrency"));
        assertEquals(3, card.getInt("finishOutDay"));
        assertEquals("60 €", ((PriceView) rowWithText(plannerList(planner), R.id.card_title, "Pick-up: Cascais").findViewById(R.id.card_price)).exportValue());
    }

    @Test
    public void transportCardCreatedWithModePlacesAndPeriodThenNamed() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        dayButton(planner, 3, R.id.day_header_button_add_transport).performClick();
        TransportCardEditionActivity create = openFromPlanner(TransportCardEditionActivity.class);
        clickMode(create.findViewById(R.id.transport_card_edition_mode_edition), "train");
        pickPlace(create, R.id.transport_card_edition_start_in_place_selector, "Porto Campanhã", 41.1486, -8.5856);
        pickPlace(create, R.id.transport_card_edition_start_out_place_selector, "Lisboa Oriente", 38.7679, -9.0991);
        assertEquals(2, markers(create, R.id.transport_card_edition_map).size());
        choosePeriod(create, R.id.transport_card_edition_start_in_time_trigger, R.id.period_time_edition_morning);
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(create);
        JSONObject card = newCard("transport");
        assertEquals(3, card.getInt("startInDay"));
        assertEquals("train", card.getString("transportMode"));
        assertEquals("Lisboa Oriente", card.getString("startOutLocationName"));
        assertEquals("morning", card.getString("startInPeriod"));
        // With no name typed, the row is titled from the departure and arrival names joined by an
        // arrow.
        assertEquals(3, dayOfRow(planner, "Porto Campanhã → Lisboa Oriente"));

        // The form is reopened from that row; a name typed there becomes the card's title, and the
        // renamed row stays under day 3.
        rowWithText(plannerList(planner), R.id.card_title, "Porto Campanhã → Lisboa Oriente").findViewById(R.id.day_container).performClick();
        TransportCardEditionActivity edit = openFromPlanner(TransportCardEditionActivity.class);
        ((EditText) edit.findViewById(R.id.activity_card_edition_name_field)).setText("Alfa Pendular");
        ((EditText) edit.findViewById(R.id.transport_card_edition_price)).setText("31");
        edit.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(edit);
        card = cardOnServer(card.getInt("id"));
        assertEquals("Alfa Pendular", card.getString("title"));
        assertEquals(31, card.getInt("cost"));
        assertEquals(3, dayOfRow(planner, "Alfa Pendular"));
    }

    @Test
    public void accommodationCreatedForANightThenRepriced() throws Exception {
        // Card 305 is dropped from both the card map and journey 20's layout, so a night row shows
        // the set-title label.
        synchronized (server.state()) { // the last night has no accommodation
            server.state().cards.remove(305);
            server.state().removeFromLayout(server.state().journeys.get(20), 305);
        }
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        String noTitle = planner.getString(R.string.journey_night_label_set_title);
        // Tapping the container of the row showing that label opens a form that creates a new
        // accommodation card.
        rowWithText(list, R.id.night_card_title, noTitle).findViewById(R.id.night_card_card_container).performClick();
        AccommodationCardEditionActivity create = openFromPlanner(AccommodationCardEditionActivity.class);
        pickPlace(create, R.id.accommodation_card_edition_start_in_place_selector, "Porto Ribeira", 41.1407, -8.6133);
        assertEquals(1, markers(create, R.id.accommodation_card_edition_map).size());
        ((EditText) create.findViewById(R.id.accommodation_card_edition_price)).setText("80");
        ((ViewGroup) create.findViewById(R.id.accommodation_card_edition_status_button)).getChildAt(BOOKED).performClick();
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        planner = backToPlanner(create);
        // The new stay runs from startInDay 2 to finishOutDay 3, and its night row is titled by
        // the place and priced 80 €.
        JSONObject card = newCard("accommodation");
        assertEquals(2, card.getInt("startInDay"));
        assertEquals(3, card.getInt("finishOutDay"));
        assertEquals("booked", card.getString("status"));
        View night = rowWithText(plannerList(planner), R.id.night_card_title, "Porto Ribeira");
        assertEquals("80 €", ((PriceView) night.findViewById(R.id.night_card_price)).exportValue());

        // The existing card 301 is edited next, and its form must show the saved place before the
        // price is changed.
        rowWithText(plannerList(planner), R.id.night_card_title, "Casa do Largo").findViewById(R.id.night_card_card_container).performClick();
        AccommodationCardEditionActivity edit = openFromPlanner(AccommodationCardEditionActivity.class);
        assertEquals("Casa do Largo", ((TextView) edit.findViewById(R.id.accommodation_card_edition_start_in_place_selector)).getText().toString());
        ((EditText) edit.findViewById(R.id.accommodation_card_edition_price)).setText("260");
        edit.onOptionsItemSelected(new RoboMenuItem(SAVE));
        backToPlanner(edit);
        // Card 301 is read by its fixed id: the new price is stored and start day 0 is unchanged.
        JSONObject casa = cardOnServer(301);
        assertEquals(260, casa.getInt("cost"));
        assertEquals(0, casa.getInt("startInDay"));
        assertEquals(2, casa.getInt("finishOutDay")); // the stay is kept: two nights
    }

    @Test
    public void cardDeletedFromItsForm() {
        JourneyActivity planner = openAlicePlanner();
        // The card titled Fado evening is opened from its row, and the form must show its saved
        // title before the delete.
        rowWithText(plannerList(planner), R.id.card_title, "Fado evening").findViewById(R.id.day_container).performClick();
        ActivityCardEditionActivity edit = openFromPlanner(ActivityCardEditionActivity.class);
        assertEquals("Fado evening", ((EditText) edit.findViewById(R.id.activity_card_edition_title)).getText().toString());
        edit.onOptionsItemSelected(new RoboMenuItem(DELETE));
        planner = backToPlanner(edit);
        // After the delete the server has no card 303, and positionOf returns -1 because no row
        // carries the title.
        assertEquals(null, cardOnServer(303));
        assertEquals(-1, positionOf(plannerList(planner), R.id.card_title, "Fado evening"));
    }

    /** Rules: the server's refusal or a network failure keeps the form open for another try; the stay needs a night. */
    @Test
    public void refusedOrFailedSavesKeepTheFormOpen() {
        JourneyActivity planner = openAlicePlanner();
        dayButton(planner, 0, R.id.day_header_button_add_activity).performClick();
        ActivityCardEditionActivity create = openFromPlanner(ActivityCardEditionActivity.class);
        create.onOptionsItemSelected(new RoboMenuItem(SAVE)); // no title
        // The refusal is not in place right after the click, so the toast is awaited with
        // waitUntil; the activity must not be finishing, which means the form stays open.
        waitUntil(() -> "The title is empty".equals(latestToast()));
        assertTrue(!create.isFinishing());

        ((EditText) create.findViewById(R.id.activity_card_edition_title)).setText("Tram 28");
        // With the server stopped, the same save ends with the network error message, and again
        // the form stays open.
        server.stop();
        create.onOptionsItemSelected(new RoboMenuItem(SAVE));
        waitUntil(() -> create.getString(R.string.common_error_message_network).equals(latestToast()));
        assertTrue(!create.isFinishing());

        AccommodationCardEditionActivity night = start(AccommodationCardEditionActivity.class, new Intent(app, AccommodationCardEditionActivity.class)
                .putExtra("journeyId", 20).putExtra("cardId", 301).putExtra("dayIndex", 0));
        ((Spinner) night.findViewById(R.id.accommodation_card_edition_start_date_spinner)).setSelection(2);
        ((Spinner) night.findViewById(R.id.accommodation_card_edition_finish_date_spinner)).setSelection(0);
        // The night form for card 301 is started straight from an intent. Start position 2 with
        // finish position 0 puts the end before the start, and idling the main looper lets the
        // duration label switch to the error text before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(night.getString(R.string.journey_label_duration_selected_error),
                ((TextView) night.findViewById(R.id.accommodation_card_edition_duration_label)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** A button of a day header's bar, the bar opened as the user does. */
    private static View dayButton(JourneyActivity planner, int day, int buttonId) {
        // The list's parent is cast to DragListView to reach the JourneyAdapter, which gives the
        // adapter position of the day's header.
        RecyclerView list = plannerList(planner);
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        View header = rowAt(list, adapter.getPositionOfDayHeader(day));
        // The add button opens the header's bar first; the returned button belongs to that bar,
        // and the caller still has to click it.
        header.findViewById(R.id.day_header_button_add).performClick();
        return header.findViewById(buttonId);
    }

    /** The day under which the planner shows the card of that title. */
    private static int dayOfRow(JourneyActivity planner, String title) {
        RecyclerView list = plannerList(planner);
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        int p = positionOf(list, R.id.card_title, title);
        // Fails the test when no row shows the title.
        assertTrue(title + " not shown", p >= 0);
        int day = -1;
        while (adapter.getPositionOfDayHeader(day + 1) >= 0 && adapter.getPositionOfDayHeader(day + 1) < p) day++;
        return day;
    }

    /** The card of that type the stand-in created in this test. */
    private JSONObject newCard(String type) {
        // Reads under the state's lock, like the other accesses to the state.
        synchronized (server.state()) {
            for (JSONObject c : server.state().cards.values()) {
                // Ids at or above 100000 are taken as cards made during the test; among several
                // matches, the first one met in the map's iteration order is returned.
                if (c.optInt("id") >= 100000 && type.equals(c.optString("type"))) return com.renratix.standin.Store.copy(c);
            }
        }
        // Reached only when no card of that type has such an id.
        throw new AssertionError("no new " + type + " card on the server");
    }

    /** Taps the place field and answers the Places picker it opens. */
    private static void pickPlace(Activity form, int selectorId, String name, double lat, double lng) {
        // Clicking the selector must start an activity for a result with the Places picker's
        // action; that request is taken from the shadow activity.
        form.findViewById(selectorId).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, asked.intent.getAction());
        // The reply is fed back as RESULT_OK, with the name and coordinates under the picker's
        // extra keys; the field must then show the name.
        shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_NAME, name).putExtra(PlaceAutocomplete.EXTRA_LAT, lat).putExtra(PlaceAutocomplete.EXTRA_LNG, lng));
        assertEquals(name, ((TextView) form.findViewById(selectorId)).getText().toString());
    }

    /**
     * Returns the markers on a form's map after its callback has run, and fails if the map
     * fragment is hidden.
     */
    private static List<MarkerOptions> markers(FragmentActivity form, int mapId) {
        // Idling first lets queued work on the main looper finish before the fragment is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SupportMapFragment fragment = (SupportMapFragment) form.getSupportFragmentManager().findFragmentById(mapId);
        assertTrue("map hidden", !fragment.isHidden());
        // A one-element array lets the lambda hand the map out, because a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The second idle runs the getMapAsync callback, so map[0] is filled before getMarkers is
        // called.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0].getMarkers();
    }

    /**
     * Opens the period dialog from its trigger and clicks the chosen period in the most recently
     * shown dialog.
     */
    private static void choosePeriod(Activity form, int triggerId, int periodId) {
        form.findViewById(triggerId).performClick();
        ShadowDialog.getLatestDialog().findViewById(periodId).performClick();
    }

    /**
     * Sets the hour and minute on the dialog's picker, then confirms with the dialog's time
     * button; both lookups use the latest dialog, which is the one the trigger opened.
     */
    private static void chooseTime(Activity form, int triggerId, int hour, int minute) {
        form.findViewById(triggerId).performClick();
        TimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.time_period_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        ShadowDialog.getLatestDialog().findViewById(R.id.time_period_edition_time_button).performClick();
    }

    /**
     * Searches only the direct children and skips any that are not CardIcoView. It clicks the
     * first child whose mode equals the name, and fails the test if none matches.
     */
    private static void clickMode(ViewGroup modes, String mode) {
        for (int i = 0; i < modes.getChildCount(); i++) {
            View v = modes.getChildAt(i);
            if (v instanceof CardIcoView && mode.equals(((CardIcoView) v).getMode())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no mode " + mode);
    }
}
