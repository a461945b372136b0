/*
 * Shows a place search dialog that queries the "place/search" endpoint as the user types,
 * optionally refining results with the device's position. onCreateDialog reads the arguments,
 * starts network and GPS listeners when refinement is allowed, and attaches a text watcher that
 * cancels pending tagged requests and calls searchFor once the trimmed text reaches three
 * characters, clearing the list otherwise. Both listeners write the shared latitude, longitude and
 * currentAccuracy fields, keeping the most accurate fix, and searchFor sends whatever fix exists
 * at call time. onDismiss unregisters both listeners, and a response is shown only if the search
 * text is unchanged since its request.
 */
package com.renratix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.adapters.SearchResultAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.interfaces.LocationSelectorHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Let the user search a place, refining the results
 * with his location if allowed
 */
public class LocationDialogFragment extends DialogFragment {

//--- Predefined & static attributes
    /** Current String for the <code>Bundle</code> key telling as boolean whether to use the user position */
    public static final String ARG_USE_POSITION = "refine";
    /** Current String for the <code>Bundle</code> key to find the search field hint */
    public static final String ARG_TITLE_HINT = "hint";

//--- Attributes
    private CommonActivity commonActivity;
    /**
     * Stays null unless position refinement was requested, which is why onDismiss checks it before
     * removing updates.
     */
    private LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    private EditText searchField;
    private ListView results;
    /**
     * Supplied by the host activity and sent as the "country" parameter only when it is neither
     * null nor empty.
     */
    private String countries;
    /**
     * Latitude and longitude are stored as strings and always set together by a listener; both
     * stay null until a first fix arrives, and until then searchFor sends no position.
     */
    private String latitude;
    private String longitude;
    /**
     * Starting at Float.MAX_VALUE lets the first fix with a finite accuracy be kept; a later fix
     * replaces it only with a strictly smaller radius, so a 50 m network fix followed by a 10 m
     * GPS fix ends with the GPS one, while the reverse order keeps the 10 m fix.
     */
    private float currentAccuracy = Float.MAX_VALUE;

//--- Android overrides & callbacks

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location, null);

        // The host must be a CommonActivity that also implements LocationSelectorHandler,
        // otherwise one of these casts throws ClassCastException while the dialog is being built.
        commonActivity = (CommonActivity)getActivity();
        countries = ((LocationSelectorHandler)commonActivity).getPrecisionCountryIdList();

        // Arguments are required; a missing refine flag defaults to false, so no location listener
        // is registered.
        boolean refine = getArguments().getBoolean(ARG_USE_POSITION, false);
        String titleHint = getArguments().getString(ARG_TITLE_HINT);

        if (refine) {
            // Start locator only if we are allowed to
            registerCoordinates();
        }

        Button cancelButton = dialogView.findViewById(R.id.location_button_cancel);
        searchField = dialogView.findViewById(R.id.location_search);
        results = dialogView.findViewById(R.id.location_results);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationDialogFragment.this.dismiss();
            }
        });

        if(titleHint != null) {
            searchField.setHint(titleHint);
        }

        // As user type search text
        // update the list of suggestion
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable){
                String str = editable.toString();
                // Trimming is used only for the length check, so "  ab " clears the list, while a
                // longer text is searched and later compared untrimmed.
                if (str.trim().length()>=3) {
                    // Cancel unwanted requests
                    // without adding too much complexity
                    AsyncRestClient.getInstance().cancelRequestsByTAG(LocationDialogFragment.this, true);
                    searchFor(str);
                } else {
                    cleanList();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        Dialog locationDialog = builder.create();

        // The window may be null, so gravity is applied only when it exists, pinning the dialog to
        // the top of the screen.
        if(locationDialog.getWindow() != null) {
            locationDialog.getWindow().setGravity(Gravity.TOP);
        }

        return locationDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering stops location callbacks from writing into a fragment whose dialog is
        // gone; a SecurityException is logged so super.onDismiss is still reached.
        try {
            if(locationManager != null) {
                if(gpsLocationListener != null) {
                    locationManager.removeUpdates(gpsLocationListener);
                }
                if(networkLocationListener != null) {
                    locationManager.removeUpdates(networkLocationListener);
                }
            }
        } catch (SecurityException e){
            Log.d("RenraTix",e.toString());
        }

        super.onDismiss(dialog);
    }

//--- Private methods

    private void cleanList(){
        // Replaces any previous adapter with one built without results, emptying the list.
        SearchResultAdapter searchAdapter = new SearchResultAdapter(commonActivity, this, null);
        results.setAdapter(searchAdapter);
    }

    private void registerCoordinates(){
        locationManager = (LocationManager)commonActivity.getSystemService(Context.LOCATION_SERVICE);
        // Each provider gets a listener only if it is enabled; with neither enabled no fix is ever
        // stored and searches go out without a position.
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkLocationListener = new LocationListener(){
                public void onLocationChanged(Location location){
                    float accuracy = location.getAccuracy();
                    // The listener removes itself after its first callback whether or not that fix
                    // was kept, so this provider contributes at most one fix.
                    if(accuracy < currentAccuracy) {
                        // Store actual position and accuracy
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                        currentAccuracy = accuracy;

                        Log.i("<Network provider>", "latitude / longitude [" + latitude + ";" + longitude + "]");
                        Log.i("<Network provider>", "Accuracy " + location.getAccuracy());
                    }

                    try {
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e){
                        Log.d("RenraTix", e.toString());
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderDisabled(String provider) {}
                public void onProviderEnabled(String provider) {}
            };

            try {
                // Asks for updates at most every 1000 ms with no minimum distance; a missing
                // location permission raises SecurityException, which is only logged and leaves
                // the position unset.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkLocationListener);
            } catch (SecurityException e){
                Log.d("RenraTix", e.toString());
            }
        }

        // Same handling as the network listener, sharing the same fields, so whichever provider
        // reports the smaller accuracy radius wins.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsLocationListener = new LocationListener(){
                public void onLocationChanged(Location location){
                    float accuracy = location.getAccuracy();
                    if(accuracy < currentAccuracy) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                        currentAccuracy = accuracy;

                        Log.i("<GPS provider>", "latitude / longitude [" + latitude + ";" + longitude + "]");
                        Log.i("<GPS provider>", "Accuracy " + location.getAccuracy());
                    }

                    try {
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e){
                        Log.d("RenraTix",e.toString());
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderDisabled(String provider) {}
                public void onProviderEnabled(String provider) {}
            };

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
            } catch (SecurityException e){
                Log.d("RenraTix",e.toString());
            }
        }
    }

    /**
     * Fetch all the local results matching
     * the search term
     * @param searchedString String full or part of local's name
     */
    private void searchFor(final String searchedString) {
        RequestParams params = new RequestParams();
        params.put("source","all");
        params.put("search", searchedString);

        if(countries != null && !countries.isEmpty()) {
            params.put("country", countries);
        }

        // Position is added only when a listener has already stored a fix; a search typed before
        // any fix arrives goes out without one.
        if(latitude != null && longitude != null) {
            Log.i("RenraTix", "Used [" + latitude + ";" + longitude + "] with accuracy " + currentAccuracy);
            params.put("position[latitude]",latitude);
            params.put("position[longitude]",longitude);
        }

        CommonResponseHandler getHandler = new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject rawResult) throws JSONException {
                // Ensure that the user is not too fast to
                // delete or change his search string
                if(searchedString != null && searchedString.equals(searchField.getText().toString())){
                    SearchResultAdapter searchAdapter = new SearchResultAdapter(commonActivity, LocationDialogFragment.this, rawResult.getJSONArray("results"));
                    results.setAdapter(searchAdapter);
                }
            }
        };
        // The tag is what cancelRequestsByTAG in the text watcher matches, tying every pending
        // search to this fragment.
        getHandler.setTag(this);
        // Results arrive asynchronously and are handled by getHandler, which drops them if the
        // search field text no longer equals the searched string.
        AsyncRestClient.getInstance().get(commonActivity, "place/search", params, true, getHandler);
    }
}
