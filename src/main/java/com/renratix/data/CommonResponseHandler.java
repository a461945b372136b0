/*
 * Handles each loopj callback of an API request and routes it to overridable hooks. A JSON object
 * body goes through fixed steps: it saves a deprecated flag, stops on a maintenance flag, runs the
 * login check when checkConnected is set, then stores the unread count and new events. After that
 * it either shows the errors array or passes the object to the subclass's handleSuccessCall. Array
 * or string bodies and most failures end in handleTechnicalError, but a failure carrying a JSON
 * object goes to the connection-error hook. AsyncRestClient calls attachContext before each send,
 * and the events cached here supply the __lastEvent parameter of later requests.
 */
package com.renratix.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.UserHelper;
import com.renratix.models.Event;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server errors are handled here
 */
public abstract class CommonResponseHandler extends JsonHttpResponseHandler {
    private static final String LOG_TAG = "ResponseHandler";

    private static final String CONNECTED_USER_KEY = "__eUser";

    private static final String EVENT_COUNT_KEY = "__unreadNotificationsList";
    private static final String EVENT_KEY = "__cEvent";
    private static final String MAINTENANCE_KEY = "__isMaintenance";
    private static final String DEPRECATED_KEY = "__deprecated";
    protected CommonActivity commonActivity;
    private boolean checkConnected;
    private String debugCookieString;

    public CommonResponseHandler(boolean checkConnected) {
        this.checkConnected = checkConnected;
        // Captured when the handler is created, so reports show the cookie names from before the
        // request, not any set by its response.
        debugCookieString = AsyncRestClient.getInstance().getCookiesAsString(); //Debug only
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        // Checked before maintenance, so the version code is stored under deprecatedAppVersion
        // even when the maintenance branch then returns early.
        if (hasDeprecatedFlag(response)) {
            int versionCode = Device.getVersionCode(RenraTixApplication.getAppContext());
            Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit().putInt("deprecatedAppVersion", versionCode).apply();

        }

        if (isMaintenanceFlag(response)) {
            handleMaintenance(response);
            return;
        }

        // Check user's login status (if needed)
        if (checkConnected) {
            // A missing user key is reported as an unexpected disconnection (logError true). A
            // user value that is null or has no integer id is treated as logged out without a
            // report. In both cases handleSuccessCall never runs.
            if (!response.has(CONNECTED_USER_KEY)) {
                handleNotConnected(response, true);
                return;
            } else {
                // User received but is it empty
                try {
                    JSONObject user = response.getJSONObject(CONNECTED_USER_KEY);
                    // Only the parse matters here: getJSONObject or getInt throws when the user is
                    // unusable, and that selects the second case.
                    long userId = user.getInt("id");
                } catch (JSONException e) {
                    handleNotConnected(response, false);
                    return;
                }
            }
        }

        // Check event count
        try {
            // A missing or non-array list is reported but does not stop the call, and the
            // previously stored count then stays in preferences.
            JSONArray events = response.getJSONArray(EVENT_COUNT_KEY);
            int eventCount = events.length();

            Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit().putInt("unreadEventCount", eventCount).apply();

            if (commonActivity != null) {
                commonActivity.updateEventCount(eventCount);
            }
        } catch (JSONException e) {
            addACRAInfo(response.toString());
            ErrorHelper.warning("Can't extract " + EVENT_COUNT_KEY + " from this request.");
            ErrorHelper.warning(e);
        }

        // Check events display (if needed)
        try {
            if (response.has(EVENT_KEY) && Misc.isKeyJsonArray(response, EVENT_KEY)) {
                List<Event> events = EventHelper.parseEvents(response.getJSONArray(EVENT_KEY));

                int size = events.size();
                // Test if we really have new event
                if (size > 0) {
                    // Only the last parsed event is compared with the cached last one. If they
                    // differ, the whole list is added to the cache that AsyncRestClient reads for
                    // __lastEvent; if they are equal, the list is skipped.
                    Event lastEvent = CacheDatabaseHelper.getInstance().getLastReceivedEvent();

                    if (lastEvent == null || !lastEvent.equals(events.get(size - 1))) {
                        CacheDatabaseHelper.getInstance().addEventList(events);
                    }
                }

            }
        } catch (JSONException e) {
            addACRAInfo(response.toString());
            ErrorHelper.warning("Can't extract " + EVENT_KEY + " from this request.");
            ErrorHelper.warning(e);
        }

        //Check if there is some functionnal error
        if (response.has("errors")) {
            try {
                JSONArray serverMessages = response.getJSONArray("errors");
                ServerErrorMessage[] errorMessages = new ServerErrorMessage[serverMessages.length()];
                for (int i = 0; i < serverMessages.length(); i++) {
                    JSONArray temp = serverMessages.getJSONArray(i);
                    String name = temp.getString(0);
                    String message = temp.getString(1);
                    String key = temp.getString(2);
                    errorMessages[i] = new ServerErrorMessage(name, message, key);
                }

                handleFunctionalError(errorMessages);
            } catch (JSONException e) {
                addACRAInfo(null);
                ErrorHelper.warning(e);
                ErrorHelper.warning("Malformed JSON response. Unable to parse error message from : " + response.toString());
                // statusCode here is the success code, such as 200, which has no case in
                // handleTechnicalError and so shows the internal error message.
                handleTechnicalError(statusCode);
            }
        } else {
            try {
                handleSuccessCall(response);
            } catch (JSONException e) {
                addACRAInfo(null);
                ErrorHelper.warning(e);
                ErrorHelper.warning("INFO: complete response json: " + response.toString());
                handleTechnicalError(statusCode);
            }
        }
    }

