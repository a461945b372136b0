// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when SupportMapFragment.getMapAsync has a map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
