/*
 * Drives Alice's planner for journey 20 end to end. Each test opens it from her timeline through
 * the shared base steps and acts on the rows of its drag list as a user would. It then waits until
 * the test server's copy of the journey or cards shows the change, and until the adapter's
 * positions follow it. Day rows are found with getPositionOfDayHeader, which answers -1 for a day
 * that does not exist; card and night rows are found with positionOf, which lays the list out row
 * by row. Drags skip touch input: drag takes the DragListView's private callback and listener by
 * reflection and calls them in the order of a real drag.
 */
package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.JourneyActivity;
import com.renratix.adapters.JourneyAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** The planner's days, cards and nights, drags, added/inserted/deleted days, share, links. */
public class JourneyPlannerTest extends JourneyJobTestCase {

    @Test
    public void plannerShowsTheDaysWithTheirCardsAndNights() {
        RecyclerView list = plannerList(openAlicePlanner());
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        // Days are numbered from 0, and the seeded journey has days 0 to 3, so day 4 has no
        // header.
        for (int d = 0; d < 4; d++) assertTrue("day " + d, adapter.getPositionOfDayHeader(d) >= 0);
        assertEquals(-1, adapter.getPositionOfDayHeader(4));
        int fado = positionOf(list, R.id.card_title, "Fado evening");
        // A card belongs to a day when its position falls between that day's header and the next
        // day's header, so the Fado evening card is checked to lie in day 1.
        assertTrue(fado > adapter.getPositionOfDayHeader(1) && fado < adapter.getPositionOfDayHeader(2));
        assertTrue(positionOf(list, R.id.card_title, "Paris CDG → Lisbon LIS") < adapter.getPositionOfDayHeader(1));
        // Night rows keep their title in a different view from card rows, so positionOf has to be
        // given night_card_title to find them.
        assertTrue(positionOf(list, R.id.night_card_title, "Casa do Largo") > 0);
        assertTrue(positionOf(list, R.id.night_card_title, "Porto flat") > adapter.getPositionOfDayHeader(2));
    }

    @Test
    public void cardDraggedToAnotherDayIsMovedThere() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        DragListView dragList = planner.findViewById(R.id.journey_list);
        JourneyAdapter adapter = (JourneyAdapter) dragList.getAdapter();
        int from = positionOf(list, R.id.card_title, "Fado evening");
        // Example: if day 0's header is at position 0 and the flight is at 1, then to is 2.
        int to = adapter.getPositionOfDayHeader(0) + 2; // between the flight and the check-in of day 0
        // Moves the card in the adapter, then ends the drag with both positions.
        drag(dragList, from, to);

