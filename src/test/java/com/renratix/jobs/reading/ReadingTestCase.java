package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renratix.AppTestCase;
import com.renratix.R;
import com.renratix.activities.TripReaderActivity;

import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** Shared helpers of the reading job tests (explore, read, comment, links). */
public abstract class ReadingTestCase extends AppTestCase {

    /** Every text shown under the view, depth first. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected static boolean shows(View root, String text) {
        for (String s : texts(root)) if (s.contains(text)) return true;
        return false;
    }

    /** True when the view (a list's rows, a pager's pages), laid out afresh, shows the text. */
    protected static boolean listed(View list, String text) {
        layout(list);
        return shows(list, text);
    }

    protected static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /** Scrolls a recycler to each row in turn and collects the texts shown. */
    protected static List<String> allRows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        int n = list.getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null) out.addAll(texts(h.itemView));
        }
        return out;
    }

    /** The row's view once the recycler shows it. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the clickable span (link, mention) of the shown text that contains {@code text}. */
    protected static void tapSpan(View root, String text) {
        TextView view = textView(root, text);
        android.text.Spanned spanned = (android.text.Spanned) view.getText();
        android.text.style.ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        if (spans.length == 0) throw new AssertionError("no link in " + text);
        spans[0].onClick(view);
    }

    protected static TextView textView(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = textView(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The reader as a trip tile opens it (SquareTripView: id, realUrl, natural navigation). */
    protected TripReaderActivity startReader(int tripId, String realUrl) {
        Intent intent = new Intent(app, TripReaderActivity.class);
        intent.putExtra("tripId", tripId);
        intent.putExtra("realUrl", realUrl);
        intent.putExtra("naturalNavigation", true);
        return start(TripReaderActivity.class, intent);
    }

    /** Same, waiting until the trip is loaded and shown. */
    protected TripReaderActivity openReader(int tripId, String realUrl) {
        TripReaderActivity reader = startReader(tripId, realUrl);
        RecyclerView list = reader.findViewById(R.id.trip_message_list);
        waitUntil(() -> list.getAdapter() != null);
        return reader;
    }

    /** Picks the reader's menu item with that title, as the toolbar menu does. */
    protected static void choose(TripReaderActivity reader, String title) {
        RoboMenu menu = new RoboMenu(reader);
        reader.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                reader.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static void assertScreen(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }
}
