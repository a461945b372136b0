package com.renratix.jobs.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratix.AppTestCase;
import com.renratix.R;
import com.renratix.activities.ExplorationActivity;

import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the part 14 job tests. A tall screen, so the profile grids lay out rows below their header. */
@Config(qualifiers = "w400dp-h1600dp")
abstract class JobsTestCase extends AppTestCase {

    /** Signs in, opens the exploration tab the app lands on and taps another tab: the intent it starts. */
    protected Intent tab(String login, String password, int tabId) {
        loginAs(login, password);
        ExplorationActivity exploration = start(ExplorationActivity.class);
        exploration.findViewById(tabId).performClick();
        return nextStarted();
    }

    /** Like waitUntil, letting frames pass too, so lists lay out their rows as answers come. */
    protected static void await(BooleanSupplier condition) {
        waitUntil(() -> {
            idle(20);
            return condition.getAsBoolean();
        });
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the button of the toolbar action the screen puts in its options menu under this id; that button. */
    protected static View clickAction(Activity activity, int itemId) {
        View button = action(activity, itemId);
        button.performClick();
        return button;
    }

    /** The button of the toolbar action the screen puts in its options menu under this id. */
    protected static View action(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(itemId).getActionView().findViewById(R.id.action_bar_item_button);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shows(Activity a, String text) {
        return texts(a).contains(text);
    }

    protected static boolean shows(View v, String text) {
        return texts(v).contains(text);
    }

    /** The texts of the shown TextViews of the screen, in layout order, each followed by "|" (and one "|" first). */
    protected static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder("|");
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
