/*
 * Fetches country data from the server and parses JSON arrays of id and name objects into Country,
 * Crossroad or Place models. Each fetch method sends an asynchronous GET through the shared
 * AsyncRestClient and reports back through a callback. Its succeeded method receives a non-empty
 * parsed list, while functional, technical and connection errors each end in failed. The static
 * parsers can also be used on their own.
 */
package com.renratix.helpers;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.interfaces.AfterGetCountry;
import com.renratix.interfaces.AfterGetCrossroad;
import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.journey.Crossroad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    /**
     * Requests the country list and hands it to afterGetCountry; the result arrives later through
     * the handler, not as a return value.
     */
    public static void getCountryList(final Context context, final AfterGetCountry afterGetCountry) {


        AsyncRestClient.getInstance().get(context, "/place/m/get:countriesPlace", new CommonResponseHandler(true) {

            @Override
            protected void handleSuccessCall(JSONObject jsonResponse) throws JSONException {
                JSONArray jsonCountries = jsonResponse.getJSONArray("countries");

                // An empty array is rejected by throwing, so succeeded is only ever called with at
                // least one country.
                if (jsonCountries.length() == 0) {
                    throw new JSONException("countries cannot be empty.");
                }

                ArrayList<Country> countries = extractCountryList(jsonCountries);

                afterGetCountry.succeeded(countries);
            }

            @Override
            protected void handleFunctionalError(final ServerErrorMessage[] errorMessages) {
                super.handleFunctionalError(errorMessages);
                // Functional errors carry no HTTP status, so -1 is reported in its place.
                afterGetCountry.failed(-1);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                super.handleTechnicalError(statusCode);
                afterGetCountry.failed(statusCode);
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                // Shows its own network-required toast instead of calling super, then reports the
                // status code.
                Misc.longPopup(context, R.string.common_error_message_network_required);
                afterGetCountry.failed(statusCode);
            }
        });
    }

    /**
     * Builds a Country from each entry's 'id' and 'name'; a null array gives an empty list, and an
     * entry missing either key throws JSONException.
     */
    public static ArrayList<Country> extractCountryList(JSONArray jsonCountryList) throws JSONException {
        ArrayList<Country> countryList = new ArrayList<>();

        if (jsonCountryList != null) {
            for (int i = 0; i < jsonCountryList.length(); i++) {
                JSONObject jsonWarning = jsonCountryList.getJSONObject(i);
                final Country country = new Country(jsonWarning.getInt("id"), jsonWarning.getString("name"));

                countryList.add(country);
            }
        }
        return countryList;
    }

    /**
     * Same flow as getCountryList, but against the crossroad endpoint with an all=1 parameter, and
     * failed takes no status code for any kind of error.
     */
    public static void getCrossroadList(final Context context, final AfterGetCrossroad afterGetCrossroad) {
        final RequestParams params = new RequestParams();
        params.add("all", "1");

        AsyncRestClient.getInstance().get(context, "/place/m/get:countriesCrossroad", params, true, new CommonResponseHandler(true) {

            @Override
            protected void handleSuccessCall(JSONObject jsonResponse) throws JSONException {
                JSONArray jsonCountries = jsonResponse.getJSONArray("countries");

                if (jsonCountries.length() == 0) {
                    // As in getCountryList, an empty array never reaches succeeded.
                    throw new JSONException("countries cannot be empty.");
                }

                ArrayList<Crossroad> countries = extractCrossroadList(jsonCountries);

                afterGetCrossroad.succeeded(countries);
            }

            @Override
            protected void handleFunctionalError(final ServerErrorMessage[] errorMessages) {
                super.handleFunctionalError(errorMessages);
                afterGetCrossroad.failed();
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                super.handleTechnicalError(statusCode);
                afterGetCrossroad.failed();
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                Misc.longPopup(context, R.string.common_error_message_network_required);
                afterGetCrossroad.failed();
            }
        });
    }

    /**
     * Simplifies the Crossroad objects into Country objects.
     */
    public static List<Country> transformCrossroadsToCountriesList(List<Crossroad> crossroads) {
        // A null input yields an empty list; each Crossroad keeps only its id and name.
        final ArrayList<Country> countries = new ArrayList<>();

        if (crossroads != null) {
            for (Crossroad crossroad : crossroads) {
                countries.add(new Country(crossroad.id, crossroad.name));
            }
        }

        return countries;
    }

    /**
     * Private counterpart of extractCountryList that wraps each entry as a Crossroad instead of a
     * Country.
     */
    private static ArrayList<Crossroad> extractCrossroadList(JSONArray jsonCountryList) throws JSONException {
        ArrayList<Crossroad> countries = new ArrayList<>();

        if (jsonCountryList != null) {
            for (int i = 0; i < jsonCountryList.length(); i++) {
                JSONObject jsonCountry = jsonCountryList.getJSONObject(i);
                final String trimmedName = jsonCountry.getString("name");

                // The same name goes in both name positions, with 0 first and the literal
                // "country" last, so {id: 5, name: "X"} becomes Crossroad(0, 5, "X", "X",
                // "country").
                final Crossroad country = new Crossroad(0, jsonCountry.getInt("id"), trimmedName, trimmedName, "country");

                countries.add(country);
            }
        }
        return countries;
    }

    /**
     * Extract a list of Place from a list of JSONObject containing place definition.
     *
     * @param jsonPlaceList the json list of place
     * @return A list of place. The list is empty if the jsonPlaceList is null.
     * @throws JSONException
     */
    public static ArrayList<Place> extractPlaceList(JSONArray jsonPlaceList) throws JSONException {
        ArrayList<Place> countryList = new ArrayList<>();

        if (jsonPlaceList != null) {
            for (int i = 0; i < jsonPlaceList.length(); i++) {
                JSONObject jsonCountry = jsonPlaceList.getJSONObject(i);
                // Each entry needs an int 'id' and a 'name'; one bad entry throws JSONException
                // and no partial list is returned.
                final Place country = new Place(jsonCountry.getInt("id"), jsonCountry.getString("name"));

                countryList.add(country);
            }
        }
        return countryList;
    }
}
