// Stand-in for the Google Maps SDK's SupportMapFragment: an androidx Fragment whose view is a plain grey
// area, and whose getMapAsync hands the caller this fragment's stand-in GoogleMap on the main looper.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(inflater.getContext());
        area.setBackgroundColor(Color.LTGRAY);
        return area;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
