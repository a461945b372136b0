/*
 * Keeps the local journey cache in step with the server's "journey/m/" endpoint, either for every
 * journey or for one. The response handlers hash the response and compare the digest with one
 * stored in shared preferences under "journey-data-hash-" plus a suffix, so unchanged data is
 * never parsed again. Changed data goes through parseJourney, which fills separate lists of
 * journeys, cards, crossroads, nights and currencies, and only then replaces the matching rows in
 * CacheDatabaseHelper. A new hash is saved only after storing succeeds, and deleteAllDataHash
 * clears every such hash so the next update parses again.
 */
package com.renratix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.interfaces.AfterAction;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Crossroad;
import com.renratix.models.journey.Currency;
import com.renratix.models.journey.Journey;
import com.renratix.models.journey.Night;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyDataHelper {

    /**
     * Guard for screens that need a dated journey: on a null journey or one whose hasDate() is
     * false it finishes the activity, shows the no-data popup and resets navigation to the
     * timeline. A false result tells the caller to stop using the journey.
     */
    public static boolean checkJourneyValidWithDate(CommonActivity commonActivity, Journey cJourney) {
        if (cJourney == null || !cJourney.hasDate()) {
            commonActivity.finish();
            Misc.longPopup(
                    commonActivity,
                    commonActivity.getString(R.string.journey_error_message_no_data)
            );
            Navigation.resetTo(TimelineActivity.class, commonActivity);
            return false;
        }
        return true;
    }

    /**
     * Same guard as checkJourneyValidWithDate but only rejects null, so a journey without dates
     * passes.
     */
    public static boolean checkJourneyValid(CommonActivity commonActivity, Journey cJourney) {
        if (cJourney == null) {
            commonActivity.finish();
            Misc.longPopup(
                    commonActivity,
                    commonActivity.getString(R.string.journey_error_message_no_data)
            );
            Navigation.resetTo(TimelineActivity.class, commonActivity);
            return false;
        }
        return true;
    }

    /**
     * Fetches every journey and reports the outcome to afterAction, which may be null here.
     * silentFail hides the default handling of technical and connection errors, and
     * logAndRedirectIfNotConnected decides what happens when the session is not connected.
     */
    public synchronized static void updateAll(final Context context, final AfterAction afterAction, final boolean silentFail, final boolean logAndRedirectIfNotConnected) {
        AsyncRestClient.getInstance().get(context,
                "journey/m/",
                new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject res) throws JSONException {
                        long start = System.currentTimeMillis();
                        String hash;
                        // Throws JSONException before any hashing when the response has no
                        // "cJourney" key, so such a response never overwrites the stored hash.
                        res.get("cJourney");
                        // The digest covers the cleaned response, so the hash stored for "all" can
                        // only match a later response that gives the same cleaned JSON.
                        hash = HashHelper.md5(cleanResponse(res));
                        if (!hash.equals(getCurrentHash(context, "all"))) {
                            // On a parse failure the hash is left as it was, so the next call sees
                            // a mismatch and parses again instead of trusting the failed data.
                            if (parseAndStoreAllJourney(res)) {
                                saveNewHash(context, hash, "all");
                            } else {
                                if (afterAction != null) {
                                    afterAction.failed();
                                }
                                return;
                            }
                            long end = System.currentTimeMillis();
                            Log.i("RenraTix-Metrics", "Total journey parsing time = " + ( end - start ) / 1000.0f + " s");
                        } else {
                            Log.i("RenraTix", "Same data hash for journey: data aren't parsed");
                        }

                        // Reached whether or not the data changed, unless parsing failed, so callers
                        // are told of success even when nothing was parsed.
                        if (afterAction != null) {
                            afterAction.succeeded();
                        }
                    }

                    @Override
                    protected void handleNotConnected(JSONObject res, boolean displayPopup) {
                        // The popup is requested only when both the redirect flag and the
                        // handler's displayPopup are true; with the flag false nothing is logged
                        // or shown.
                        logAndDisconnect(logAndRedirectIfNotConnected, logAndRedirectIfNotConnected && displayPopup, res);
                    }

                    @Override
                    protected void handleFunctionalError(ServerErrorMessage[] messages) {
                        if (afterAction != null) {
                            afterAction.failed();
                        }
                        // Functional errors always go on to the base handler, whatever silentFail
                        // says.
                        super.handleFunctionalError(messages);
                    }

                    @Override
                    protected void handleTechnicalError(int statusCode) {
                        if (afterAction != null) {
                            afterAction.failed();
                        }
                        // With silentFail the caller still gets failed(), but the base handler's
                        // user-facing error handling is skipped.
                        if (!silentFail) {
                            super.handleTechnicalError(statusCode);
                        }
                    }

                    @Override
                    protected void handleWenutsServerConnectionError(int statusCode) {
                        if (afterAction != null) {
                            afterAction.failed();
                        }
                        if (!silentFail) {
                            super.handleWenutsServerConnectionError(statusCode);
                        }
                    }
                });
    }

    /**
     * Refreshes one journey by sending its id as the "journey" request parameter. afterAction is
     * called with no null check, so callers must pass one.
     */
    public synchronized static void updateOne(final Context context, final int idJourney, final AfterAction afterAction) {
        AsyncRestClient.getInstance().get(context,
                "journey/m/",
                new RequestParams("journey", idJourney),
                true,
                new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject res) throws JSONException {
                        // parseJourneyFromResponse returns nothing about whether storing worked,
                        // so succeeded() runs after a same-hash skip and after a parse failure
                        // alike; a missing "cJourney" key throws JSONException instead.
                        parseJourneyFromResponse(context, cleanResponse(res), idJourney);
                        afterAction.succeeded();
                    }

                    @Override
                    protected void handleFunctionalError(ServerErrorMessage[] messages) {
                        afterAction.failed();
                        super.handleFunctionalError(messages);
                    }

                    @Override
                    protected void handleTechnicalError(int statusCode) {
                        afterAction.failed();
                        super.handleTechnicalError(statusCode);
                    }

                    @Override
                    protected void handleWenutsServerConnectionError(int statusCode) {
                        afterAction.failed();
                        super.handleWenutsServerConnectionError(statusCode);
                    }
                });
    }

    /**
     * Parses and stores one journey unless its hash is unchanged. The stored key is per journey:
     * for idJourney 42 the suffix is "cJourney-42", giving the preference key
     * "journey-data-hash-cJourney-42", separate from the "all" key used by updateAll.
     */
    public static void parseJourneyFromResponse(Context context, JSONObject res, int idJourney) throws JSONException {
        res.get("cJourney");
        long start = System.currentTimeMillis();
        String hash = HashHelper.md5(res);
        if (!hash.equals(getCurrentHash(context, "cJourney-" + idJourney))) {
            if (parseAndStoreOneJourney(res, idJourney)) {
                // The hash is saved only when parseAndStoreOneJourney returns true, so a malformed
                // response is parsed again next time.
                saveNewHash(context, hash, "cJourney-" + idJourney);
            }
            long end = System.currentTimeMillis();
            Log.i("RenraTix-Metrics", "Total journey " + idJourney + " parsing time = " + ( end - start ) / 1000.0f + " s");
        } else {
            Log.i("RenraTix", "Same data hash for journey " + idJourney + ": data aren't parsed");
        }
    }

    /**
     * Save a new hash we just calculate.
     * @param context of the caller
     * @param newHash calculated
     * @param hashSuffix id of an object with prefix by the hash type
     */
    private static void saveNewHash(Context context, String newHash, String hashSuffix) {
        SharedPreferences sharedPreferences = Data.getSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // for suffix "all" the key is "journey-data-hash-all".
        sharedPreferences.edit().putString("journey-data-hash-" + hashSuffix, newHash).apply();
    }

    /**
     * Get the current saved hash
     * @param context of the caller
     * @param hashSuffix id of an object with prefix by the hash type
     * @return hash currently saved in the cache
     */
    private static String getCurrentHash(Context context, String hashSuffix) {
        SharedPreferences sharedPreferences = Data.getSharedPreferences(context);
        // Returns the stored hash, or the default when nothing is stored under that key yet.
        return sharedPreferences.getString("journey-data-hash-" + hashSuffix, "");
    }

    /**
     * Delete ALL hash data.
     * @param context calling context
     */
    public static void deleteAllDataHash(Context context) {
        // Clears every stored journey hash, both "journey-data-hash-all" and each
        // "journey-data-hash-cJourney-<id>", while leaving other preferences alone. After this the
        // next updateAll or updateOne parses and stores again.
        SharedPreferences sharedPreferences = Data.getSharedPreferences(context);
        Map<String, ?> allEntries = sharedPreferences.getAll();

        SharedPreferences.Editor editor = Data.getSharedPreferences(context).edit();
        // Keys come from the getAll() snapshot taken above, and every removal is batched into one
        // editor and applied once.
        for (String key : allEntries.keySet()) {
            if (key != null && key.startsWith("journey-data-hash-")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Replaces the whole cached journey data set. Returns false, with the cache untouched, when
     * the JSON can't be parsed.
     */
    private static boolean parseAndStoreAllJourney(JSONObject res) {
        List<Journey> journeyList = new ArrayList<>();
        List<Card> cardList = new ArrayList<>();
        List<Crossroad> crossroadList = new ArrayList<>();
        List<Night> nightList = new ArrayList<>();
        List<Currency> currencyList = new ArrayList<>();
        try {
            parseJourney(
                    res.getJSONObject("cJourney"),
                    res.getJSONObject("cCurrency"),
                    journeyList,
                    cardList,
                    crossroadList,
                    nightList,
                    currencyList
            );
            // Deleting starts only after parseJourney has finished without an exception, so a bad
            // response can't leave the tables empty.
            CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
            cacheDatabaseHelper.deleteAllJourney();
            cacheDatabaseHelper.deleteAllCard();
            cacheDatabaseHelper.deleteAllCrossroad();
            cacheDatabaseHelper.deleteAllNight();
            cacheDatabaseHelper.deleteAllCurrency();
            cacheDatabaseHelper.addJourneyList(journeyList);
            cacheDatabaseHelper.addCardList(cardList);
            cacheDatabaseHelper.addCrossroadList(crossroadList);
            cacheDatabaseHelper.addNightList(nightList);
            cacheDatabaseHelper.addCurrencyList(currencyList);
            return true;
        } catch (JSONException e) {
            ErrorHelper.warning("Error while parsing result.");
            ErrorHelper.warning(e);
            return false;
        }
    }

    /**
     * Same flow as parseAndStoreAllJourney, but the deletes are limited to rows of idJourney, so
     * other cached journeys stay in place.
     */
    private static boolean parseAndStoreOneJourney(JSONObject res, int idJourney) {
        List<Journey> journeyList = new ArrayList<>();
        List<Card> cardList = new ArrayList<>();
        List<Crossroad> crossroadList = new ArrayList<>();
        List<Night> nightList = new ArrayList<>();
        List<Currency> currencyList = new ArrayList<>();
        try {
            parseJourney(
                    res.getJSONObject("cJourney"),
                    res.getJSONObject("cCurrency"),
                    journeyList,
                    cardList,
                    crossroadList,
                    nightList,
                    currencyList
            );
            CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
            cacheDatabaseHelper.deleteJourneyById(idJourney);
            cacheDatabaseHelper.deleteCardByJourney(idJourney);
            cacheDatabaseHelper.deleteCrossroadByJourney(idJourney);
            cacheDatabaseHelper.deleteNightByJourney(idJourney);
            cacheDatabaseHelper.deleteCurrencyByJourney(idJourney);
            cacheDatabaseHelper.addJourneyList(journeyList);
            cacheDatabaseHelper.addCardList(cardList);
            cacheDatabaseHelper.addCrossroadList(crossroadList);
            cacheDatabaseHelper.addNightList(nightList);
            cacheDatabaseHelper.addCurrencyList(currencyList);
            return true;
        } catch (JSONException e) {
            ErrorHelper.warning("Error while parsing result.");
            ErrorHelper.warning(e);
            return false;
        }
    }

    /**
     * Walks the cJourney map and appends to the five caller-owned lists. Any JSONException from a
     * required field or missing sub-map stops the whole parse, so callers either store everything
     * or nothing. cCurrency is a shared id-to-currency map that each journey's "currencies" array
     * points into.
     */
    private static void parseJourney(
            JSONObject cJourney,
            JSONObject cCurrency,
            List<Journey> journeyList,
            List<Card> cardList,
            List<Crossroad> crossroadList,
            List<Night> nightList,
            List<Currency> currencyList
    ) throws JSONException {
        Journey journey;
        JSONObject jsonJourney;
        // names() gives null for an empty JSON object, so an empty map adds no rows and is not an
        // error.
        JSONArray names_journey = cJourney.names();
        if (names_journey != null) {
            for (int i = 0; i < names_journey.length(); i++) {
                // Each key must read as an int; the int is turned back into a string for the
                // lookup, so key "12" looks up "12".
                jsonJourney = cJourney.getJSONObject(String.valueOf(names_journey.getInt(i)));
                // The journey id comes from the "id" field, not from the map key, and it is the id
                // every child row is linked to.
                int id = jsonJourney.getInt("id");
                // url, realUrl and days are required; beginAt, endAt and dateString must be
                // present but may be null; people defaults to -1 when missing.
                journey = new Journey(
                        id,
                        Misc.getStrOrThrow(jsonJourney,"url"),
                        Misc.getStrOrThrow(jsonJourney,"realUrl"),
                        Misc.getStrOrNull(jsonJourney,"name"),
                        Misc.getStrOrNullAndThrowIfAbsent(jsonJourney,"beginAt"),
                        Misc.getStrOrNullAndThrowIfAbsent(jsonJourney,"endAt"),
                        Misc.getStrOrNullAndThrowIfAbsent(jsonJourney,"dateString"),
                        jsonJourney.getInt("days"),
                        Misc.getIntFromJSONObject(jsonJourney, "people",-1, false),
                        Misc.getStrOrNull(jsonJourney,"coverUrl"),
                        Misc.getStrOrNull(jsonJourney,"mainColor"),
                        Misc.getStrOrNull(jsonJourney,"predominantColor"),
                        Misc.getStrOrNull(jsonJourney,"edgingColor")
                );

                // The optional blocks below are attached only when present and non-null, so the
                // getters stay unset otherwise.
                if (jsonJourney.has("peopleDetails") && !jsonJourney.isNull("peopleDetails")) {
                    journey.setJSONObjectPeopleDetails(jsonJourney.getJSONObject("peopleDetails"));
                }

                if (jsonJourney.has("cards") && !jsonJourney.isNull("cards")) {
                    journey.setJSONObjectCards(jsonJourney.getJSONObject("cards"));
                }

                if (jsonJourney.has("currencies") && !jsonJourney.isNull("currencies")) {
                    journey.setJSONArrayCurrencies(jsonJourney.getJSONArray("currencies"));
                }

                if (jsonJourney.has("budgetDetails") && !jsonJourney.isNull("budgetDetails")) {
                    // budgetDetails is passed to BudgetHelper.checkJson before it is attached; an
                    // exception from that check ends the whole parse.
                    BudgetHelper.checkJson(jsonJourney.getJSONObject("budgetDetails"));
                    journey.setJSONObjectBudgetDetails(jsonJourney.getJSONObject("budgetDetails"));
                }

                journeyList.add(journey);

                // cCard, cCrossroad and cNight are read with getJSONObject, so one journey missing
                // any of them fails the whole response.
                parseCard(cardList, jsonJourney.getJSONObject("cCard"), id);
                parseCrossroad(crossroadList, jsonJourney.getJSONObject("cCrossroad"), id);
                parseNight(nightList, jsonJourney.getJSONObject("cNight"), id);
                // Reads the currency ids set just above; when "currencies" was absent,
                // parseCurrency gets that unset value and adds nothing if it is null.
                parseCurrency(cCurrency, journey.getJSONArrayCurrencies(), currencyList, id);
            }
        }
    }

    /**
     * Builds one Card per entry of the journey's cCard map. Day fields and "type" are required;
     * the rest fall back to null or to the defaults given inline.
     */
    private static void parseCard(List<Card> cardList, JSONObject cCard, int idJourney) throws JSONException {
        Card card;
        JSONObject jsonCard;
        int id;
        JSONArray names_card = cCard.names();
        if (names_card != null) {
            for (int i = 0; i < names_card.length(); i++) {
                jsonCard = cCard.getJSONObject(String.valueOf(names_card.getInt(i)));
                // Unlike journeys and crossroads, a card's id is its map key, e.g. key "7" gives
                // id 7.
                id = names_card.getInt(i);
                // Missing cost becomes -1 and costCurrency 0; coordinates arrive as strings and
                // become 0.0 when null or not parseable by Misc.parseDouble.
                card = new Card(
                        idJourney,
                        id,
                        Misc.getStrOrNull(jsonCard,"title"),
                        Misc.getStrOrNull(jsonCard,"priorityTitle"),
                        Misc.getStrOrNull(jsonCard,"description"),
                        Misc.getStrOrNull(jsonCard,"url"),
                        Misc.getStrOrThrow(jsonCard,"type"),
                        Misc.getStrOrNull(jsonCard,"status"),
                        Misc.getIntFromJSONObject(jsonCard, "cost",-1, false),
                        Misc.getIntFromJSONObject(jsonCard, "costCurrency",0, false),
                        Misc.getStrOrNull(jsonCard,"costReference"),
                        Misc.getStrOrNull(jsonCard,"startInAt"),
                        Misc.getStrOrNull(jsonCard,"startInPeriod"),
                        jsonCard.getInt("startInDay"),
                        Misc.getStrOrNull(jsonCard,"startInLocationName"),
                        Misc.getStrOrNullFromSubJsonObject(jsonCard,"startInPlace","id"),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"startInLatitude"), 0.0),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"startInLongitude"), 0.0),
                        Misc.getStrOrNull(jsonCard,"startOutAt"),
                        Misc.getStrOrNull(jsonCard,"startOutPeriod"),
                        jsonCard.getInt("startOutDay"),
                        Misc.getStrOrNull(jsonCard,"startOutLocationName"),
                        Misc.getStrOrNullFromSubJsonObject(jsonCard,"startOutPlace","id"),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"startOutLatitude"), 0.0),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"startOutLongitude"), 0.0),
                        Misc.getStrOrNull(jsonCard,"finishInAt"),
                        Misc.getStrOrNull(jsonCard,"finishInPeriod"),
                        jsonCard.getInt("finishInDay"),
                        Misc.getStrOrNull(jsonCard,"finishInLocationName"),
                        Misc.getStrOrNullFromSubJsonObject(jsonCard,"finishInPlace","id"),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"finishInLatitude"), 0.0),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"finishInLongitude"), 0.0),
                        Misc.getStrOrNull(jsonCard,"finishOutAt"),
                        Misc.getStrOrNull(jsonCard,"finishOutPeriod"),
                        jsonCard.getInt("finishOutDay"),
                        Misc.getStrOrNull(jsonCard,"finishOutLocationName"),
                        Misc.getStrOrNullFromSubJsonObject(jsonCard,"finishOutPlace","id"),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"finishOutLatitude"), 0.0),
                        Misc.parseDouble(Misc.getStrOrNull(jsonCard,"finishOutLongitude"), 0.0),
                        Misc.getStrOrNull(jsonCard,"transportRound"),
                        Misc.getStrOrNull(jsonCard,"transportMode")
                );

                // Each crossroad reference and the autoTitle block are optional and are attached
                // only when present and non-null.
                if (jsonCard.has("startInCrossroad") && !jsonCard.isNull("startInCrossroad")) {
                    card.setJSONObjectStartInCrossroad(jsonCard.getJSONObject("startInCrossroad"));
                }

                if (jsonCard.has("startOutCrossroad") && !jsonCard.isNull("startOutCrossroad")) {
                    card.setJSONObjectStartOutCrossroad(jsonCard.getJSONObject("startOutCrossroad"));
                }

                if (jsonCard.has("finishInCrossroad") && !jsonCard.isNull("finishInCrossroad")) {
                    card.setJSONObjectFinishInCrossroad(jsonCard.getJSONObject("finishInCrossroad"));
                }

                if (jsonCard.has("finishOutCrossroad") && !jsonCard.isNull("finishOutCrossroad")) {
                    card.setJSONObjectFinishOutCrossroad(jsonCard.getJSONObject("finishOutCrossroad"));
                }

                if (jsonCard.has("autoTitle") && !jsonCard.isNull("autoTitle")) {
                    card.setJSONObjectAutoTitle(jsonCard.getJSONObject("autoTitle"));
                }

                cardList.add(card);
            }
        }
    }

    /**
     * Builds one Crossroad per entry, taking the id from the "id" field; name, cleanName and type
     * are all required.
     */
    private static void parseCrossroad(List<Crossroad> crossroadList, JSONObject cCrossroad, int idJourney) throws JSONException {
        Crossroad crossroad;
        JSONObject jsonCrossroad;
        JSONArray names_crossroad = cCrossroad.names();
        if (names_crossroad != null) {
            for (int i = 0; i < names_crossroad.length(); i++) {
                jsonCrossroad = cCrossroad.getJSONObject(String.valueOf(names_crossroad.getInt(i)));
                crossroad = new Crossroad(
                        idJourney,
                        jsonCrossroad.getInt("id"),
                        Misc.getStrOrThrow(jsonCrossroad,"name"),
                        Misc.getStrOrThrow(jsonCrossroad,"cleanName"),
                        Misc.getStrOrThrow(jsonCrossroad,"type")
                );

                crossroadList.add(crossroad);
            }
        }
    }

    /**
     * Builds one Night per entry keyed by the required "day" value; a missing "card" gives 0.
     */
    private static void parseNight(List<Night> nightList, JSONObject cNight, int idJourney) throws JSONException {

        Night night;
        JSONObject jsonNight;
        JSONArray names_night = cNight.names();
        if (names_night != null) {
            for (int i = 0; i < names_night.length(); i++) {
                jsonNight = cNight.getJSONObject(String.valueOf(names_night.getInt(i)));
                night = new Night(
                        idJourney,
                        jsonNight.getInt("day"),
                        Misc.getIntFromJSONObject(jsonNight, "card",0, false)
                );

                nightList.add(night);
            }
        }
    }

    /**
     * Turns the journey's list of currency ids into Currency rows by looking each id up in the
     * shared cCurrency map. For ids [3, 5] it reads entries "3" and "5"; an id with no entry
     * throws JSONException.
     */
    private static void parseCurrency(
            JSONObject cCurrency,
            JSONArray journeyCurrencies,
            List<Currency> currencyList,
            int idJourney
    ) throws JSONException {
        if (journeyCurrencies == null) {
            return;
        }

        Currency currency;
        JSONObject jsonCurrency;

        for (int i = 0; i < journeyCurrencies.length(); i++) {
            jsonCurrency = cCurrency.getJSONObject(String.valueOf(journeyCurrencies.getInt(i)));
            String rate = Misc.getStrOrNull(jsonCurrency,"rate");
            String qname = Misc.getStrOrThrow(jsonCurrency, "qName");

            // A missing or empty rate only logs a warning, and never for "EUR"; the Currency is
            // still built with that rate.
            if ((rate == null || rate.isEmpty()) && !"EUR".equals(qname)) {
                ErrorHelper.warning("Couldn't extract rate from currency " + jsonCurrency.toString());
            }
            // symbol must be present but may be null, while name and qName are required.
            currency = new Currency(
                    idJourney,
                    jsonCurrency.getInt("id"),
                    Misc.getStrOrNullAndThrowIfAbsent(jsonCurrency,"symbol"),
                    Misc.getStrOrThrow(jsonCurrency, "name"),
                    qname,
                    rate
            );

            currencyList.add(currency);
        }

    }

}
