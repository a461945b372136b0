// Stand-in for the Google Maps SDK's CameraUpdateFactory: builds camera moves to a point and zoom, or to fit a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    /**
     * Centres on the box. The zoom is a rough fit (each zoom level halves the degrees shown,
     * 360 at zoom 0); the padding in pixels is ignored since the stand-in map draws nothing.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double span = Math.max(latSpan, lngSpan);
        float zoom = span <= 0 ? 15 : (float) (Math.log(360 / span) / Math.log(2));
        zoom = Math.max(1, Math.min(20, zoom));
        LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
        return new CameraUpdate(new CameraPosition(centre, zoom));
    }
}
