/*
 * Centralizes screen changes for the app. Launches by class or intent go through sendIntent, which
 * logs the hop and tags the intent with the caller's simple class name under the callingActivity
 * extra. The optional transition is applied right after the launch or finish it animates. The
 * resetTo variants clear the task so the target becomes the only screen, and the error handlers
 * fall back to a fixed screen through them. The last selected tab is kept as an int in shared
 * preferences, and incoming link URIs are matched against an ordered list of URL patterns and
 * turned into calls on the CommonActivity.
 */
package com.renratix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.EventActivity;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.data.AsyncRestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Navigation {
    /**
     * Extra key that handleInternalHome reads back to report which screen opened the current one;
     * sendIntent and the deprecated resetTo write it.
     */
    private static final String INTENT_EXTRA_CALLING_ACTIVITY = "callingActivity";
    public static final String LOG_TAG = Navigation.class.getSimpleName();

    /**
     * Transition chosen by addAnimation; NONE actively turns off the system animation rather than
     * leaving the default one in place.
     */
    public enum AnimatedTransition {
        NONE, DOWN, UP, LEFT, RIGHT, ZOOM_IN, FADE
    }

    /**
     * Codes stored under the lastActivity preference; getLastTabSelected maps them back to
     * activity classes.
     */
    public static final int TAB_EXPLORATION = 1;
    public static final int TAB_TIMELINE = 2;
    public static final int TAB_PROFILE = 4;
    public static final int TAB_EVENT = 5;

    /**
     * Reads the code saved by registerLastTabSelected. When nothing was saved, the default
     * TAB_EXPLORATION is used, and any code outside the four constants, for example 3, also ends
     * on ExplorationActivity.
     */
    public static Class<?> getLastTabSelected(Context c) {
        SharedPreferences prefs = Data.getSharedPreferences(c);
        int tabCode = prefs.getInt("lastActivity", TAB_EXPLORATION);

        Class nextActivity;
        switch (tabCode) {
            case TAB_EXPLORATION:
                nextActivity = ExplorationActivity.class;
                break;
            case TAB_TIMELINE:
                nextActivity = TimelineActivity.class;
                break;
            case TAB_PROFILE:
                nextActivity = ProfileActivity.class;
                break;
            case TAB_EVENT:
                nextActivity = EventActivity.class;
                break;
            default:
                nextActivity = ExplorationActivity.class;
        }
        return nextActivity;
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so a
     * following getLastTabSelected in the same process already sees the new code.
     */
    public static void registerLastTabSelected(int tabCode, Context c) {
        SharedPreferences prefs = Data.getSharedPreferences(c);
        prefs.edit().putInt("lastActivity", tabCode).apply();
    }

    /**
     * Fallback for a screen reached in an unexpected state: it logs at error level with the caller
     * name from the intent extra, then resets the task to the timeline. The name stays "---" only
     * when the intent is null; an intent without the extra logs null.
     */
    public static void handleInternalHome(Activity activity) {
        String parentActivity = "---";
        if (activity.getIntent() != null) {
            parentActivity = activity.getIntent().getStringExtra(INTENT_EXTRA_CALLING_ACTIVITY);
        }
        Log.e(LOG_TAG, "Unexpected call to handleInternalHome (called from " + parentActivity + ")");
        resetTo(TimelineActivity.class, activity);
    }

    /**
     * Reports the exception through ErrorHelper before performing the same reset.
     */
    @Deprecated
    public static void handleInternalHome(Activity activity, Exception e) {
        ErrorHelper.warning(e);
        handleInternalHome(activity);
    }

    /**
     * The popup is shown on the current activity before the reset starts the new task on the
     * exploration screen.
     */
    public static void handleInternalExploration(final Activity activity, boolean displayErrorMsg) {
        if (displayErrorMsg) {
            String msg = activity.getString(R.string.common_error_message_internal);
            Misc.longPopup(activity, msg);
        }
        resetTo(ExplorationActivity.class, activity);
    }

    /**
     * The link is URL-decoded as UTF-8, passed to AsyncRestClient.buildUrl, and opened by whatever
     * app handles ACTION_VIEW for that URI. Only the encoding lookup failure is caught; it is
     * logged and nothing opens.
     */
    public static void goToExternalLink(String link, Activity callingActivity) {
        try {
            String fullPath = AsyncRestClient.buildUrl(URLDecoder.decode(link, "UTF-8"));
            Uri url = Uri.parse(fullPath);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
            callingActivity.startActivity(browserIntent);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Impossible to parse url: [" + link + "]");
        }
    }

    /**
     * Plain forward navigation: the current activity stays on the back stack.
     */
    public static void goTo(Class<?> toClass, Activity fromFrom) {
        Intent intent = new Intent(fromFrom, toClass);
        sendIntent(intent, fromFrom);
    }

    /**
     * The transition must follow startActivity immediately, which is why goTo runs first.
     */
    public static void goTo(Class<?> toClass, AnimatedTransition animation, Activity fromFrom) {
        goTo(toClass, fromFrom);
        addAnimation(animation, fromFrom);
    }

    public static void goTo(Intent nextIntent, AnimatedTransition animation, Activity fromFrom) {
        goTo(nextIntent, fromFrom);
        addAnimation(animation, fromFrom);
    }

    public static void goTo(Intent nextIntent, Activity fromFrom) {
        sendIntent(nextIntent, fromFrom);
    }

    private static void sendIntent(Intent intent, Activity fromFrom) {
        String callingActivity = fromFrom.getClass().getSimpleName();
        // getComponent() must be non-null, so only explicit intents naming an activity class can
        // pass here. The short class name starts with a dot when the class lies under the app
        // package, and replaceFirst treats "." as a regex for any first character, so
        // ".TimelineActivity" is logged as "TimelineActivity".
        String nextActivity = intent.getComponent().getShortClassName().replaceFirst(".", "");
        Log.d(LOG_TAG, "[" + callingActivity + " -> " + nextActivity + "]");
        // Stamps the caller so the next screen can report where it came from.
        intent.putExtra(INTENT_EXTRA_CALLING_ACTIVITY, callingActivity);
        fromFrom.startActivity(intent);
    }

    /**
     * overridePendingTransition pairs the entering animation of the next screen with the exiting
     * animation of the current one. It only affects the start or finish that just happened, so
     * every caller invokes it right after startActivity or finish.
     */
    private static void addAnimation(AnimatedTransition animation, Activity fromFrom) {
        switch (animation) {
            case NONE:
                fromFrom.overridePendingTransition(0, 0);
                break;
            case DOWN:
                // Our standard "to down" transition.
                fromFrom.overridePendingTransition(R.anim.enter_from_top, R.anim.exit_out_bottom);
                break;
            case UP:
                // Our standard "to up" transition.
                fromFrom.overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_out_top);
                break;
            case LEFT:
                // Our standard "to left" transition.
                fromFrom.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                break;
            case RIGHT:
                // Our standard "to right" transition.
                fromFrom.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
                break;
            case ZOOM_IN:
                // Our standard "zoom" transition.
                fromFrom.overridePendingTransition(R.anim.zoom_in_from_center, R.anim.zoom_out_to_center);
                break;
            case FADE:
                fromFrom.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
    }

    /**
     * finish() comes first so that the transition applies to this closing screen.
     */
    public static void goBack(AnimatedTransition animation, Activity fromFrom) {
        fromFrom.finish();
        addAnimation(animation, fromFrom);
        Log.d(LOG_TAG, " <- go back from [" + fromFrom.getLocalClassName() + "]");
    }

    /**
     * Closes the screen without any animation.
     */
    public static void goBack(Activity fromFrom) {
        goBack(AnimatedTransition.NONE, fromFrom);
    }

    public static void resetTo(Class<?> toClass, final Activity fromFrom) {
        Intent intent = new Intent(fromFrom, toClass);
        resetTo(intent, fromFrom);
    }

    /**
     * NEW_TASK combined with CLEAR_TASK removes every activity of the task before the target
     * starts, so Back then leaves the app instead of returning to the old screens. Resets never
     * animate.
     */
    public static void resetTo(Intent nextIntent, final Activity fromFrom) {
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goTo(nextIntent, AnimatedTransition.NONE, fromFrom);
        Log.d(LOG_TAG, "-- reset back stack --");
    }

    /**
     * Variant without an activity. It starts from the application context, where NEW_TASK is
     * required, and it cannot use sendIntent, which needs an Activity, so it writes a placeholder
     * caller extra itself.
     */
    @Deprecated
    static void resetTo(Class<?> toClass) {
        Context context = RenraTixApplication.getAppContext();
        Intent intent = new Intent(context, toClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(INTENT_EXTRA_CALLING_ACTIVITY, "UnknownActivity");
        context.startActivity(intent);
        Log.d(LOG_TAG, "-- reset back stack --");
    }

    /**
     * Analyze data from an intent trying to match existing patterns when a link is clicked. When a pattern is matched
     * this method will handle the navigation from the redirection.
     */
    public static boolean redirectAfterClickOnLink(Intent externalIntent, CommonActivity activity) {
        // Returns true once a pattern matched and navigation was handed to the activity. Null
        // data, empty data and the literal text "null" all skip matching and give false.
        String data = externalIntent.getDataString();

        if (data != null && !data.isEmpty() && !"null".equals(data)) {
            // Trip and step pattern.
            String tripAndStepUrl = "https://www.wayfarer.example" + "/([^\\\\]+)/([^\\\\]+)/t/([\\d]+)/?$";
            Pattern tripStepMatchPattern = Pattern.compile(tripAndStepUrl);

            if (tripStepMatchPattern != null) {
                Matcher tripStepMatcher = tripStepMatchPattern.matcher(data);
                if (tripStepMatcher.find()) {
                    if (tripStepMatcher.groupCount() == 3) {
                        activity.goToReadTrip(0, tripStepMatcher.group(1) + "/" + tripStepMatcher.group(2), Misc.parseInt(tripStepMatcher.group(3), 0), false, false);
                        return true;
                    } else {
                        ErrorHelper.notice("tripStepMatcher matched the url but couldn't extract all parameters. [" + data + "]");
                    }
                }
            }

            // In app comment pattern.
            String commentUrl = "https://www.wayfarer.example" + "/([^\\\\]+)/([^\\\\]+)/t/([\\d]+)/inapp/([\\d]+)/?";
            Pattern commentMatchPattern = Pattern.compile(commentUrl);

            if (commentMatchPattern != null) {
                Matcher commentMatcher = commentMatchPattern.matcher(data);
                if (commentMatcher.find()) {
                    if (commentMatcher.groupCount() == 4) {
                        String slug = commentMatcher.group(1) + "/" + commentMatcher.group(2);
                        int idTrip = Misc.parseInt(commentMatcher.group(3), 0);
                        int idComment = Misc.parseInt(commentMatcher.group(4), 0);
                        // If either id is zero, no navigation happens; the notice is logged and
                        // matching continues with the later patterns.
                        if (idTrip != 0 && idComment != 0) {
                            activity.goToAnswerList(0, idComment, idTrip, slug, false);
                            return true;
                        }
                    }
                    ErrorHelper.notice("commentMatcher matched the url but couldn't extract all parameters. [" + data + "]");
                }
            }

            // In app profile pattern.
            String profileUrl = "https://www.wayfarer.example" + "/([^\\\\]+)/inapp/([\\d]+)/?";
            Pattern profileMatchPattern = Pattern.compile(profileUrl);

            if (profileMatchPattern != null) {
                Matcher profileMatcher = profileMatchPattern.matcher(data);
                if (profileMatcher.find()) {
                    if (profileMatcher.groupCount() == 2) {
                        int idProfile = Misc.parseInt(profileMatcher.group(2), 0);
                        if (idProfile != 0) {
                            activity.goProfile(idProfile, true);
                            return true;
                        }
                    }
                    ErrorHelper.notice("profileMatcher matched the url but couldn't extract all parameters. [" + data + "]");
                }
            }


            // In app trip pattern.
            String tripUrl = "https://www.wayfarer.example" + "/([^\\\\]+)/([^\\\\]+)/inapp/?";
            Pattern tripMatchPattern = Pattern.compile(tripUrl);

            if (tripMatchPattern != null) {
                Matcher tripMatcher = tripMatchPattern.matcher(data);
                if (tripMatcher.find()) {
                    if (tripMatcher.groupCount() == 2) {
                        activity.goToReadTrip(0, tripMatcher.group(1) + "/" + tripMatcher.group(2), 0, false, false);
                        return true;
                    } else {
                        ErrorHelper.notice("tripMatcher matched the url but couldn't extract all parameters. [" + data + "]");
                    }
                }
            }

            // Reached only when data was present but no pattern led to navigation.
            ErrorHelper.notice("[" + data + "] Couldn't match any redirection patterns successfully.");
        }
        return false;
    }

}