    /**
     * A missing key, or a value that cannot be read as a boolean, counts as no maintenance; the
     * unreadable case is also passed to ErrorHelper.notice.
     */
    private boolean isMaintenanceFlag(JSONObject response) {
        if (response.has(MAINTENANCE_KEY)) {
            try {
                return response.getBoolean(MAINTENANCE_KEY);
            } catch (JSONException e) {
                ErrorHelper.notice(e);
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean hasDeprecatedFlag(JSONObject response) {
        if (response.has(DEPRECATED_KEY)) {
            try {
                return response.getBoolean(DEPRECATED_KEY);
            } catch (JSONException e) {
                ErrorHelper.notice(e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The API is expected to answer with a JSON object, so an array body here, like a string body
     * below, becomes a technical error with the response's status code.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        addACRAInfo(null);
        ErrorHelper.warning("Api call should never return JSONArray: " + response.toString());
        handleTechnicalError(statusCode);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        addACRAInfo(null);
        ErrorHelper.warning("Api call should never return string: " + responseString);
        handleTechnicalError(statusCode);
    }

    /**
     * This method logs debug information and reports a technical error
     *
     * @param statusCode     HTTP status code
     * @param headers        {@link cz.msebera.android.httpclient.Header} headers returned by the request
     * @param responseString response body, if any
     * @param throwable      {@link java.lang.Throwable} any throwable generated
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Gathers the status, each header, the body and the throwable into one string for
        // ErrorHelper, skipping null parts. A status with no case in handleTechnicalError, such as
        // 0 or 500, shows the internal error message.
        String debugInfoForACRA = "responseHandler.onFailure() [statusCode=" + statusCode;
        if (headers != null) {
            for (Header tmp : headers) {
                debugInfoForACRA += " + header=" + tmp.toString();
            }
        }
        if (responseString != null) {
            debugInfoForACRA += " + responseString=" + responseString;
        }
        if (throwable != null) {
            debugInfoForACRA += " + throwable=" + throwable.toString();
        }

        debugInfoForACRA += "]";
        ErrorHelper.warning(debugInfoForACRA);

        handleTechnicalError(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Unlike the other failure callbacks, this one writes only to Log, not through
        // ErrorHelper. It calls the connection-error hook whatever the status code is.
        String debugInfoForACRA = "onFailure2 statusCode=" + statusCode;
        if (headers != null) {
            for (Header tmp : headers) {
                debugInfoForACRA += " + header=" + tmp.toString();
            }
        }
        if (errorResponse != null) {
            debugInfoForACRA += " + errorResponse=" + errorResponse.toString();
        }
        if (throwable != null) {
            debugInfoForACRA += " + throwable=" + throwable.toString();
        }

        Log.e(LOG_TAG, debugInfoForACRA);

        // try to guess WenutsServer down ...
        handleWenutsServerConnectionError(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        String debugInfoForACRA = "onFailure3 statusCode=" + statusCode;
        if (headers != null) {
            for (Header tmp : headers) {
                debugInfoForACRA += " + header=" + tmp.toString();
            }
        }
        if (errorResponse != null) {
            debugInfoForACRA += " + errorResponse=" + errorResponse.toString();
        }
        if (throwable != null) {
            debugInfoForACRA += " + throwable=" + throwable.toString();
        }

        ErrorHelper.warning(debugInfoForACRA);
        handleTechnicalError(statusCode);
    }


    @Override
    public void onFinish() {
        Log.d(LOG_TAG, "onFinish()");
        super.onFinish();
    }

    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    /*
    Handle error to override as wished
     */
    protected void handleWenutsServerConnectionError(int statusCode) {
        // message popup
        Misc.longPopup(RenraTixApplication.getAppContext(), R.string.common_error_message_network);
    }

    /**
     * 418 shows the maintenance message and 404 its own message. Every other code, including
     * success codes passed on after parsing failures, shows the internal error message. Subclasses
     * may override this to react differently.
     */
    protected void handleTechnicalError(int statusCode) {
        // Maintenance on error 418
        switch (statusCode) {
            case 418:
                Misc.longPopup(RenraTixApplication.getAppContext(), R.string.common_error_message_maintenance);
                break;
            case 404:
                Misc.longPopup(RenraTixApplication.getAppContext(), R.string.message_error_404);
                break;
            default:
                // Server error
                Misc.longPopup(RenraTixApplication.getAppContext(), R.string.common_error_message_internal);

                break;
        }
    }

    /**
     * Shows one long popup per message in array order; the name and key fields are not shown.
     */
    protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
        // message popup
        for (ServerErrorMessage error : errorMessages) {
            Misc.longPopup(RenraTixApplication.getAppContext(), error.message);
        }
    }

    /**
     * Logs out with a redirect, clears the cookies shared by all clients, then reuses the 418
     * branch for the popup, so overriding handleTechnicalError also changes what maintenance
     * shows.
     */
    protected void handleMaintenance(JSONObject response) {
        UserHelper.logout(true);
        AsyncRestClient.getInstance().destroyCookies();
        handleTechnicalError(418);
    }

    /**
     * The default always redirects to login; logError only decides whether the disconnection is
     * reported.
     */
    protected void handleNotConnected(JSONObject response, boolean logError) {
        logAndDisconnect(true, logError, response);
    }

    protected void logAndDisconnect(boolean redirectToLogin, boolean logError, JSONObject response) {
        UserHelper.logout(redirectToLogin);
        AsyncRestClient.getInstance().destroyCookies();
        if (logError) {
            addACRAInfo(response == null ? null : response.toString());
            ErrorHelper.warning("Unexpected user disconnection. Response doesn't contain " + CONNECTED_USER_KEY);
        }
    }

    /**
     * Runs only for object bodies with no maintenance flag and no errors key, and with a valid
     * user when checkConnected is set. A JSONException thrown here becomes a technical error
     * carrying the success status code.
     */
    protected abstract void handleSuccessCall(JSONObject response) throws JSONException;
    ////////////////////////////////////////////////////

    /**
     * Add debug information to ACRA report
     *
     * @param responseString optional string related to the current request's response
     */
    private void addACRAInfo(String responseString) {
        // Does nothing until ACRA is initialised. Callers run it before their ErrorHelper
        // warnings, so the request URI, the cookie names captured at construction and the optional
        // response are already set as custom data.
        if (ACRA.isInitialised()) {
            if (getRequestURI() != null) {
                ACRA.getErrorReporter().putCustomData("requestURI", getRequestURI().toString());
            }
            if (debugCookieString != null) {
                ACRA.getErrorReporter().putCustomData("cookies", debugCookieString);
            }
            if (responseString != null) {
                ACRA.getErrorReporter().putCustomData("receivedResponse", responseString);
            }
        }
    }

    void attachContext(Context context) {
        // Only a CommonActivity is kept; a null or other context leaves commonActivity as it was,
        // and updateEventCount is then skipped.
        if (context != null && context instanceof CommonActivity) {
            this.commonActivity = (CommonActivity) context;
        }
    }

    /**
     * Inner, non-static class filled from positions 0, 1 and 2 of each errors entry; key is
     * visible only inside the package.
     */
    public class ServerErrorMessage {
        public String name;
        public String message;
        String key;

        public ServerErrorMessage(String name, String message, String key) {
            this.name = name;
            this.message = message;
            this.key = key;
        }

        @Override
        public String toString() {
            return "ServerErrorMessage[" + name + "|" + message + "|" + key + "]";
        }
    }

    // remove the user and event entries from original response
    protected static JSONObject cleanResponse(final JSONObject responseObject) throws JSONException {
        // Returns a new object with every top-level key except the user, unread-list and event
        // keys; keys such as the maintenance, deprecated and errors entries are kept. The input
        // object is not changed, and an object with no keys gives an empty copy.
        final List<String> toKeep = new ArrayList<>();
        final JSONArray names = responseObject.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            final String nameAt = names.getString(i);
            switch (nameAt) {
                case CONNECTED_USER_KEY:
                case EVENT_COUNT_KEY:
                case EVENT_KEY:
                    break;
                default:
                    toKeep.add(nameAt);
                    break;
            }
        }

        return new JSONObject(responseObject, toKeep.toArray(new String[toKeep.size()]));
    }
}
