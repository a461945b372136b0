// Stand-in for Play services' (old Places API) PlaceAutocomplete. IntentBuilder.build makes an intent
// with action ACTION_PICK_PLACE (no picker ships with the stand-in: a test, or an activity the app
// declares for that action, answers it). getPlace reads the place from the result intent's extras
// EXTRA_NAME (String), EXTRA_LAT and EXTRA_LNG (double); getStatus reads EXTRA_STATUS_MESSAGE.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    private PlaceAutocomplete() {
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }
    }

    /** The picked place, or null when the result has no name or position. */
    public static Place getPlace(Context context, Intent data) {
        if (data == null || data.getStringExtra(EXTRA_NAME) == null
                || !data.hasExtra(EXTRA_LAT) || !data.hasExtra(EXTRA_LNG)) {
            return null;
        }
        return new Place(data.getStringExtra(EXTRA_NAME),
                new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0)));
    }

    /** The error of a RESULT_ERROR result, or null without a result intent. */
    public static Status getStatus(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        return new Status(data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }
}
