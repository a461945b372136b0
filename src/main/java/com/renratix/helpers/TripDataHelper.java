/*
 * Fetches trip, message, answer and feedback data from the server, parses the JSON and keeps the
 * local cache database in step with it. Each fetch issues an asynchronous request. Its handler
 * runs parse methods that build model lists and gather every referenced user into one map keyed by
 * user id. Store methods then delete the old rows before inserting the new ones, and the gathered
 * users are written once at the end. The bulk and per-trip fetches compare an MD5 of the response
 * with a hash kept in shared preferences and skip parsing when nothing changed. Further static
 * helpers edit cached rows directly, build action URLs and parse follower, liker and light trip
 * lists.
 */
package com.renratix.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.TripEndActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.interfaces.AfterCacheUpdate;
import com.renratix.interfaces.AfterGetFollower;
import com.renratix.interfaces.AfterGetLiker;
import com.renratix.interfaces.AfterGetTripData;
import com.renratix.models.Answer;
import com.renratix.models.Feedback;
import com.renratix.models.MailFollower;
import com.renratix.models.Message;
import com.renratix.models.Trip;
import com.renratix.models.TripLight;
import com.renratix.models.User;
import com.renratix.models.UserFollower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so all state lives in the cache database, the draft
 * database and shared preferences.
 */
public class TripDataHelper {


    /**
     * Top-level response key whose object maps each trip id, as a string key, to that trip's JSON.
     */
    private static final String TRIP_KEY = "cTrip";
    /**
     * Message sections are keyed per trip: for trip 42 the key is "cMessage-42", and the suffix
     * after the prefix is parsed back to the id.
     */
    private static final String MESSAGE_KEY_PREFIX = "cMessage-";
    /**
     * Feedback sections are keyed per answer, for example "cFeedback-17" for answer 17.
     */
    private static final String FEEDBACK_KEY_PREFIX = "cFeedback-";


    /**
     * Refreshes every trip and every message section in one request. The callback may be null.
     * silentFail suppresses the base handler's technical and connection error reporting, but the
     * callback is still told of the failure. logAndRedirectIfNotConnected decides whether a
     * not-connected response triggers the logout flow.
     */
    public synchronized static void updateAllTrip(final Context context, final AfterCacheUpdate afterCacheUpdate, final boolean silentFail, final boolean logAndRedirectIfNotConnected) {
        AsyncRestClient.getInstance().get(context, "paper/m/index:trips", new CommonResponseHandler(true) {
            @Override
            protected void handleNotConnected(JSONObject response, boolean logError) {
                // Errors are logged only when both the caller's flag and the handler's logError
                // are true.
                logAndDisconnect(logAndRedirectIfNotConnected, logAndRedirectIfNotConnected && logError, response);
            }

            @Override
            protected void handleSuccessCall(final JSONObject response) throws JSONException {
                // Start time for the parsing metric logged below.
                long time = System.currentTimeMillis();

                // fails early when the trip data is missing
                response.get(TRIP_KEY);


                // The stored hash is keyed "all" for this bulk fetch, separate from the per-trip
                // hashes keyed by trip id.
                String hash = HashHelper.md5(cleanResponse(response));
                String currentHash = getCurrentHash(context, "all");

                // Parsing is skipped when the response is identical to the last one fully stored.
                if (!hash.equals(currentHash)) {
                    // The hash is saved only when every section parsed. A partial failure leaves
                    // the old hash, so the next call with the same data parses again instead of
                    // being skipped.
                    if (parseAndStoreAll(commonActivity, response)) {
                        saveNewHash(context, hash, "all");
                    }
                    long time2 = System.currentTimeMillis();
                    Log.i("RenraTix-Metrics", "Total parsing time = " + (time2 - time) / 1000f + "s for all trips");
                } else {
                    Log.i("RenraTix", "Same data hash: data aren't parsed");
                }

                // Success is reported whether the data was reparsed or left unchanged because the
                // hash matched.
                if (afterCacheUpdate != null) {
                    afterCacheUpdate.succeeded();
                }
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                // -1 marks a server-side functional error, as opposed to an HTTP status code.
                if (afterCacheUpdate != null) {
                    afterCacheUpdate.failed(-1);
                }
                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                if (afterCacheUpdate != null) {
                    afterCacheUpdate.failed(statusCode);
                }
                if (!silentFail) {
                    super.handleTechnicalError(statusCode);
                }
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                if (afterCacheUpdate != null) {
                    afterCacheUpdate.failed(statusCode);
                }
                if (!silentFail) {
                    super.handleWenutsServerConnectionError(statusCode);
                }
            }
        });
    }

    /**
     * Preference keys take the form "trip-data-hash-" plus the type, for example
     * "trip-data-hash-all" or "trip-data-hash-42" for trip 42.
     */
    private static void saveNewHash(Context context, String hash, String hashType) {
        SharedPreferences.Editor editor = Data.getSharedPreferences(context).edit();
        editor.putString("trip-data-hash-" + hashType, hash);
        editor.apply();
    }

