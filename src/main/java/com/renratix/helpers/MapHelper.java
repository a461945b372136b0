/*
 * Draws a path on a Google map as separate polyline segments, 8 pixels wide, one per consecutive
 * pair of points; n points give n-1 segments, and fewer than two give none.
 */
package com.renratix.helpers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapHelper {


    public static void drawLine(GoogleMap myMap, List<LatLng> searchResultCoordinates, int colorId) {

        for (int i = 0; i < searchResultCoordinates.size() - 1; i++) {
            myMap.addPolyline(new PolylineOptions()
                    .add(searchResultCoordinates.get(i), searchResultCoordinates.get(i + 1))
                    .width(8)
                    .color(colorId));
        }
    }
}
