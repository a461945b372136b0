package com.renratix.jobs.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.AppTestCase;
import com.renratix.R;
import com.renratix.activities.JourneyActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.standin.Store;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the journey job tests: reach a journey from the timeline as the user does, read lists, answer dialogs. */
public abstract class JourneyJobTestCase extends AppTestCase {

    /** Signs in, opens the timeline (which loads the journeys) and taps the journey's row; returns the intent it starts. */
    protected Intent tapJourneyOnTimeline(String login, String password, String name) {
        loginAs(login, password);
        TimelineActivity timeline = start(TimelineActivity.class);
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        View[] row = new View[1];
        waitUntil(() -> (row[0] = rowWithText(list, R.id.journey_line_title, name)) != null);
        row[0].findViewById(R.id.journey_line_container).performClick();
        return nextStarted();
    }

    protected ActivityController<JourneyActivity> plannerController;

    /** Alice's "Summer in Portugal" planner, opened from her timeline. */
    protected JourneyActivity openAlicePlanner() {
        Intent intent = tapJourneyOnTimeline("alice", "alice-pass", "Summer in Portugal");
        assertEquals(JourneyActivity.class.getName(), intent.getComponent().getClassName());
        plannerController = Robolectric.buildActivity(JourneyActivity.class, intent).setup();
        return plannerController.get();
    }

    /** The screen the planner opened (it goes to the background meanwhile). */
    protected <T extends Activity> T openFromPlanner(Class<T> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        plannerController.pause().stop();
        return start(type, next);
    }

    /** Comes back to the planner once the screen on top of it has closed. */
    protected JourneyActivity backToPlanner(Activity top) {
        waitUntil(top::isFinishing);
        plannerController.restart().resume();
        return plannerController.get();
    }

    protected static RecyclerView plannerList(JourneyActivity planner) {
        return ((DragListView) planner.findViewById(R.id.journey_list)).getRecyclerView();
    }

    /** Lays the list out with the given position on screen and returns that row's view. */
    protected static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The adapter position of the row whose view textId shows the text, or -1. */
    protected static int positionOf(RecyclerView list, int textId, String text) {
        if (list.getAdapter() == null) return -1;
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = rowAt(list, p);
            TextView view = row == null ? null : row.findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) return p;
        }
        return -1;
    }

    protected static View rowWithText(RecyclerView list, int textId, String text) {
        int p = positionOf(list, textId, text);
        return p < 0 ? null : rowAt(list, p);
    }

    /** Taps "yes" on the confirmation popup the app shows last. */
    protected static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A copy of a stand-in record, read under its lock. */
    protected JSONObject journeyOnServer(int id) {
        synchronized (server.state()) {
            JSONObject j = server.state().journeys.get(id);
            return j == null ? null : Store.copy(j);
        }
    }

    protected JSONObject cardOnServer(int id) {
        synchronized (server.state()) {
            JSONObject c = server.state().cards.get(id);
            return c == null ? null : Store.copy(c);
        }
    }
}