    /**
     * When no hash has been saved for this type, the default is returned, so the callers'
     * comparison treats the data as new.
     */
    private static String getCurrentHash(Context context, String hashType) {
        SharedPreferences sp = Data.getSharedPreferences(context);
        return sp.getString("trip-data-hash-" + hashType, "");
    }

    /**
     * Removes every stored response hash, both bulk and per trip, so the next fetches parse and
     * store their data even if it is unchanged. Other preferences are kept.
     */
    public static void deleteAllDataHash(Context context) {
        Map<String, ?> allEntries = Data.getSharedPreferences(context).getAll();
        // The entries are read from a snapshot taken first, and the removals are queued on one
        // editor and applied together at the end.
        SharedPreferences.Editor editor = Data.getSharedPreferences(context).edit();

        for (String key : allEntries.keySet()) {
            Log.d("Stored", key);
            if (key != null && key.startsWith("trip-data-hash-")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }


    /**
     * Refreshes a single trip and its messages. callback is used without a null check, so callers
     * must pass one. silentConnectionError suppresses only the connection-error reporting;
     * technical errors are always reported.
     */
    public synchronized static void updateDataForTrip(final Context context, final int tripId, final AfterCacheUpdate callback, final boolean silentConnectionError) {

        RequestParams params = new RequestParams();
        params.put("trip", tripId);
        AsyncRestClient.getInstance().get(context, "paper/m/index:trips", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject jsonObject) throws JSONException {
                long time = System.currentTimeMillis();

                //parse'n'store to the DB
                JSONObject cMessage = jsonObject.getJSONObject(MESSAGE_KEY_PREFIX + tripId);
                // Both sections are required: a missing "cMessage-<tripId>" or "cTrip" throws
                // before any hash or database work.
                JSONObject cTrip = jsonObject.getJSONObject(TRIP_KEY);

                String hash = HashHelper.md5(cleanResponse(jsonObject));
                // The hash is stored per trip, so trip 42 compares against "trip-data-hash-42" and
                // doesn't disturb the bulk "all" hash.
                String currentHash = getCurrentHash(context, String.valueOf(tripId));

                if (!hash.equals(currentHash)) {
                    //parse'n'store users
                    Map<Integer, User> collectUser = new HashMap<>();
                    // Every message in the response is attributed to the author of the first trip
                    // in cTrip.
                    int authorId = extractAuthorFromTrips(cTrip);
                    // Messages are replaced for this trip id only; other trips' messages stay
                    // cached.
                    parseAndStoreMessage(cMessage, tripId, authorId);
                    parseAndStoreTrip(cTrip, collectUser);
                    // Users gathered from trip authors and owners are written in one call after
                    // all trips are stored.
                    CacheDatabaseHelper.getInstance().updateUsers(collectUser.values());


                    //save the hash
                    saveNewHash(context, hash, String.valueOf(tripId));
                    long time2 = System.currentTimeMillis();
                    Log.i("RenraTix-Metrics", "Total parsing time = " + (time2 - time) / 1000f + "s for trip " + tripId);
                } else {
                    Log.i("RenraTix", "Same data hash: data aren't parsed");
                }

                callback.succeeded();

            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                callback.failed(-1);
                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                callback.failed(statusCode);
                super.handleTechnicalError(statusCode);

            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                callback.failed(statusCode);
                if (!silentConnectionError) {
                    super.handleWenutsServerConnectionError(statusCode);
                }
            }
        });

    }

