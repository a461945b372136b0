/*
 * Keeps a local per-day weather cache for journeys in the coming days. The two build entry points
 * pick coordinates and days whose difference from today is 0 to 4 and pass them to
 * rebuildCacheForLocationAndDateIfOld. That method queries the forecast endpoint at most once per
 * location per run, and only when the day has no cached entry. The response arrives
 * asynchronously: parse folds its timed entries into one WeatherToday per date, keyed by the
 * string from buildLocationIdFromCoordinates, and the success callback stores them through
 * CacheDatabaseHelper. cleanOldSQLData hands the pruning of outdated entries to the same helper.
 */
package com.renratix.helpers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Journey;
import com.renratix.models.journey.Night;
import com.renratix.models.weather.WeatherToday;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherHelper {
    private static final String LOG_TAG = "OpenWeather";

    /**
     * Journeys are loaded for the range from today to today plus four days. The list of requested
     * location ids is shared by every journey and day of this run, so a location used by several
     * nights is fetched once; one forecast response carries several dates, and parse keeps each of
     * them.
     */
    public static void buildCacheForAllJourney(Context context) {
        long beginChrono = System.currentTimeMillis();
        ArrayList<String> alreadyRequestedLocationIdList = new ArrayList<>();

        CacheDatabaseHelper database = CacheDatabaseHelper.getInstance();
        String minDate = DateHelper.getDateYMDNowPlusOffset(0).toSQLFormat();
        String maxDate = DateHelper.getDateYMDNowPlusOffset(4).toSQLFormat();
        List<Journey> journeyList = database.getAllJourneyInRange(minDate, maxDate);
        for (Journey journey : journeyList) {
            Map<Integer, Night> nightMap = database.getNightMapByJourneyId(journey.id);
            Map<Integer, Card> cardMap = database.getCardMapByJourneyId(journey.id);
            // Day i is beginAt plus i days, and only days 0 to 4 days away according to
            // getDiffDays are cached.
            for (int i = 0; i < journey.days; i++) {
                try {
                    DateHelper.DateYMD date = DateHelper.getDateYMDFromSQLDate(journey.beginAt, i);
                    String dateSQL = date.toSQLFormat();
                    int diffDays = DateHelper.getDiffDays(dateSQL);
                    if (diffDays >= 0 && diffDays < 5) {
                        Night night;
                        // For a 3-day journey, days 0 and 1 use nights 0 and 1, and day 2 reuses
                        // night 1 because no night follows the last day. A 1-day journey uses
                        // night 0.
                        if (i == journey.days - 1 && i > 0) {
                            // For the last day, try location from last night.
                            night = nightMap.get(i - 1);
                        } else {
                            night = nightMap.get(i);
                        }

                        // The coordinates stay 0 when the night has no card, or its card is
                        // missing, so that day is skipped downstream.
                        double lat = 0, lon = 0;
                        if (night != null && night.cardId > 0) {
                            Card card = cardMap.get(night.cardId);
                            if (card != null) {
                                lat = card.startInLatitude;
                                lon = card.startInLongitude;
                            } else {
                                ErrorHelper.warning("Can't get Card by id : " + night.cardId);
                            }
                        }
                        rebuildCacheForLocationAndDateIfOld(context, lat, lon, dateSQL, alreadyRequestedLocationIdList);
                    }
                } catch (ParseException e) {
                    ErrorHelper.notice("Couldn't parse journey.beginAt: " + journey.beginAt);
                }
            }
        }
        // The requests complete later and asynchronously, so the logged time covers only the scan
        // and the dispatch.
        long endChrono = System.currentTimeMillis();
        Log.i("Wayfarer-Metrics", "Data run on Journey to extract weather took " + ((float) (endChrono - beginChrono)) / 1000 + " s");
    }

    /**
     * Walks day offsets from minIndex to maxIndex + 1 starting at dateDay. The first offset whose
     * day lies 0 to 4 days away is passed to the cache check, then the loop stops, so at most one
     * request is made. Example: minIndex 2 and maxIndex 3 test offsets 2, 3 and 4. Nothing happens
     * when minIndex exceeds maxIndex, and a dateDay that fails to parse ends the loop.
     */
    public static void buildCacheAtNightChange(Context context, double lat, double lon, String dateDay, int minIndex, int maxIndex) {
        if (minIndex <= maxIndex) {
            try {
                ArrayList<String> alreadyRequestedLocationIdList = new ArrayList<>();
                for (int i = minIndex; i <= maxIndex + 1; i++) {
                    DateHelper.DateYMD date = DateHelper.getDateYMDFromSQLDate(dateDay, i);
                    int diffDays = DateHelper.getDiffDays(date.toSQLFormat());
                    if (diffDays >= 0 && diffDays < 5) {
                        // We only call API for diff days < 5 days
                        rebuildCacheForLocationAndDateIfOld(context, lat, lon, date.toSQLFormat(), alreadyRequestedLocationIdList);
                        break;
                    }
                }
            } catch (ParseException e) {
                ErrorHelper.notice("Could parse dateDay " + dateDay);
            }
        }
    }

    /**
     * A coordinate of exactly 0 in either axis is read as no location, and nothing is requested
     * for it.
     */
    private static void rebuildCacheForLocationAndDateIfOld(Context context, double lat, double lon, String dateSQL, List<String> alreadyRequestedLocationIdList) {
        if (lat != 0 && lon != 0) {
            /*
            The cache is built per day based on the "night sleep location" or the "last step location" for the last day.
            A location is requested only once per run and only when no weather is cached for it on that day.
             */
            String locationId = buildLocationIdFromCoordinates(lat, lon);
            if (!alreadyRequestedLocationIdList.contains(locationId) && CacheDatabaseHelper.getInstance().getWeatherTodayByDateAndLocation(locationId, dateSQL, 1) == null) {
                // The id is recorded before the asynchronous answer arrives, so a failed request
                // is not retried later in the same run.
                alreadyRequestedLocationIdList.add(locationId);
                getWeather(context, lat, lon, new GetWeatherCallback() {
                    @Override
                    public void succeeded(List<WeatherToday> weatherTodayList) {
                        CacheDatabaseHelper database = CacheDatabaseHelper.getInstance();
                        database.addWeatherTodayList(weatherTodayList);
                    }

                    // The error was already logged by the handler in getWeather, and nothing is
                    // stored.
                    @Override
                    public void failed() {
                    }
                });
            }
        }
    }

    /**
     * Builds the query with metric units and lang set to fr, and sends it through the shared
     * AsyncRestClient. The result comes back through the callback: the parsed list on success, or
     * failed() from each of the three error handlers.
     */
    private static void getWeather(Context c, final double latitude, final double longitude, final GetWeatherCallback getWeatherCallback) {
        RequestParams params = new RequestParams();
        params.add("lat", String.valueOf(latitude));
        params.add("lon", String.valueOf(longitude));
        params.add("lang", "fr");
        // Unit parameter: celsius for metric and farenheit for imperial (default is 'standard').
        params.add("units", "metric");

        AsyncRestClient restClient = AsyncRestClient.getInstance();
        restClient.get(c, "place/weather:forecast", params, true, new CommonResponseHandler(false) {

            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                // The id is rebuilt from the captured coordinates, so it equals the id that the
                // cache lookup used.
                String locationId = buildLocationIdFromCoordinates(latitude, longitude);
                List<WeatherToday> weatherTodayList = OpenWeatherHelper.parse(response, locationId);
                getWeatherCallback.succeeded(weatherTodayList);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                Log.e(LOG_TAG, "Couldn't get weather data. code: " + statusCode);
                getWeatherCallback.failed();
            }

            @Override
            protected void handleFunctionalError(CommonResponseHandler.ServerErrorMessage[] errors) {
                super.handleFunctionalError(errors);
                // Functional errors carry no status code, so -1 is logged instead.
                Log.e(LOG_TAG, "Couldn't get weather data. code: " + -1);
                getWeatherCallback.failed();
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                Log.e(LOG_TAG, "Couldn't get weather data. code: " + statusCode);
                getWeatherCallback.failed();
            }
        });
    }


    public static void cleanOldSQLData() {
        CacheDatabaseHelper.getInstance().deleteOutdatedWeatherToday();
    }

    /**
     * Groups the timed entries of the response by the date part of dt_txt. For each date, the
     * minimum and maximum temperatures cover all entries. The code and description are taken from
     * each entry in turn until the noon entry, whose values are then kept; a date without a noon
     * entry keeps the values of its last entry. Only dates that have a 21 hour entry, a non-null
     * description and a nonzero code are returned.
     */
    private static List<WeatherToday> parse(JSONObject json, String locationId) throws JSONException {
        class ParsedData {
            private int code = 0;
            private String description = null;
            private double tempMin = Double.MAX_VALUE;
            /**
             * -Double.MAX_VALUE is the lowest finite double. Double.MIN_VALUE is the smallest
             * positive value, so using it would yield wrong maxima for days below zero.
             */
            private double tempMax = -Double.MAX_VALUE;
            private int tempCount = 0;
            private boolean gotCodeFrom12 = false;
            private boolean gotDataFrom21 = false;
        }

        Map<String, ParsedData> parsedMap = new HashMap<>();
        List<WeatherToday> weatherTodayList = new ArrayList<>();

        JSONArray weatherVariations = json.getJSONArray("list");
        if (weatherVariations != null) {
            for (int i = 0; i < weatherVariations.length(); i++) {
                JSONObject weatherMomentJson = weatherVariations.getJSONObject(i);

                String dateHour = weatherMomentJson.getString("dt_txt");
                // Entries shorter than 13 characters hold no hour and are ignored.
                if (dateHour.length() >= 13) {
                    // "dt_txt" is read as "yyyy-MM-dd HH...": date and hour are extracted from it.
                    String date = dateHour.substring(0, 10);
                    String hour = dateHour.substring(11, 13);

                    ParsedData parsedData;
                    if (parsedMap.containsKey(date)) {
                        parsedData = parsedMap.get(date);
                    } else {
                        parsedData = new ParsedData();
                        parsedMap.put(date, parsedData);
                    }

                    if (hour.equals("21")) {
                        parsedData.gotDataFrom21 = true;
                    }

                    // Temperature.
                    JSONObject main = weatherMomentJson.getJSONObject("main");
                    double temperature = main.getDouble("temp");
                    // Temperatures 12.4, 18.6 and 15.0 give a minimum of 12.4 and a maximum of
                    // 18.6, later rounded to 12 and 19.
                    parsedData.tempMin = Math.min(temperature, parsedData.tempMin);
                    parsedData.tempMax = Math.max(temperature, parsedData.tempMax);
                    parsedData.tempCount++;

                    // Once the noon entry has set the code, later entries of the same date leave
                    // it unchanged.
                    if (!parsedData.gotCodeFrom12) {
                        // Weather code.
                        JSONArray weatherArray = weatherMomentJson.getJSONArray("weather");
                        if (weatherArray != null && weatherArray.length() > 0) {
                            JSONObject weather = weatherArray.getJSONObject(0);
                            parsedData.description = weather.getString("description");
                            parsedData.code = weather.getInt("id");

                            if (weatherArray.length() > 1) {
                                ErrorHelper.notice("Weather info contains more data not parsed : " + weatherArray.toString());
                            }

                            if (hour.equals("12")) {
                                // Decide to consider noon as the most representative for weather code.
                                parsedData.gotCodeFrom12 = true;
                            }
                        }
                    }


                }
            }

        }
        // Fetch time in seconds, shared by every row built from this response.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // HashMap order is unspecified, so the returned list is not sorted by date.
        for (Map.Entry entry : parsedMap.entrySet()) {
            ParsedData data = (ParsedData) entry.getValue();
            if (data.tempCount > 0 && data.description != null && data.code != 0 && data.gotDataFrom21) {

                WeatherToday weatherToday = new WeatherToday(locationId, currentTime, (String) entry.getKey(),
                        data.code, data.description, (int) Math.round(data.tempMin), (int) Math.round(data.tempMax));
                weatherTodayList.add(weatherToday);
            }
        }

        return weatherTodayList;
    }

    /**
     * 48.856613 and 2.352222 give "48.8566x2.35222", while -33.86882 becomes "-33.868", so the
     * kept precision depends on the sign and the integer digits. Shorter strings such as "2.5" are
     * kept whole, and the length check keeps substring within range.
     */
    public static String buildLocationIdFromCoordinates(double lat, double lon) {
        // Each coordinate is cut to its first 7 characters.
        String latitudeStr = String.valueOf(lat);
        if (latitudeStr.length() >= 7) {
            latitudeStr = latitudeStr.substring(0, 7);
        }
        latitudeStr += "x";
        String longitudeStr = String.valueOf(lon);
        if (longitudeStr.length() >= 7) {
            longitudeStr = longitudeStr.substring(0, 7);
        }
        return latitudeStr + longitudeStr;
    }

    /**
     * getWeather reports each request through one of these methods; succeeded receives only the
     * dates that passed the filters in parse.
     */
    public interface GetWeatherCallback {
        void succeeded(List<WeatherToday> weatherTodayList);

        void failed();
    }
}
