/*
 * Loads user data from the server and stores what it parses. retrieveUser requests
 * "identity/m/index" for one user, saves the user to the cache database, optionally parses trip
 * and location lists, and hands everything to an AfterUserUpdate callback. updateBasicUserAndConf
 * requests "identity/mobile", records the signed-in user id in shared preferences, keeps that
 * user's login in the cache database, and can store server-supplied input limits. Both pass
 * anonymous CommonResponseHandler subclasses whose overridden error handlers call the caller's
 * callback before any default handling.
 */
package com.renratix.helpers;

import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.renratix.activities.CommonActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.interfaces.AfterRequestCallback;
import com.renratix.interfaces.AfterUserUpdate;
import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.TripLight;
import com.renratix.models.User;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataHelper {

    /**
     * silentServerErrors only suppresses default handling of server connection errors; functional
     * and technical errors still reach the base handler.
     */
    public static synchronized void retrieveUser(
            CommonActivity activity,
            int userId,
            final boolean silentServerErrors,
            final boolean parseTrip,
            final boolean parseLocation,
            final AfterUserUpdate afterRequest) {
        RequestParams params = new RequestParams();
        params.put("user", userId);

        AsyncRestClient.getInstance().get(activity, "identity/m/index", params, true, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject res) throws JSONException {
                // The user is stored first; the list results stay null when their flag is false,
                // so the callback receives null rather than empty lists.
                User user = UserDataHelper.parseAndStoreUser(res);
                ArrayList<TripLight> tripList = null;
                ArrayList<TripLight> likedTripLightList = null;
                Integer likedTripCount = null;
                ArrayList<Place> placeList = null;
                ArrayList<Country> countryList = null;
                // Email is null both when the key is absent and when it holds JSON null.
                String email = (res.has("email") && !res.isNull("email")) ? res.getString("email") : null;

                if(parseTrip){
                    // Own trips are tagged with this user's id and login, while liked trips are
                    // parsed with no owner id or login.
                    tripList = TripDataHelper.parseTripLight(res.getJSONArray("cTrip"), user.id, user.login, "identity/m/index");
                    likedTripLightList = TripDataHelper.parseTripLight(res.getJSONArray("cTripLike"), null, null, "identity/m/index");
                    likedTripCount = res.getInt("nTripLike");
                }

                if(parseLocation){
                    countryList = LocationHelper.extractCountryList(res.getJSONArray("countries"));
                    placeList = LocationHelper.extractPlaceList(res.getJSONArray("places"));
                }

                if (afterRequest != null) {
                    afterRequest.succeeded(user, tripList, likedTripLightList, likedTripCount, countryList, placeList, email);
                }
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                if (afterRequest != null) {
                    // Functional errors report -1, while the other failure handlers pass along the
                    // status code they receive.
                    afterRequest.failed(-1);
                }

                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                if (afterRequest != null) {
                    afterRequest.failed(statusCode);
                }

                super.handleTechnicalError(statusCode);
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                if (afterRequest != null) {
                    afterRequest.failed(statusCode);
                }

                // Only this failure kind can be silenced; the callback still runs either way.
                if (!silentServerErrors) {
                    super.handleWenutsServerConnectionError(statusCode);
                }
            }
        });
    }

    /**
     * "user" and "details" are required, and getJSONObject throws if either is missing. "info" is
     * read only when it is a JSON object; otherwise birthdate and gender stay null. Country and
     * place counts default to -1. The parsed user is written to the cache database before it is
     * returned.
     */
    private static User parseAndStoreUser(JSONObject res) throws JSONException {
        JSONObject jsonUser = res.getJSONObject("user");
        JSONObject jsonDetails = res.getJSONObject("details");
        String birthdate = null;
        String gender = null;

        if(res.has("info") && Misc.isKeyJsonObject(res, "info")) {
            JSONObject jsonInfo = res.getJSONObject("info");
            birthdate = Misc.getStrOrNull(jsonInfo, "birthdate");
            gender = Misc.getStrOrNull(jsonInfo, "gender");
        }

        User user = new User(
                jsonUser.getInt("id"),
                Misc.getStrOrThrow(jsonUser, "login"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonUser, "fullName"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonUser, "place"),
                Misc.getStrOrNull(jsonUser, "license"),
                birthdate,
                Misc.getIntFromJSONObject(jsonDetails, "nCountry", -1, true),
                Misc.getIntFromJSONObject(jsonDetails, "nPlace", -1, true),
                gender,
                Misc.getStrOrNullAndThrowIfAbsent(jsonUser, "bio"));

        // Avatar data is optional and only set when the key is present.
        if (jsonUser.has("avatarLink")) {
            user.setJSONAvatarLink(jsonUser.getJSONObject("avatarLink"));
        }

        if (jsonUser.has("avatarDefault")) {
            user.setJSONAvatarDefault(jsonUser.getJSONArray("avatarDefault"));
        }

        CacheDatabaseHelper.getInstance().updateUsers(Collections.singletonList(user));
        return user;
    }

    /**
     * afterRequest runs on success and on every error kind, so the caller's flow continues even
     * when the request fails. silentFail suppresses default handling of technical and connection
     * errors, but functional errors always reach the base handler.
     */
    public static synchronized void updateBasicUserAndConf(
            CommonActivity activity,
            final AfterRequestCallback afterRequest,
            final boolean silentFail,
            final boolean logAndRedirectIfNotConnected,
            final boolean parseConf) {
        AsyncRestClient.getInstance().get(activity, "identity/mobile", new CommonResponseHandler(true) {

            @Override
            protected void handleNotConnected(JSONObject errorResponse, boolean logError) {
                // On this path the conf is read from the error response, so limits are stored even
                // for a visitor who is not signed in.
                if (parseConf) {
                    UserDataHelper.parseAndStoreConf(errorResponse);
                }

                // Logging of the error happens only when the redirect flag is set and the handler
                // asked for it.
                logAndDisconnect(
                        logAndRedirectIfNotConnected,
                        logAndRedirectIfNotConnected && logError,
                        errorResponse);
            }

            @Override
            protected void handleSuccessCall(JSONObject res) throws JSONException {
                // When the server reports no identity, nothing is stored for the user, but conf
                // and the callback still run.
                if(!res.getBoolean("noIdentity")) {
                    UserDataHelper.parseAndStoreBasicUserData(res);
                }

                if (parseConf) {
                    UserDataHelper.parseAndStoreConf(res);
                }

                if (afterRequest != null) {
                    afterRequest.execute();
                }
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                if (afterRequest != null) {
                    afterRequest.execute();
                }

                super.handleFunctionalError(errorMessages);
            }

            @Override
            protected void handleTechnicalError(int statusCode) {
                if (afterRequest != null) {
                    afterRequest.execute();
                }

                if (!silentFail) {
                    super.handleTechnicalError(statusCode);
                }
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                if (afterRequest != null) {
                    afterRequest.execute();
                }

                if (!silentFail) {
                    super.handleWenutsServerConnectionError(statusCode);
                }
            }
        });
    }

    /**
     * Writes the user id to shared preferences with apply, which commits in memory at once and
     * writes to disk in the background. It then updates the cached login.
     */
    private static void parseAndStoreBasicUserData(JSONObject res) throws JSONException {
        JSONObject jsonUser = res.getJSONObject("user");
        int userId = jsonUser.getInt("id");
        String login = jsonUser.getString("login");

        SharedPreferences.Editor editor = Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit();
        editor.putInt("userId", userId);
        editor.apply();

        // When updateUser returns false, a minimal user is inserted with only id and login, null
        // details and -1 counts.
        if (!CacheDatabaseHelper.getInstance().updateUser(userId, "login", login)) { // No such user in cache db
            User user = new User(userId, login, null, null, null, null, -1, -1, null, null);
            CacheDatabaseHelper.getInstance().addUser(user);
        }
    }

    /**
     * All six limits are read before the editor is created, so a missing or non-integer key throws
     * before anything is written and only a warning is logged. A response without "conf" changes
     * nothing.
     */
    private static void parseAndStoreConf(JSONObject res) {
        JSONObject jsonConf;

        try {
            if (res.has("conf")) {
                jsonConf = res.getJSONObject("conf");

                int captionLimit = jsonConf.getInt("captionLimit");
                int mediaTitleLimit = jsonConf.getInt("mediaTitleLimit");
                int titleSizeMax = jsonConf.getInt("titleSizeMax");
                int loginSizeMin = jsonConf.getInt("loginSizeMin");
                int loginSizeMax = jsonConf.getInt("loginSizeMax");
                int passwordSizeMin = jsonConf.getInt("passwordSizeMin");

                SharedPreferences.Editor editor = Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit();
                editor.putInt("confCaptionLimit", captionLimit);
                editor.putInt("confMediaTitleLimit", mediaTitleLimit);
                editor.putInt("confTitleSizeMax", titleSizeMax);
                editor.putInt("confLoginSizeMin", loginSizeMin);
                editor.putInt("confLoginSizeMax", loginSizeMax);
                editor.putInt("confPasswordSizeMin", passwordSizeMin);
                editor.apply();
            }
        } catch (JSONException e) {
            ErrorHelper.warning(e);
        }
    }
}
