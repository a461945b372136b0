package com.renratix.activities;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renratix.R;

/**
 * Read-only map of one point: a marker with the place name, the camera at the given zoom.
 * Extras: "latitude" and "longitude" (double), "zoom" (int), "label" (String).
 */
public class MapActivity extends CommonActivity implements OnMapReadyCallback {

    private double latitude;
    private double longitude;
    private int zoom;
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectDeprecatedAppVersion()) {
            return;
        }

        setContentView(R.layout.activity_map);

        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        zoom = getIntent().getIntExtra("zoom", 10);
        label = getIntent().getStringExtra("label");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // The marker and the camera are set once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng position = new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions().position(position).title(label));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
    }
}
