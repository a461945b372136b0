/*
 * Holds a chosen or attached location and shows its name next to an icon. setLocation stores the
 * mode, id, coordinates and zoom. It also decides what a click does: in edit mode it starts
 * location selection in a MessageEditorActivity, otherwise it opens a map at the stored point.
 * addRequestParams later turns the stored state into request parameters by mode. That is an id for
 * MODE_SEARCH, coordinates and name for MODE_MAP, and nothing for MODE_RESET.
 */
package com.renratix.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.MapActivity;
import com.renratix.activities.MessageEditorActivity;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Navigation;

public class LocationView extends LinearLayout {
    private TextView ico;
    private TextView text;
    private CommonActivity commonActivity;

    /**
     * One of MODE_RESET, MODE_SEARCH or MODE_MAP; it decides what addRequestParams writes.
     */
    private int mode;
    private String name;
    /**
     * When false, a click in non-editable mode does nothing.
     */
    private boolean knownCoordinates;
    private double latitude, longitude;
    private int zoom;

    /**
     * Used only in MODE_SEARCH, where a value of zero or less is reported through ErrorHelper
     * instead of being sent.
     */
    private long locationId = 0;

    public static final int MODE_RESET = 0;
    public static final int MODE_SEARCH = 1;
    public static final int MODE_MAP = 2;

    public LocationView(Context context) {
        super(context);
        initializeViews(context);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }


    private void initializeViews(Context context) {
        mode = MODE_RESET;

        inflate(context, R.layout.view_location, this);
        ico = (TextView) findViewById(R.id.location_ico);
        text = (TextView) findViewById(R.id.location_text);

        // setEditable uses commonActivity for colors and the map Intent, so setLocation and
        // setInitEmptyLocation expect a CommonActivity host.
        if (context instanceof CommonActivity) {
            commonActivity = (CommonActivity) context;
        }
    }

    /**
     * Resets every field, hides the text through the empty name and leaves the view editable.
     */
    public void setInitEmptyLocation() {
        setLocation(MODE_RESET, "", 0, false, 0, 0, 0, true);
    }

    /**
     * Every field is replaced on each call, so no value from an earlier location carries over into
     * the new mode.
     */
    public void setLocation(int mode, String name, long locationId, boolean knownCoordinates, double latitude, double longitude, int zoom, boolean withEdition) {
        this.mode = mode;
        this.name = name;
        this.locationId = locationId;
        this.knownCoordinates = knownCoordinates;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;

        // A null or empty name hides the label rather than leaving an empty line.
        if (name == null || name.isEmpty()) {
            text.setVisibility(GONE);
            text.setText("");
        } else {
            text.setVisibility(VISIBLE);
            text.setText(this.name);
        }

        setEditable(withEdition);
    }

    private void setEditable(boolean editable) {
        // Editable views show a light-blue icon; a click starts location selection only inside a
        // MessageEditorActivity and does nothing in other activities.
        if (editable) {
            ico.setTextColor(ContextCompat.getColor(commonActivity, R.color.blue_light));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commonActivity instanceof MessageEditorActivity) {
                        ((MessageEditorActivity) commonActivity).beforeSelectLocation();
                        ((MessageEditorActivity) commonActivity).checkAndStartLocationDialog();
                    }
                }
            });
        } else {
            // Non-editable views show a grey icon and open MapActivity on click, but only when
            // coordinates are known.
            ico.setTextColor(ContextCompat.getColor(commonActivity, R.color.grey));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (knownCoordinates) {
                        Log.i("GoToMap", "[" + latitude + "," + longitude + "] x " + zoom + " (" + name + ")");

                        Intent intentMap = new Intent(commonActivity, MapActivity.class);
                        intentMap.putExtra("latitude", latitude);
                        intentMap.putExtra("longitude", longitude);
                        intentMap.putExtra("zoom", zoom);
                        intentMap.putExtra("label", name);

                        Navigation.goTo(intentMap, commonActivity);
                    }
                }
            });
        }
    }

    /**
     * Writes nothing in MODE_RESET or any other mode. Example: a map location with zoom 12 adds
     * location-zoom 12 plus its latitude, longitude and name.
     */
    public void addRequestParams(RequestParams params) {
        switch (mode) {
            case MODE_SEARCH:
                if (locationId > 0) {
                    params.put("location-id", locationId);
                } else {
                    ErrorHelper.notice("Location id should not be null.");
                }
                break;

            case MODE_MAP:
                params.put("location-zoom", zoom);
                params.put("location-latitude", latitude);
                params.put("location-longitude", longitude);
                params.put("location-name", name);
                break;
        }
    }


    public long getLocationId() {
        return locationId;
    }

    /**
     * Returns the displayed label, which is empty when the name was null or empty; getName returns
     * the stored name as given.
     */
    public String getLocationPlace() {
        return text.getText().toString();
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getZoom() {
        return this.zoom;
    }

}