    /**
     * Loads a trip by its URL, for trips outside the user's own list. The trip and its messages
     * are cached and the trip id is handed to the callback. No response hash is checked, so the
     * data is always reparsed.
     */
    public static void updateOtherUserTripData(final CommonActivity context, final String realUrl, final AfterGetTripData callback) {
        AsyncRestClient.getInstance().get(context, realUrl, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject result) throws JSONException {
                Map<Integer, User> collectUser = new HashMap<>();

                // Here the single trip sits under "eTrip" and its messages under plain "cMessage",
                // unlike the keyed sections of the bulk fetch.
                JSONObject messageData = result.getJSONObject("eTrip");
                JSONObject messageMessage = result.getJSONObject("cMessage");
                int tripId = messageData.getInt("id");
                int tripAuthorId = messageData.getJSONObject("author").getInt("id");

                // Wraps the lone trip as {"<id>": trip}, for example {"7": eTrip} for id 7, so it
                // matches the id-keyed shape that parseTrip reads.
                JSONObject cTrip = new JSONObject();
                cTrip.put(String.valueOf(tripId), messageData);

                parseAndStoreMessage(messageMessage, tripId, tripAuthorId);
                parseAndStoreTrip(cTrip, collectUser);

                CacheDatabaseHelper.getInstance().updateUsers(collectUser.values());

                callback.success(tripId);
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                callback.failure();

                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                callback.failure();
                ErrorHelper.warning("Can't load data from url:" + realUrl);
                super.handleTechnicalError(statusCode);
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                callback.failure();
                super.handleWenutsServerConnectionError(statusCode);
            }
        });
    }


    /**
     * Reloads the answers of one message, then its feedback. The message must already be cached,
     * because its old answer count is read before the request is sent. silentErrors hides
     * technical and connection error reporting, but the callback still receives the failure.
     */
    public synchronized static void updateCommentsForMessage(final CommonActivity context, final int tripId, final int messageId, final AfterCacheUpdate callback, final boolean silentErrors) {
        // Answer count cached before this refresh, used afterwards to shift the trip's total by
        // the difference.
        int oldNbComment = CacheDatabaseHelper.getInstance().getMessageById(messageId).answer;
        RequestParams params = new RequestParams();
        params.put("message", messageId);
        params.put("publication", tripId);
        // POSTs to the trip's own answers URL, built from the cached trip's realUrl.
        AsyncRestClient.getInstance().post(context, buildAnswerUrl(tripId), params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject jsonObject) {
                try {
                    Map<Integer, User> collectUser = new HashMap<>();
                    JSONObject answers = jsonObject.getJSONObject("cAnswer");
                    parseAndStoreAnswer(messageId, answers, collectUser);
                    // Each key of "cAnswer" is one answer, so its length is the new answer count.
                    int n = answers.length();
                    //Update trip comments count
                    CacheDatabaseHelper.getInstance().incTripCount(tripId, "answer", n - oldNbComment, false);
                    //Update message comments count
                    CacheDatabaseHelper.getInstance().updateMessageCommentCount(messageId, n, true);
                    //Update Feedback
                    JSONArray keys = jsonObject.names();
                    if (keys != null) {
                        for (int i = 0; i < keys.length(); i++) {
                            String key = keys.getString(i);
                            // Feedback comes as separate top-level sections, one per answer, found
                            // by scanning every key for the prefix.
                            if (key.startsWith(FEEDBACK_KEY_PREFIX)) {
                                // A suffix that isn't a number parses to 0 and the section is
                                // skipped.
                                int answerId = Misc.parseInt(key.substring(FEEDBACK_KEY_PREFIX.length()), 0);
                                if (answerId > 0) {
                                    JSONObject cFeedback = jsonObject.getJSONObject(key);
                                    parseAndStoreFeedback(answerId, cFeedback, collectUser);
                                }
                            }
                        }
                    }
                    // Users from answers and feedback are written together after both are stored.
                    CacheDatabaseHelper.getInstance().updateUsers(collectUser.values());
                    callback.succeeded();
                } catch (JSONException e) {
                    ErrorHelper.warning(e);
                    // A parse failure is routed through the technical-error path with status 200.
                    // The callback therefore receives failed(200), and the error shows unless
                    // silentErrors is set.
                    handleTechnicalError(200);
                }
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                callback.failed(-1);
                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                callback.failed(statusCode);
                if (!silentErrors) {
                    super.handleTechnicalError(statusCode);
                }
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                callback.failed(statusCode);
                if (!silentErrors) {
                    super.handleWenutsServerConnectionError(statusCode);
                }
            }
        });
    }


    //Static methods for storage

    private static boolean parseAndStoreAll(Context context, JSONObject result) {
        // Users, messages and trips are collected first and only written to the database after all
        // parsing ends.
        Map<Integer, User> collectUser = new HashMap<>();
        List<Message> messages = new ArrayList<>();
        List<Trip> trips = new ArrayList<>();
        boolean everythingParsed = true;
        try {

            JSONObject tripData = result.getJSONObject(TRIP_KEY);

            // A failure in the trips section jumps to the outer catch, skipping the message
            // sections entirely.
            parseTrip(trips, tripData, collectUser);
            // All messages are attributed to the author of the first trip in the map, or to 0 when
            // there are no trips.
            int authorId = TripDataHelper.extractAuthorFromTrips(tripData);

            JSONArray keys = result.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    // Each message section has its own try, so one malformed section is skipped
                    // while the others are still collected.
                    try {
                        String key = keys.getString(i);
                        if (key.startsWith(MESSAGE_KEY_PREFIX)) {
                            // For key "cMessage-42" the suffix "42" gives trip 42. A suffix that
                            // isn't a number gives 0 and is skipped.
                            int tripId = Misc.parseInt(key.substring(MESSAGE_KEY_PREFIX.length()), 0);
                            if (tripId > 0) {
                                JSONObject messageData = result.getJSONObject(key);
                                parseMessage(messages, messageData, tripId, authorId);
                            }
                        }
                    } catch (JSONException ignored) {
                        ErrorHelper.warning("Error while parsing result.");
                        ErrorHelper.warning(ignored);
                        everythingParsed = false;
                    }
                }
            }
        } catch (JSONException ignored) {
            ErrorHelper.warning("Error while parsing result.");
            ErrorHelper.warning(ignored);
            everythingParsed = false;
        }

        // The store runs even after a parse error, with whatever was collected. The current user's
        // trips and messages are removed and replaced by the parsed lists.
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        int userId = UserHelper.getId(context);
        cacheDatabaseHelper.deleteTripByUser(userId);
        cacheDatabaseHelper.addTripList(trips);
        cacheDatabaseHelper.deleteMessageByUser(userId);
        cacheDatabaseHelper.addMessageList(messages);

        cacheDatabaseHelper.updateUsers(collectUser.values());

        // Only true when neither the trips section nor any message section raised an error.
        return everythingParsed;
    }

    /**
     * Replaces the given trips by id only, leaving every other cached trip in place.
     */
    private static void parseAndStoreTrip(JSONObject tripData, Map<Integer, User> collectUser) throws JSONException {
        List<Trip> trips = new ArrayList<>();
        parseTrip(trips, tripData, collectUser);
        //Remove old trip data
        for (Trip trip : trips) {
            CacheDatabaseHelper.getInstance().deleteTripById(trip.id);
        }
        CacheDatabaseHelper.getInstance().addTripList(trips);
    }

    /**
     * Builds a Trip for each entry of the id-keyed trip map and, when collectUser isn't null,
     * records the author and any owner. Any missing required field throws and aborts the remaining
     * entries.
     */
    private static void parseTrip(List<Trip> trips, JSONObject tripData, Map<Integer, User> collectUser) throws JSONException {
        JSONArray keys = tripData.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                // Keys are id strings; getInt converts a numeric string such as "42", and a key
                // that isn't numeric throws.
                int id = keys.getInt(i);
                JSONObject trip = tripData.getJSONObject(String.valueOf(id));

                JSONObject author = trip.getJSONObject("author");
                // The owner is optional: when absent or not an object, ownerId stays 0 and no
                // owner user is collected.
                JSONObject owner = null;
                int ownerId = 0;
                if (trip.has("owner") && Misc.isKeyJsonObject(trip, "owner")) {
                    owner = trip.getJSONObject("owner");
                    ownerId = owner.getInt("id");
                }
                // The private flag is stored as 1 or 0.
                int isPrivate = trip.getBoolean("private") ? 1 : 0;


                Trip newTrip = new Trip(
                        id,
                        Misc.getStrOrThrow(trip, "realUrl"),
                        Misc.getStrOrThrow(trip, "title"),
                        Misc.getStrOrNull(trip, "coverUrl"),
                        Misc.getStrOrNull(trip, "coverColor"),
                        Misc.getStrOrNull(trip, "vignetteUrl"),
                        Misc.getStrOrNull(trip, "vignetteColor"),
                        Misc.getStrOrNull(trip, "dateString"),
                        isPrivate,

                        Misc.getStrOrThrow(trip, "bubble"),
                        Misc.getStrOrThrow(trip, "status"),
                        Misc.getStrOrNull(trip, "summary"),
                        Misc.getStrOrNull(trip, "startedAt"),
                        Misc.getStrOrNull(trip, "endedAt"),
                        Misc.getStrOrNull(trip, "monthStartedAt"),
                        Misc.getStrOrNull(trip, "duration"),
                        trip.getInt("push"),
                        trip.getInt("answer"),
                        author.getInt("id"),
                        ownerId,
                        Misc.getStrOrNull(trip, "deletedAt"),
                        trip.getInt("nSubscription"),
                        Misc.getStrOrThrow(trip, "format"),
                        trip.getBoolean("liked"),
                        trip.getInt("likes"),
                        trip.getBoolean("canLike"),
                        trip.getBoolean("subscribed"),
                        trip.getBoolean("canSubscribe")
                );
                // The country list is required; a trip without it throws.
                newTrip.setJSONArrayCountryList(trip.getJSONArray("countryList"));
                trips.add(newTrip);
                //and collect user login and avatar
                if (collectUser != null) {
                    // The birthdate is read only when "info" is an object; otherwise null is
                    // passed, and the merge in collectUser then keeps any birthdate already
                    // gathered.
                    String authorBirthdate = author.has("info") && Misc.isKeyJsonObject(author, "info") ? Misc.getStrOrNullFromSubJsonObject(author, "info", "birthdate") : null;
                    collectUser(collectUser, author, authorBirthdate);
                    if (owner != null) {
                        String ownerBirthdate = owner.has("info") && Misc.isKeyJsonObject(owner, "info") ? Misc.getStrOrNullFromSubJsonObject(owner, "info", "birthdate") : null;
                        collectUser(collectUser, owner, ownerBirthdate);
                    }
                }
            }
        }
    }

    /**
     * Replaces all cached messages of one trip with the parsed ones.
     */
    private static void parseAndStoreMessage(JSONObject messageData, int tripId, int authorId) throws JSONException {
        List<Message> messages = new ArrayList<>();
        parseMessage(messages, messageData, tripId, authorId);
        CacheDatabaseHelper.getInstance().deleteMessageByTrip(tripId);
        CacheDatabaseHelper.getInstance().addMessageList(messages);
    }

    /**
     * Each entry of messageData becomes a Message tied to tripId and authorId. The title and body
     * come from text.value, and editable is stored as 1 or 0.
     */
    private static void parseMessage(List<Message> messages, JSONObject messageData, int tripId, int authorId) throws JSONException {
        JSONArray keys = messageData.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                JSONObject message = messageData.getJSONObject(key);

                JSONObject text = message.getJSONObject("text");
                JSONObject textValue = text.getJSONObject("value");
                int editable = text.getBoolean("editable") ? 1 : 0;

                Message newMessage = new Message(message.getInt("id"), tripId, message.getString("type"), message.getInt("position"), message.getInt("answer"), message.getString("status"), authorId, editable,
                        textValue.getString("title"), textValue.getString("message"));

                // A malformed bubble value is dropped, but the message itself is still kept.
                if (textValue.has("bubbleValue")) {
                    try {
                        newMessage.setJSONBubble(textValue.getJSONObject("bubbleValue"));
                    } catch (JSONException ignored) {
                        // a malformed bubble value is skipped
                    }
                }

                // A location that is present but JSON null is treated as no location.
                if (textValue.has("location") && !textValue.isNull("location")) {
                    newMessage.setJSONLocation(textValue.getJSONObject("location"));
                }

                messages.add(newMessage);
            }
        }
    }

    /**
     * Replaces all cached answers of one message. Parsing finishes before the delete, so a parse
     * error leaves the old answers in place.
     */
    private static void parseAndStoreAnswer(int messageId, JSONObject answerData, Map<Integer, User> collectUser) throws JSONException {
        List<Answer> answers = new ArrayList<>();
        parseAnswer(answers, messageId, answerData, collectUser);
        CacheDatabaseHelper.getInstance().deleteAnswerByMessage(messageId);
        CacheDatabaseHelper.getInstance().addAnswerList(answers);
    }

    /**
     * Each answer needs an author with either an id or a name. An author with name only (id 0) is
     * kept as an answer but isn't added to the user map. The first malformed answer throws and
     * stops the whole parse.
     */
    private static void parseAnswer(List<Answer> answers, int messageId, JSONObject answerData, Map<Integer, User> collectUser) throws JSONException {
        JSONArray keys = answerData.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                JSONObject answer = answerData.getJSONObject(key);
                JSONObject author = answer.getJSONObject("author");
                // A missing id yields 0 instead of throwing, so name-only authors pass through.
                int userId = Misc.getIntFromJSONObject(author, "id", 0, false);
                String name = Misc.getStrOrNull(author, "name");
                if (userId == 0 && name == null) {
                    throw new JSONException("Malformed answer (missing both userId and name) " + answer.toString());
                }

                Answer newMessage = new Answer(answer.getInt("id"),
                        messageId, answer.getInt("position"),
                        Misc.getStrOrThrow(answer.getJSONObject("text").getJSONObject("value"), "message"),
                        Misc.getStrOrThrow(answer, "createdAt"),
                        name, userId);
                answers.add(newMessage);
                if (collectUser != null && userId > 0) {
                    collectUser(collectUser, answer.getJSONObject("author"), null);
                }
            }
        }
    }

    /**
     * Same rules as parseAnswer, but the text is read from value.feedback and each entry is tied
     * to answerId.
     */
    private static void parseFeedback(List<Feedback> feedbacks, int answerId, JSONObject feedbackData, Map<Integer, User> collectUser) throws JSONException {
        JSONArray keys = feedbackData.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                JSONObject feedback = feedbackData.getJSONObject(key);
                JSONObject author = feedback.getJSONObject("author");
                int userId = Misc.getIntFromJSONObject(author, "id", 0, false);
                String name = Misc.getStrOrNull(author, "name");
                if (userId == 0 && name == null) {
                    throw new JSONException("Malformed feedback (missing both userId and name) " + feedback.toString());
                }

                Feedback newFeedback = new Feedback(feedback.getInt("id"),
                        answerId, feedback.getInt("position"),
                        Misc.getStrOrThrow(feedback.getJSONObject("text").getJSONObject("value"), "feedback"),
                        Misc.getStrOrThrow(feedback, "createdAt"),
                        name, userId);
                feedbacks.add(newFeedback);
                if (collectUser != null && userId > 0) {
                    collectUser(collectUser, feedback.getJSONObject("author"), null);
                }
            }
        }
    }

    /**
     * Parsing finishes before the old feedback of this answer is deleted, so a malformed section
     * leaves the cached feedback untouched.
     */
    public static void parseAndStoreFeedback(int answerId, JSONObject feedbackData, Map<Integer, User> collectUser) throws JSONException {
        List<Feedback> feedbacks = new ArrayList<>();
        parseFeedback(feedbacks, answerId, feedbackData, collectUser);
        CacheDatabaseHelper.getInstance().deleteFeedbackByAnswer(answerId);
        CacheDatabaseHelper.getInstance().addFeedbackList(feedbacks);
    }


    /**
     * Deduplicates users by id. The first occurrence creates the User. Later occurrences overwrite
     * only fields that are present and not null, so a sparse copy of a user never erases data
     * taken from a richer one.
     */
    private static void collectUser(Map<Integer, User> collectUser, JSONObject userData, String birthdate) throws JSONException {

        Integer userId;
        userId = userData.getInt("id");

        if (!collectUser.containsKey(userId)) {
            collectUser.put(userId, createUserFromJSON(userData, birthdate));
        } else {
            User user = collectUser.get(userId);
            // getStrOrThrow makes "login" required on every occurrence of a user, not just the
            // first.
            if (Misc.getStrOrThrow(userData, "login") != null) {
                user.login = Misc.getStrOrThrow(userData, "login");
            }

            if (Misc.getStrOrNull(userData, "fullName") != null) {
                user.fullName = Misc.getStrOrNull(userData, "fullName");
            }

            if (Misc.getStrOrNull(userData, "place") != null) {
                user.place = Misc.getStrOrNull(userData, "place");
            }

            if (Misc.getStrOrNull(userData, "license") != null) {
                user.license = Misc.getStrOrNull(userData, "license");
            }
            // A null birthdate from a later occurrence keeps the earlier value.
            if (birthdate != null) {
                user.birthdate = birthdate;
            }
            if (userData.has("avatarLink") && Misc.isKeyJsonObject(userData, "avatarLink")) {
                user.setJSONAvatarLink(userData.getJSONObject("avatarLink"));
            }
            if (userData.has("avatarDefault") && Misc.isKeyJsonArray(userData, "avatarDefault")) {
                user.setJSONAvatarDefault(userData.getJSONArray("avatarDefault"));
            }
        }
    }

    /**
     * Builds a User from the id, the required login and the optional text fields. The two -1
     * arguments and the two nulls are fixed defaults here. Avatar data is set only when it has the
     * expected JSON type: an object for avatarLink, an array for avatarDefault.
     */
    public static User createUserFromJSON(JSONObject userData, String birthdate) throws JSONException {
        User newUser = new User(
                userData.getInt("id"),
                Misc.getStrOrThrow(userData, "login"),
                Misc.getStrOrNull(userData, "fullName"),
                Misc.getStrOrNull(userData, "place"),
                Misc.getStrOrNull(userData, "license"),
                birthdate,
                -1,
                -1,
                null,
                null
        );
        if (userData.has("avatarLink") && Misc.isKeyJsonObject(userData, "avatarLink")) {
            newUser.setJSONAvatarLink(userData.getJSONObject("avatarLink"));
        }
        if (userData.has("avatarDefault") && Misc.isKeyJsonArray(userData, "avatarDefault")) {
            newUser.setJSONAvatarDefault(userData.getJSONArray("avatarDefault"));
        }
        return newUser;
    }

    //////////////////////////////////////////////////////////
    // Server request interaction
    //////////////////////////////////////////////////////////

    private static String buildAnswerUrl(int tripId) {
        // The trip must be cached: its realUrl replaces the placeholder, so a realUrl of "R" gives
        // "R/getAnswers".
        return "{realUrl}/getAnswers".replace("{realUrl}", CacheDatabaseHelper.getInstance().getTripById(tripId).realUrl);
    }

    /**
     * Appends the like action to the trip URL, e.g. "R" becomes "R/doLike".
     */
    public static String buildDoLikeUrl(String realUrl) {
        return "{realUrl}/doLike".replace("{realUrl}", realUrl);
    }

    public static String buildDoSubscribeUrl(String realUrl) {
        return "{realUrl}/doSubscribe".replace("{realUrl}", realUrl);
    }


    /**
     * Updates the cache after one answer is deleted. The answer row and its feedback are removed,
     * and both the trip and the message lose one from their answer counts.
     */
    public static void removeAnswer(int tripId, int messageId, int answerId) {
        CacheDatabaseHelper.getInstance().deleteAnswerById(answerId);
        CacheDatabaseHelper.getInstance().incTripCount(tripId, "answer", -1, false);
        CacheDatabaseHelper.getInstance().updateMessageCommentCount(messageId, -1, false);
        CacheDatabaseHelper.getInstance().deleteFeedbackByAnswer(answerId);
    }


    /**
     * Maps each answer id to its cached feedback list. A duplicate answer id keeps only the last
     * lookup.
     */
    public static Map<Integer, List<Feedback>> prepareAnswerFeedbackMap(List<Answer> answers) {
        Map<Integer, List<Feedback>> answerFeedbackMap = new HashMap<>(answers.size());
        for (Answer answer : answers) {
            List<Feedback> newFeedbackList = CacheDatabaseHelper.getInstance().getFeedbackByAnswer(answer.id);
            answerFeedbackMap.put(answer.id, newFeedbackList);
        }
        return answerFeedbackMap;
    }

    /**
     * The feedback of each answer is deleted before the answers themselves, because the answer ids
     * can no longer be looked up once the answers are gone.
     */
    public static void removeMessage(int tripId, int messageId) {
        List<Answer> answers = CacheDatabaseHelper.getInstance().getAnswerByMessage(messageId);
        for (Answer answer : answers) {
            CacheDatabaseHelper.getInstance().deleteFeedbackByAnswer(answer.id);
        }
        int nbAnswers = CacheDatabaseHelper.getInstance().deleteAnswerByMessage(messageId);
        // The number of deleted answers is subtracted from the trip's total: removing a message
        // with 4 answers lowers the count by 4.
        CacheDatabaseHelper.getInstance().incTripCount(tripId, "answer", -nbAnswers, false);
        CacheDatabaseHelper.getInstance().deleteMessageById(messageId);
    }

    public static void setTripCover(int tripId, String coverUrl, String coverColor) {
        ContentValues values = new ContentValues();
        values.put("coverUrl", coverUrl);
        values.put("coverColor", coverColor);
        CacheDatabaseHelper.getInstance().updateTrip(tripId, values);
    }

    public static void setTripVignette(int tripId, String vignetteUrl, String vignetteColor) {
        ContentValues values = new ContentValues();
        values.put("vignetteUrl", vignetteUrl);
        values.put("vignetteColor", vignetteColor);
        CacheDatabaseHelper.getInstance().updateTrip(tripId, values);
    }

    /**
     * Switches a trip to month-plus-duration dating. The precise start and end dates are cleared
     * so the two forms don't coexist.
     */
    public static void setTripPeriodDate(int tripId, String monthStartedAt, int duration) {

        ContentValues values = new ContentValues();

        values.put("monthStartedAt", monthStartedAt);
        values.put("duration", duration);
        // The cast selects the String overload of ContentValues.put, which a bare null would leave
        // ambiguous.
        values.put("startedAt", (String) null);
        values.put("endedAt", (String) null);

        CacheDatabaseHelper.getInstance().updateTrip(tripId, values);
    }

    /**
     * Stores exact start and end dates and derives the month form from them, with duration set to
     * 1.
     */
    public static void setTripPreciseDate(int tripId, String startedAt, String endedAt) {

        ContentValues values = new ContentValues();

        values.put("endedAt", endedAt);
        values.put("startedAt", startedAt);
        // For a start date shaped like yyyy-MM-dd, indices 8 and 9 are the day digits. Replacing
        // them with "01" gives the first day of the same month. A string shorter than ten
        // characters throws StringIndexOutOfBoundsException.
        StringBuilder monthStartedAt = new StringBuilder(startedAt);
        monthStartedAt.setCharAt(8, '0');
        monthStartedAt.setCharAt(9, '1');
        values.put("monthStartedAt", monthStartedAt.toString());
        values.put("duration", 1);
        CacheDatabaseHelper.getInstance().updateTrip(tripId, values);
    }

    public static String getDefaultLicence(int tripAuthor) {
        User dbUser = CacheDatabaseHelper.getInstance().getUserById(tripAuthor);
        if (dbUser == null) {
            return "license-copyright";
        } else {
            return dbUser.license;
        }
    }


    ///////////////////
    // Close trip
    //////////////////
    public static void close(final int tripId, final Context context) {
        // Publishes the trip. Failures fall to the base handler's default behaviour.
        RequestParams params = new RequestParams();
        params.put("publication", tripId);
        AsyncRestClient.getInstance().post(context, "paper/publish:doTrip", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject result) {
                //Delete the draft
                DraftDatabaseHelper.getInstance().deleteDraftByTrip(tripId);
                Misc.shortPopup(context, R.string.common_message_publish);
                CacheDatabaseHelper.getInstance().updateTrip(tripId, "status", "published");
                // Only an end-of-trip screen is closed; publishing from other activities leaves
                // them open.
                if (commonActivity instanceof TripEndActivity) {
                    commonActivity.finish();
                }
            }
        });
    }

    /**
     * Parses a light trip list. A non-null authorId or authorName overrides the value in each
     * item; otherwise the item's own author.id and author.login are read. Each item has its own
     * try, so malformed items are logged with url and skipped, and the rest are returned.
     */
    public static ArrayList<TripLight> parseTripLight(JSONArray jsonArray, Integer authorId, String authorName, String url) {
        ArrayList<TripLight> trips = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TripLight newTrip = new TripLight(
                        jsonObject.getInt("id"),
                        Misc.getStrOrThrow(jsonObject, "realUrl"),
                        Misc.getStrOrThrow(jsonObject, "title"),
                        Misc.getStrOrNull(jsonObject, "coverUrl"),
                        Misc.getStrOrNull(jsonObject, "coverColor"),
                        Misc.getStrOrNull(jsonObject, "vignetteUrl"),
                        Misc.getStrOrNull(jsonObject, "vignetteColor"),
                        Misc.getStrOrThrow(jsonObject, "dateString"),
                        Misc.getStrOrNullAndThrowIfAbsent(jsonObject, "duration"),
                        (authorId != null) ? authorId : jsonObject.getJSONObject("author").getInt("id"),
                        (authorName != null) ? authorName : Misc.getStrOrThrow(jsonObject.getJSONObject("author"), "login"),
                        Misc.getStrOrNull(jsonObject, "lastStepPublishedAgo")
                );
                trips.add(newTrip);

            } catch (JSONException jsonException) {
                ErrorHelper.warning("Malformed result from " + url);
                ErrorHelper.warning(jsonException);
            }
        }
        return trips;
    }

    ///////////////////
    // Get followers
    //////////////////

    public synchronized static void getFollowers(final CommonActivity context, final int tripId, final boolean silentServerErrors, final AfterGetFollower callback) {
        // Subscribers are fetched only for a cached trip written by the current user. Otherwise no
        // request is sent and internalFail is reported.
        final Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);

        if (trip != null && trip.authorId == UserHelper.getId(context)) {

            RequestParams params = new RequestParams();

            AsyncRestClient.getInstance().get(context, "{realUrl}/subscribers".replace("{realUrl}", trip.realUrl), params, true, new CommonResponseHandler(true) {
                @Override
                protected void handleSuccessCall(JSONObject result) throws JSONException {
                    // Both sections, "cSubscriberMail" and "cSubscriberNotification", plus the
                    // integer "nShared", are required. Any missing one throws before the callback
                    // runs.
                    List<MailFollower> users = parseFollowers(result);
                    List<UserFollower> likers = parseUserFollowers(result);
                    int nbMailFollowers = result.getInt("nShared");
                    if (callback != null) {
                        callback.success(likers, users, nbMailFollowers);
                    }
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    super.handleFunctionalError(errorMessages);
                }

                @Override
                protected void handleTechnicalError(int statusCode) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    super.handleTechnicalError(statusCode);
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    // Only connection errors can be silenced here; functional and technical errors
                    // always reach the base handler.
                    if (!silentServerErrors) {
                        super.handleWenutsServerConnectionError(statusCode);
                    }
                }
            });
        } else {
            ErrorHelper.warning("Try to get followers from an unauthorised or null trip.");
            if (callback != null) {
                callback.internalFail();
            }
        }
    }

    /**
     * Builds one MailFollower per entry. name and email may be null but must be present as keys.
     */
    private static List<MailFollower> parseFollowers(JSONObject result) throws JSONException {
        List<MailFollower> users = new ArrayList<>();
        JSONObject cSubscriberMail = result.getJSONObject("cSubscriberMail");
        JSONArray keys = cSubscriberMail.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject oneSubscriberMail = cSubscriberMail.getJSONObject(keys.getString(i));
                users.add(new MailFollower(oneSubscriberMail.getInt("id"),
                        Misc.getStrOrNullAndThrowIfAbsent(oneSubscriberMail, "name"),
                        Misc.getStrOrNullAndThrowIfAbsent(oneSubscriberMail, "email")));
            }
        }
        return users;
    }

    /**
     * Each notification subscriber wraps a full User built from its "user" object, with no
     * birthdate.
     */
    private static List<UserFollower> parseUserFollowers(JSONObject result) throws JSONException {
        List<UserFollower> users = new ArrayList<>();
        JSONObject cSubscriberNotification = result.getJSONObject("cSubscriberNotification");
        JSONArray keys = cSubscriberNotification.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject oneSubscriberNotification = cSubscriberNotification.getJSONObject(keys.getString(i));
                JSONObject user = oneSubscriberNotification.getJSONObject("user");
                users.add(new UserFollower(oneSubscriberNotification.getInt("id"), createUserFromJSON(user, null)));
            }
        }
        return users;
    }


    //////////////////////////////////////////////////////////
    // Useful miscellaneous method
    //////////////////////////////////////////////////////////

    private static int extractAuthorFromTrips(JSONObject tripData) throws JSONException {
        // Returns the author id of the first trip key, or 0 when the trip map is empty.
        int authorId = 0;
        JSONArray keys = tripData.names();
        if (keys != null && keys.length() > 0) {
            int tripId = keys.getInt(0);
            JSONObject trip = tripData.getJSONObject(String.valueOf(tripId));
            JSONObject author = trip.getJSONObject("author");
            authorId = author.getInt("id");
        }
        return authorId;
    }

    ///////////////////
    // Get likers
    //////////////////

    public synchronized static void getLikers(final CommonActivity context, final int tripId, final AfterGetLiker callback) {
        // Same ownership check as getFollowers: likes are fetched only for the current user's own
        // cached trip.
        final Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
        if (trip != null && trip.authorId == UserHelper.getId(context)) {
            RequestParams params = new RequestParams();
            AsyncRestClient.getInstance().get(context, "{realUrl}/likes".replace("{realUrl}", trip.realUrl), params, true, new CommonResponseHandler(true) {
                @Override
                protected void handleSuccessCall(JSONObject result) throws JSONException {
                    // Every liker in "cUser" is built with createUserFromJSON. These users are
                    // handed to the callback but not written to the cache.
                    List<User> users = parseUsers(result.getJSONObject("cUser"));
                    if (callback != null) {
                        callback.success(users);
                    }
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    super.handleFunctionalError(errorMessages);
                }

                @Override
                protected void handleTechnicalError(int statusCode) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    super.handleTechnicalError(statusCode);
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    if (callback != null) {
                        callback.serverFail();
                    }
                    super.handleWenutsServerConnectionError(statusCode);
                }
            });
        } else {
            ErrorHelper.warning("Try to get likers from an unauthorised or null trip.");
            if (callback != null) {
                callback.internalFail();
            }
        }
    }

    //Parse functions
    private static List<User> parseUsers(JSONObject jsonUser) throws JSONException {
        List<User> users = new ArrayList<>();
        JSONArray keys = jsonUser.names();
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject oneUser = jsonUser.getJSONObject(keys.getString(i));
                users.add(createUserFromJSON(oneUser, null));
            }
        }
        return users;
    }

}
