/*
 * Opens a trip in the reader, finds the first photo or place view among its rows, taps it, and
 * checks the screen it starts. That is either the gallery pager with its titled photos or the map
 * with one marker and the camera on the place. firstInRows scrolls through the rows so that views
 * further down are bound before they are searched.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renratix.R;
import com.renratix.activities.GalleryActivity;
import com.renratix.activities.MapActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.view.EditableImageView;
import com.renratix.view.LocationView;

import org.junit.Test;

/** A step's photos in the full-screen gallery, and a step's place on the map. */
public class StepMediaJobTest extends ReadingTestCase {

    /** The first view of the type in the reader's rows, scrolling down to it. */
    private static <T extends View> T firstInRows(TripReaderActivity reader, Class<T> type) {
        // Rows are bound only when scrolled to, so each position is brought into view before it is
        // searched; finding none fails with the type's simple name.
        RecyclerView list = reader.findViewById(R.id.trip_message_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            T found = find(row(list, i), type);
            if (found != null) return found;
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the reader");
    }

    @Test
    public void aTappedPhotoOpensFullScreenAndSwipesToTheNext() throws Exception {
        synchronized (server.state()) {
            // Step 120 is rewritten before login as a figure with two titled images, so the reader
            // fetches them.
            server.state().messages.get(120).put("message", "<main><figure>"
                    + "<image width=\"2000\" height=\"1500\" url=\"{base}media/2000/waverley.jpg\" title=\"Waverley platform\"/>"
                    + "<image width=\"2000\" height=\"1500\" url=\"{base}media/2000/viaduct.jpg\" title=\"The viaduct\"/>"
                    + "</figure></main>".replace("{base}", server.baseUrl()));
        }
        loginAs("alice", "alice-pass");
        TripReaderActivity reader = openReader(12, "bob/scotland-by-train");
        firstInRows(reader, EditableImageView.class).performClick();
        Intent next = nextStarted();
        assertScreen(GalleryActivity.class, next);
        // A default of -1 tells a missing extra apart from the expected first photo, position 0.
        assertEquals(0, next.getIntExtra("photoPosition", -1));

        GalleryActivity gallery = start(GalleryActivity.class, next);
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        // The pager holds both images of the figure and starts on the one tapped.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // A photo's title shows once the photo has loaded.
        waitUntil(() -> listed(pager, "Waverley platform"));
        // The current item is 1 straight away, while the second title is waited for because it
        // shows only after its photo loads.
        pager.setCurrentItem(1, true);
        assertEquals(1, pager.getCurrentItem());
        waitUntil(() -> listed(pager, "The viaduct"));
    }

    @Test
    public void aStepsPlaceOpensTheMapWithItsMarker() {
        loginAs("bob", "bob-pass");
        TripReaderActivity reader = openReader(10, "alice/tour-of-japan");
        LocationView place = firstInRows(reader, LocationView.class);
        // The place view shows the location name "Tokyo".
        assertTrue(shows(place, "Tokyo"));
        place.performClick();
        Intent next = nextStarted();
        assertScreen(MapActivity.class, next);

        MapActivity map = start(MapActivity.class, next);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // A one-element array holds the map, because a lambda can capture only effectively final
        // locals.
        GoogleMap[] shown = new GoogleMap[1];
        fragment.getMapAsync(m -> shown[0] = m);
        // Idling the main looper delivers the getMapAsync callback before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown[0]);
        assertEquals(1, shown[0].getMarkers().size());
        assertEquals("Tokyo", shown[0].getMarkers().get(0).getTitle());
        // The marker's latitude and the camera's longitude are checked to within 1e-6, and the
        // zoom must be exactly 10.
        assertEquals(35.6762, shown[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(139.6503, shown[0].getCameraPosition().target.longitude, 1e-6);
        assertEquals(10f, shown[0].getCameraPosition().zoom, 0f);
    }
}