        // The server keeps each day's cards in the journey's cards object, under the day index as
        // a string key. The move shows as the pair [303,"both"] at index 1 of day 0's array, right
        // after the flight at index 0, which matches the target slot.
        waitUntil(() -> "[303,\"both\"]".equals(journeyOnServer(20).optJSONObject("cards").optJSONArray("0").optString(1)));
        // Card 303 is the Fado evening card, and its own record now starts in day 0.
        assertEquals(0, cardOnServer(303).optInt("startInDay"));
        // Waiting until the row sits at the target slot checks that the list shows the card where
        // it was dropped once the server has answered.
        waitUntil(() -> positionOf(list, R.id.card_title, "Fado evening") == to);
        assertTrue(to < adapter.getPositionOfDayHeader(1));
    }

    @Test
    public void dayAddedAtTheEnd() {
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        // The add-day button sits in the footer, the last row. rowAt scrolls there first so that
        // its view holder exists.
        rowAt(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.journey_footer_button_add_day).performClick();
        // The day is only added after the popup is answered.
        confirm();
        // The journey grows from four days to five.
        waitUntil(() -> journeyOnServer(20).optInt("days") == 5);
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        // The new day is appended, so it takes index 4.
        waitUntil(() -> adapter.getPositionOfDayHeader(4) >= 0);
        assertEquals(planner.getString(R.string.day_menu_message_add_day), latestToast());
    }

    @Test
    public void dayInsertedBeforeADay() {
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        View header = rowAt(list, adapter.getPositionOfDayHeader(1));
        // The add button on a header reveals the add-day choice on that same header view, so both
        // taps go to one row.
        header.findViewById(R.id.day_header_button_add).performClick();
        header.findViewById(R.id.day_header_button_add_day).performClick();
        confirm();
        waitUntil(() -> journeyOnServer(20).optInt("days") == 5);
        // Inserting a day before day 1 shifts its card 303 on the server from day 1 to day 2.
        assertEquals(2, cardOnServer(303).optInt("startInDay"));
        waitUntil(() -> adapter.getPositionOfDayHeader(4) >= 0);
        // The inserted day takes index 1 and has no cards, so its header shows the empty label.
        View newDay = rowAt(list, adapter.getPositionOfDayHeader(1));
        assertEquals(View.VISIBLE, newDay.findViewById(R.id.day_header_label_empty).getVisibility());
        int fado = positionOf(list, R.id.card_title, "Fado evening");
        // The Fado evening card now lies between the headers of days 2 and 3.
        assertTrue(fado > adapter.getPositionOfDayHeader(2) && fado < adapter.getPositionOfDayHeader(3));
    }

    @Test
    public void dayDeletedWithItsCards() {
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        JourneyAdapter adapter = (JourneyAdapter) ((DragListView) list.getParent()).getAdapter();
        // Deletes day 1, which holds card 303.
        rowAt(list, adapter.getPositionOfDayHeader(1)).findViewById(R.id.day_header_button_delete).performClick();
        confirm();
        waitUntil(() -> journeyOnServer(20).optInt("days") == 3);
        // The server drops the day's cards along with the day, so card 303 is gone.
        assertEquals(null, cardOnServer(303));
        // Only days 0 to 2 remain, so the header of day 3 disappears.
        waitUntil(() -> adapter.getPositionOfDayHeader(3) < 0);
        assertEquals(-1, positionOf(list, R.id.card_title, "Fado evening"));
        assertEquals(planner.getString(R.string.day_menu_message_delete), latestToast());
    }

    @Test
    public void journeySharedAsText() {
        JourneyActivity planner = openAlicePlanner();
        // Selects the share item through onOptionsItemSelected with its menu id, so no toolbar has
        // to be laid out.
        planner.onOptionsItemSelected(new RoboMenuItem(1002));
        Intent chooser = nextStarted();
        // The send intent arrives wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text names the journey and ends with its public link: the server's base URL, then
        // the owner's login, then journey/20.
        assertTrue(text, text.contains("Summer in Portugal") && text.endsWith(server.baseUrl() + "alice/journey/20"));
    }

    @Test
    public void cardLinkOpenedAfterConfirmation() throws Exception {
        synchronized (server.state()) {
            // Sets the URL before the planner opens, so card 303's row is built with its link
            // shown.
            server.state().cards.get(303).put("url", "https://www.fado.example/tickets");
        }
        JourneyActivity planner = openAlicePlanner();
        View row = rowWithText(plannerList(planner), R.id.card_title, "Fado evening");
        View link = row.findViewById(R.id.card_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // The browser is only started after the popup is answered.
        confirm();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.fado.example/tickets", browser.getDataString());
    }

    /** Rules: only day cards are dragged, onto a day; a refused day insertion or a move that never reaches the server leaves the planner as the cache has it. */
    @Test
    public void refusedOrFailedChangesLeaveThePlannerAsItWas() throws Exception {
        JourneyActivity planner = openAlicePlanner();
        RecyclerView list = plannerList(planner);
        DragListView dragList = planner.findViewById(R.id.journey_list);
        JourneyAdapter adapter = (JourneyAdapter) dragList.getAdapter();
        // The callback is a private field of DragListView, read by reflection through field.
        DragListView.DragListCallback callback = (DragListView.DragListCallback) field(dragList, "mDragListCallback");
        // Day headers cannot be dragged, but a card can.
        assertTrue(!callback.canDragItemAtPosition(adapter.getPositionOfDayHeader(1)));
        int fado = positionOf(list, R.id.card_title, "Fado evening");
        assertTrue(callback.canDragItemAtPosition(fado));
        assertTrue(!callback.canDropItemAtPosition(adapter.getPositionOfDayHeader(1) - 1)); // onto a night

        synchronized (server.state()) { // the server no longer knows the journey as Alice's
            // Setting user 2 on journey 20 makes the next day insertion be refused.
            server.state().journeys.get(20).put("user", 2);
        }
        View header = rowAt(list, adapter.getPositionOfDayHeader(1));
        header.findViewById(R.id.day_header_button_add).performClick();
        TextView addDay = header.findViewById(R.id.day_header_button_add_day);
        addDay.performClick();
        confirm();
        // The refusal's message comes back as a toast.
        waitUntil(() -> "This journey does not exist".equals(latestToast()));
        assertTrue(addDay.getCurrentTextColor() != planner.getColor(R.color.white)); // the button is no longer shown pressed
        // No fifth day appears.
        assertEquals(-1, adapter.getPositionOfDayHeader(4));

        // With the server stopped, the move below cannot reach it.
        server.stop();
        // Same drop slot as in cardDraggedToAnotherDayIsMovedThere: right after day 0's flight.
        drag(dragList, fado, adapter.getPositionOfDayHeader(0) + 2);
        waitUntil(() -> planner.getString(R.string.common_error_message_network).equals(latestToast()));
        // After the network error, the card returns to the position it had before the drag.
        waitUntil(() -> positionOf(list, R.id.card_title, "Fado evening") == fado);
    }

    /** Drives the planner's own drag callbacks as the drag list does: start, hover the slot, move the row there, drop. */
    private static void drag(DragListView dragList, int from, int to) throws Exception {
        // Both members are private to DragListView, so they are read by reflection.
        DragListView.DragListCallback callback = (DragListView.DragListCallback) field(dragList, "mDragListCallback");
        DragListView.DragListListener listener = (DragListView.DragListListener) field(dragList, "mDragListListener");
        // Checks that the planner accepts the start and target positions before acting on them.
        assertTrue(callback.canDragItemAtPosition(from));
        listener.onItemDragStarted(from);
        assertTrue(callback.canDropItemAtPosition(to));
        // The row is moved in the adapter here, as the drag list would do while dragging, so the
        // adapter already has the new order when the drag ends.
        dragList.getAdapter().changeItemPosition(from, to);
        listener.onItemDragging(to, 0, 0);
        listener.onItemDragEnded(from, to);
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks the field up on DragListView.class rather than on the target's runtime class, so
        // it finds fields declared there. setAccessible is needed because they are private.
        Field f = DragListView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
