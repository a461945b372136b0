package com.renratix.jobs.writing;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.AppTestCase;
import com.renratix.R;
import com.renratix.activities.TimelineActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared steps of the writing job tests (timeline, trips, steps, followers). */
public abstract class WritingJobTestCase extends AppTestCase {

    /** Signs in through the login screen and opens the timeline tab. */
    protected TimelineActivity openTimeline(String login, String password) {
        loginAs(login, password);
        return start(TimelineActivity.class);
    }

    protected static View waitForRow(RecyclerView list, int textId, String text) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = rowWithText(list, textId, text)) != null);
        return row[0];
    }

    /** The row of the list whose view textId shows the text, laying out each adapter position in turn. */
    protected static View rowWithText(RecyclerView list, int textId, String text) {
        if (list.getAdapter() == null) return null;
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            layout(list);
            list.scrollToPosition(p);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder == null) continue;
            TextView view = holder.itemView.findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) return holder.itemView;
        }
        return null;
    }

    protected static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The stand-in's record of a trip (a copy taken under its lock). */
    protected JSONObject serverTrip(int id) {
        synchronized (server.state()) {
            JSONObject t = server.state().trips.get(id);
            try {
                return t == null ? null : new JSONObject(t.toString());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Whether the view or one of its descendants shows the text. */
    protected static boolean textShown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (textShown(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
