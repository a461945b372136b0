/*
 * Tests the exploration screen: the grid of public trips, paging, search by place or by user, and
 * behaviour without network. explore() signs in, starts the screen and waits until the grid has
 * tiles and the progress bar is gone, which the other tests build on. Tile clicks and search
 * results are checked through the intents they start and the extras those carry. The two offline
 * tests differ only in whether an earlier load has left the trip list cached.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.renratix.R;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TripReaderActivity;

import org.junit.Test;

public class ExplorationJobTest extends ReadingTestCase {

    /**
     * A first load counts as done when the grid has at least one tile and the progress bar is no
     * longer visible.
     */
    private ExplorationActivity explore() {
        loginAs("alice", "alice-pass");
        ExplorationActivity screen = start(ExplorationActivity.class);
        GridView grid = screen.findViewById(R.id.exploration_selection_grid);
        waitUntil(() -> grid.getAdapter().getCount() > 0 && screen.findViewById(R.id.exploration_progress_bar).getVisibility() != View.VISIBLE);
        return screen;
    }

    private static View tile(GridView grid, int position) {
        // Grid children exist only for laid-out, visible tiles, so the adapter position is shifted
        // by the first visible position, e.g. position 5 with 3 first visible is child 2.
        layout(grid);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void publicTripsAreListedAndATileOpensTheTrip() {
        ExplorationActivity screen = explore();
        GridView grid = screen.findViewById(R.id.exploration_selection_grid);
        // Only the two public trips are listed.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(shows(tile(grid, 0), "Scotland by train"));
        assertTrue(shows(tile(grid, 1), "Tour of Japan"));
        tile(grid, 0).performClick();
        Intent next = nextStarted();
        assertScreen(TripReaderActivity.class, next);
        // The tile opens the reader with the trip's realUrl and tripId extras.
        assertEquals("bob/scotland-by-train", next.getStringExtra("realUrl"));
        assertEquals(12, next.getIntExtra("tripId", 0));
    }

    @Test
    public void theListIsLoadedPageByPage() {
        // With one trip per page, the grid must load a second page to reach two tiles.
        server.setPageSize(1);
        ExplorationActivity screen = explore();
        GridView grid = screen.findViewById(R.id.exploration_selection_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertTrue(shows(tile(grid, 1), "Tour of Japan"));
    }

    @Test
    public void aCrossroadFromTheSearchFiltersTheTrips() {
        ExplorationActivity screen = explore();
        EditText search = screen.findViewById(R.id.exploration_search);
        // "Jap" matches a single crossroad, Japan.
        search.setText("Jap");
        ListView crossroads = screen.findViewById(R.id.exploration_search_results_crossroad);
        waitUntil(() -> crossroads.getAdapter().getCount() == 1);
        layout(crossroads);
        assertTrue(shows(crossroads.getChildAt(0), "Japan"));
        // Tapping the crossroad narrows the grid to the trips there and puts the crossroad's name
        // in the search field.
        crossroads.getChildAt(0).performClick();
        GridView grid = screen.findViewById(R.id.exploration_selection_grid);
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertTrue(shows(tile(grid, 0), "Tour of Japan"));
        assertEquals("Japan", search.getText().toString());
    }

    @Test
    public void aUserFromTheSearchOpensTheProfile() {
        ExplorationActivity screen = explore();
        ((EditText) screen.findViewById(R.id.exploration_search)).setText("bob");
        // The user tab shows user results for the same typed text.
        screen.findViewById(R.id.exploration_search_tab_user).performClick();
        ListView users = screen.findViewById(R.id.exploration_search_results_user);
        waitUntil(() -> users.getAdapter().getCount() == 1);
        layout(users);
        assertTrue(shows(users.getChildAt(0), "bob"));
        users.getChildAt(0).performClick();
        Intent next = nextStarted();
        assertScreen(ProfileActivity.class, next);
        // The user row opens that user's profile with userId 2.
        assertEquals(2, next.getIntExtra("userId", 0));
    }

    @Test
    public void withoutNetworkTheCachedListIsShown() {
        // The online load fills the cache that the offline screen reads later.
        explore();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network reports the device as offline, and stopping the server makes
        // any request fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        ExplorationActivity offline = start(ExplorationActivity.class);
        GridView grid = offline.findViewById(R.id.exploration_selection_grid);
        // The cached tiles are present right after start, without waiting, and the unavailable
        // label stays hidden.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(shows(tile(grid, 1), "Tour of Japan"));
        assertFalse(offline.findViewById(R.id.exploration_label_unavailable).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedFirstLoadWithNothingCachedShowsTheUnavailablePage() {
        loginAs("alice", "alice-pass");
        // The server is stopped before any load, so nothing is cached and the first load fails.
        server.stop();
        ExplorationActivity screen = start(ExplorationActivity.class);
        waitUntil(() -> screen.findViewById(R.id.exploration_progress_bar).getVisibility() != View.VISIBLE);
        assertEquals(0, ((GridView) screen.findViewById(R.id.exploration_selection_grid)).getAdapter().getCount());
        // With nothing cached the grid stays empty, the unavailable label is shown and a network
        // toast appears.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exploration_label_unavailable).getVisibility());
        assertEquals(screen.getString(R.string.common_error_message_network), latestToast());
    }
}
