/*
 * Manages push notifications. It registers the Firebase token with the server, parses events from
 * JSON and turns a tapped notification into navigation. autoRegisterToken compares the current
 * token with the one last stored under "lastSentFirebaseToken" and registers only when they
 * differ; a successful registration stores the new token. parseEvents builds full events from a
 * server array. redirectAfterClickOnLockScreen builds a reduced event from intent extras and
 * passes it to redirectedFromEvent, which picks a go* helper by qName; the helpers read their ids
 * from the event's params or users JSON.
 */
package com.renratix.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;
import com.renratix.activities.CommonActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.models.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHelper {

    public static void autoRegisterToken() {
        SharedPreferences preferences = Data.getSharedPreferences(RenraTixApplication.getAppContext());
        // Because of the "#" default, the first run always counts as changed. A null token also
        // counts as changed, but registerToken then sends nothing.
        String lastSentToken = preferences.getString("lastSentFirebaseToken", "#");
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean hasChanged = ! lastSentToken.equals(token);
        if (hasChanged) {
            registerToken(false);
        }
    }

    public static void registerToken(boolean synchrone) {

        final String token = FirebaseInstanceId.getInstance().getToken();
        int userId = UserHelper.getId(RenraTixApplication.getAppContext());

        // Nothing is sent without a positive user id and a non-empty token. The stored token stays
        // as it was, so the next autoRegisterToken tries again.
        if (userId > 0 && token != null && ! token.isEmpty()) {

            RequestParams params = new RequestParams();
            params.put("token", token);

            CommonResponseHandler registerHandler = new CommonResponseHandler(false) {
                @Override
                protected void handleSuccessCall(JSONObject response) throws JSONException {
                    // The token is recorded only after the server accepts it, so a failed call
                    // leaves the old value and the token is sent again later.
                    Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit().putString("lastSentFirebaseToken", token).apply();
                }

                @Override
                protected void handleWenutsServerConnectionError(int errorCode) {
                    /** do nothing **/
                }

                @Override
                protected void handleTechnicalError(int errorCode) {
                    ErrorHelper.warning("Can't push token [" + token + "] on notification/push:register");
                }
            };
            if (synchrone) {
                AsyncRestClient.getInstance().syncPost(RenraTixApplication.getAppContext(), "notification/push:register", params, false, registerHandler);
            } else {
                AsyncRestClient.getInstance().post(RenraTixApplication.getAppContext(), "notification/push:register", params, false, registerHandler);
            }
        }
    }


    public static void destroyTokens() {
        // deleteInstanceId runs on its own thread and blocks it, so the caller is not held up; an
        // IOException is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                   /** do nothing **/
                }
            }
        }).start();
    }

    public static int getCount(Context context) {
        SharedPreferences preferences = Data.getSharedPreferences(context);

        return preferences.getInt("unreadEventCount", 0);
    }

    public static void deleteEventsFromSysTray() {
        NotificationManager notificationManager = (NotificationManager) RenraTixApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static List<Event> parseEvents(JSONArray response) {
        List<Event> result = new ArrayList<>();
        // The array is read from last to first, so [e1, e2, e3] yields [e3, e2, e1]. A malformed
        // entry is logged and skipped, and the others are kept.
        for (int i = response.length() - 1; i >= 0 ; i--) {
            // Starting with an empty object means the warning prints "{}" rather than null when
            // getJSONObject itself fails.
            JSONObject jsonEvent = new JSONObject();
            try {
                jsonEvent = response.getJSONObject(i);
                result.add(parseEvent(jsonEvent));
            } catch (JSONException e) {
                ErrorHelper.warning("Malformed result from request " + jsonEvent);
                ErrorHelper.warning(e);
            }
        }

        return result;
    }

    private static Event parseEvent(JSONObject jsonEvent) throws JSONException {
        Event result = new Event(
                jsonEvent.getInt("id"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "qName"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "date"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "message"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "url"),
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "image")
        );
        // params and users are optional and are attached only when present, not null and of the
        // expected JSON type.
        if (! jsonEvent.isNull("params") && Misc.isKeyJsonObject(jsonEvent, "params")) {
            result.setJSONParams(jsonEvent.getJSONObject("params"));
        }
        if (! jsonEvent.isNull("users") && Misc.isKeyJsonArray(jsonEvent, "users")) {
            result.setJSONUsers(jsonEvent.getJSONArray("users"));
        }
        return result;
    }

    private static Event parseLightEvent(JSONObject jsonEvent) throws JSONException {
        // A light event has id 0 and no date, message or image. It keeps only qName, url, params
        // and users, the fields redirectedFromEvent reads.
        Event result = new Event(
                0,
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "qName"),
                null,
                null, //no message required here.
                Misc.getStrOrNullAndThrowIfAbsent(jsonEvent, "url"),
                null
        );
        if (! jsonEvent.isNull("params") && Misc.isKeyJsonObject(jsonEvent, "params")) {
            result.setJSONParams(jsonEvent.getJSONObject("params"));
        }
        if (! jsonEvent.isNull("users") && Misc.isKeyJsonArray(jsonEvent, "users")) {
            result.setJSONUsers(jsonEvent.getJSONArray("users"));
        }
        return result;
    }

    public static boolean redirectAfterClickOnLockScreen(Intent intent, CommonActivity activity) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("type")) {
                final String type = extras.getString("type");
                // The type and event extras are removed from the intent, so the same intent does
                // not redirect a second time.
                intent.removeExtra("type");
                if (type != null) {
                    try {
                        // Only "notification-event" pushes are routed. Malformed event JSON is
                        // logged and treated as no redirect.
                        switch (type) {
                            case "notification-event":
                                String eventJSon = extras.getString("event");
                                intent.removeExtra("event");
                                if (eventJSon != null) {
                                    Log.d("RenraTix", "Received event json from push : " + eventJSon);
                                    return redirectedFromEvent(activity, parseLightEvent(new JSONObject(eventJSon)));
                                } else {
                                    return false;
                                }
                            default:
                                return false;
                        }
                    } catch (JSONException e) {
                        ErrorHelper.warning(e);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static boolean redirectedFromEvent(CommonActivity activity, Event event) throws JSONException {
        JSONArray users = event.getJSONUsers();
        // Returns true once navigation has started. It returns false for a null qName, a
        // follow-new-follower event without one non-anonymous user, a comment event without a
        // step, and an unknown type without a url. It can also throw JSONException when a required
        // param is missing.
        if (event.qName != null) {
            switch (event.qName) {
                case "trip-answer":
                case "trip-feedback":
                case "trip-feedback-sibling":
                    return goComment(activity, event);
                case "article-answer":
                case "article-feedback":
                case "article-feedback-sibling":
                case "follow-new-trip-live":
                case "follow-new-trip-published":
                    return goTripReader(activity, event, false);
                case "trip-subscription":
                case "trip-like":
                    // A single non-anonymous user opens that user's profile. Several users, or an
                    // anonymous one, open the publication's timeline instead.
                    if (users != null && users.length() == 1 && isFirstUserNotAnonymous(event)) {
                        return goProfile(activity, event);
                    } else {
                        return goTimeline(activity, event);
                    }
                case "follow-new-follower":
                    if (users != null && users.length() == 1 && isFirstUserNotAnonymous(event)) {
                        return goProfile(activity, event);
                    }
                    break;
                case "journey-reminder":
                    return goJourney(activity, event);
                case "trip-views":
                    return goTimeline(activity, event);
                case "trip-step":
                    return goTripReader(activity, event, true);
                case "team":
                    return goUrl(activity, event, false);
                case "trip-team-notation":
                    activity.goExploration(false);
                    return true;
                default:
                    // Unknown types fall back to their url with the "upgradeApp" parameter added.
                    // An unknown type without a url is only reported.
                    Log.e("RenraTix", "Unhandled event type : " + event.qName);
                    if (event.url != null && ! event.url.isEmpty()) {
                        return goUrl(activity, event, true);
                    } else {
                        ErrorHelper.warning("Unhandled event [" + event.qName + "] must a least contain an url.");
                    }
            }
        }
        return false;
    }

    public static boolean isFirstUserNotAnonymous(Event event) throws JSONException {
        // Throws JSONException when users is empty; callers first check that its length is 1.
        return ! event.getJSONUsers().getJSONObject(0).isNull("id");
    }

    private static boolean goTripReader(CommonActivity activity, Event event, boolean flipStep) throws JSONException {
        String shortTrip = event.getJSONParams().getString("publicationUrl");
        int step = 0;
        if (flipStep) {
           // For trip-step events the step number is read from the params key "message".
           step = event.getJSONParams().getInt("message");
        }
        activity.goToReadTrip(event.getJSONParams().getInt("publication"), shortTrip, step, false, false);
        return true;
    }

    private static boolean goJourney(CommonActivity activity, Event event) throws JSONException {
        activity.goJourney(event.getJSONParams().getInt("journey"), false);
        return true;
    }

    private static boolean goTimeline(CommonActivity activity, Event event) throws JSONException {
        activity.goTimeline(event.getJSONParams().getInt("publication"), true);
        return true;
    }

    private static boolean goUrl(CommonActivity activity, Event event, boolean needsAppUpdate) {
        String url = AsyncRestClient.buildUrl(event.url);
        if (needsAppUpdate) {
            url = AsyncRestClient.addParamToUrl(url, "upgradeApp");
        }
        Navigation.goToExternalLink(url, activity);
        return true;
    }

    private static boolean goProfile(CommonActivity activity, Event event) throws JSONException {
        activity.goProfile(event.getJSONUsers().getJSONObject(0).getInt("id"), true);
        return true;
    }

    private static boolean goComment(CommonActivity activity, Event event) throws JSONException {
        // isNull is also true when "step" is missing, so such events are not redirected at all.
        if (! event.getJSONParams().isNull("step")) {
            int step = event.getJSONParams().getInt("step");
            String shortTrip = event.getJSONParams().getString("publicationUrl");
            activity.goToAnswerList(event.getJSONParams().getInt("publication"), step, event.getJSONParams().getInt("message"), shortTrip, false);
            return true;
        } else {
            return false;
        }
    }
}
