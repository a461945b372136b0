/*
 * Checks that the planner's day headers show the cached forecast for the place of each day's
 * night. Each test signs in as Alice and opens her timeline, which makes the app fetch and cache
 * forecasts. It waits until the cache holds the entries it needs, and only then opens the planner
 * from the timeline row. The expected values are read back from the same cache, and the location
 * ids come from the app's own helper, so the keys match the ones the app caches under.
 */
package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.JourneyActivity;
import com.renratix.adapters.JourneyAdapter;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.OpenWeatherHelper;
import com.renratix.models.weather.WeatherToday;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;

import java.time.LocalDate;

/** The forecast of the nights' places, fetched when the timeline loads the journeys, cached, shown on the planner's days. */
public class WeatherTest extends JourneyJobTestCase {

    /**
     * Location ids of the two night places, built as the app builds them, so lookups here hit the
     * app's cache entries.
     */
    private static final String LISBON = OpenWeatherHelper.buildLocationIdFromCoordinates(38.7223, -9.1393);
    private static final String PORTO = OpenWeatherHelper.buildLocationIdFromCoordinates(41.1579, -8.6291);

    @Test
    public void forecastOfEachNightsPlaceShownOnItsDay() {
        JourneyActivity planner = openPlannerOnceWeatherIsCached(true);
        // Day 0's header is compared with Lisbon's entry one day ahead, and day 3's header with
        // Porto's entry four days ahead.
        WeatherToday lisbon = cached(LISBON, 1), porto = cached(PORTO, 4);
        View day0 = dayHeader(planner, 0), day3 = dayHeader(planner, 3);
        // Temperatures are shown with a leading space and a trailing degree sign.
        assertEquals(" " + lisbon.tempMax + "°", text(day0, R.id.day_header_weather_temp_value_max));
        assertEquals(" " + lisbon.tempMin + "°", text(day0, R.id.day_header_weather_temp_value_min));
        // The description is compared without case, so only its words must match.
        assertTrue(text(day0, R.id.day_header_weather_description).equalsIgnoreCase(lisbon.description));
        // The icon is only checked to be non-empty.
        assertTrue(text(day0, R.id.day_header_weather_icon).length() > 0);
        assertEquals(" " + porto.tempMax + "°", text(day3, R.id.day_header_weather_temp_value_max)); // the last day: its last night's place
    }

    /** Rules: a night with no position gives its day no forecast; only the cache is read by the planner. */
    @Test
    public void nightWithoutPositionHasNoForecast() {
        synchronized (server.state()) {
            // Card 301 loses its coordinates, so no location id can be built for its place.
            server.state().cards.get(301).remove("startInLatitude");
            server.state().cards.get(301).remove("startInLongitude");
        }
        // With no Lisbon forecast expected, the wait covers only Porto's entry.
        JourneyActivity planner = openPlannerOnceWeatherIsCached(false);
        // A day with no forecast leaves its temperature and description texts empty.
        assertEquals("", text(dayHeader(planner, 0), R.id.day_header_weather_temp_value_max));
        assertEquals("", text(dayHeader(planner, 1), R.id.day_header_weather_description));
        // Day 2 still shows a temperature, so only the days tied to card 301 lose their forecast.
        assertTrue(text(dayHeader(planner, 2), R.id.day_header_weather_temp_value_max).endsWith("°"));
    }

    private JourneyActivity openPlannerOnceWeatherIsCached(boolean withLisbon) {
        loginAs("alice", "alice-pass");
        com.renratix.activities.TimelineActivity timeline = start(com.renratix.activities.TimelineActivity.class);
        // Always waits for Porto's entry four days ahead, and for Lisbon's one day ahead only when
        // withLisbon is true.
        waitUntil(() -> cachedOrNull(PORTO, 4) != null && (!withLisbon || cachedOrNull(LISBON, 1) != null));
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        rowWithText(list, R.id.journey_line_title, "Summer in Portugal").findViewById(R.id.journey_line_container).performClick();
        return start(JourneyActivity.class, nextStarted());
    }

    private static WeatherToday cachedOrNull(String location, int daysFromToday) {
        // The date key is today plus the offset in ISO form, such as 2024-05-04 from
        // LocalDate.toString.
        return CacheDatabaseHelper.getInstance().getWeatherTodayByDateAndLocation(location, LocalDate.now().plusDays(daysFromToday).toString(), 48);
    }

    private static WeatherToday cached(String location, int daysFromToday) {
        WeatherToday w = cachedOrNull(location, daysFromToday);
        assertNotNull(w);
        return w;
    }

    private static View dayHeader(JourneyActivity planner, int day) {
        RecyclerView list = plannerList(planner);
        return rowAt(list, ((JourneyAdapter) ((DragListView) list.getParent()).getAdapter()).getPositionOfDayHeader(day));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
