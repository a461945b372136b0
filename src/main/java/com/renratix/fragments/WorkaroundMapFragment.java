package com.renratix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment telling its listener when a touch starts or moves on the map, so that a
 * surrounding ScrollView can be told to leave the gesture to the map.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        // The map is wrapped in a transparent layout that sees every touch before the map does.
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        if (mapView != null) {
            wrapper.addView(mapView);
        }
        return wrapper;
    }

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Reports ACTION_DOWN and ACTION_MOVE to the listener, then lets the touch go on as usual.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (listener != null) {
                        listener.onTouch();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
