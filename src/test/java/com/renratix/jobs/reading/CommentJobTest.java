/*
 * Tests comments on a trip step and feedback on a comment, starting from the trip reader as a
 * reader would. openComments scans the reader's message rows for the n-th comment bar, taps it,
 * starts the screen it launches and waits for its first load to end. openFeedback goes one level
 * deeper through a comment's reply button on trip 10. Tests then read, post, link, mention and
 * delete through these screens. The results are checked against the server's answers and feedbacks
 * maps, read by storedTexts under the state's lock, and in one case against the local message
 * cache.
 */
package com.renratix.jobs.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.AnswerListActivity;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.FeedbackListActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.view.TextEditorView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Comments on a step (AnswerListActivity) and feedback on a comment (FeedbackListActivity). */
public class CommentJobTest extends ReadingTestCase {

    /** Opens the step's comments from the reader's comment bar, as a reader does. */
    private AnswerListActivity openComments(int tripId, String realUrl, int position) {
        // The reader's message list holds both steps and comment bars, so only rows that contain a
        // bar are counted.
        TripReaderActivity reader = openReader(tripId, realUrl);
        RecyclerView rows = reader.findViewById(R.id.trip_message_list);
        View bar = null;
        // The position counter drops only on rows with a bar, so 0 picks the first bar and 1 the
        // second. Running past the adapter's last item fails the test.
        for (int i = 0; bar == null; i++) {
            if (i >= rows.getAdapter().getItemCount()) throw new AssertionError("no comment bar");
            View row = row(rows, i);
            if (row.findViewById(R.id.comment_bar_container) != null && position-- == 0) bar = row.findViewById(R.id.comment_bar_container);
        }
        bar.performClick();
        Intent next = nextStarted();
        // The bar tap must launch AnswerListActivity, which the test then starts itself with that
        // same intent.
        assertScreen(AnswerListActivity.class, next);
        AnswerListActivity comments = start(AnswerListActivity.class, next);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        // Loading is over once the swipe refresh stops and the list has an adapter.
        waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) comments.findViewById(R.id.answer_list_swipe_container)).isRefreshing()
                && list.getAdapter() != null);
        return comments;
    }

    /** The list row that shows the text. */
    private static View rowWith(ListView list, String text) {
        // The list is laid out first so its child views exist. Only those laid-out children are
        // searched, and the error message lists what was shown.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    private static void confirm() {
        // The newest dialog is the delete confirmation opened by the preceding tap.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Selects part of the typed text and makes it a link through the editor's menu and LinkDialogFragment. */
    private static void typeWithLink(CommonActivity screen, TextEditorView editor, String text, String linked, String url) {
        editor.requestFocus();
        shadowOf(screen).setCurrentFocus(editor); // Robolectric keeps the activity's focus apart from the views'
        editor.getText().append(text);
        // The selection covers the first occurrence of the linked words, e.g. "my photos" in "See
        // my photos" spans 4 to 13.
        editor.setSelection(text.indexOf(linked), text.indexOf(linked) + linked.length());
        // The link item is fed straight to the editor's selection action-mode callback, without a
        // real action mode.
        editor.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.link));
        // Running the main looper lets the LinkDialogFragment be shown before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LinkDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_link_url)).setText(url);
        dialog.findViewById(R.id.dialog_link_button_valid).performClick();
        // A second run of the looper applies the link to the editor after the dialog is validated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> storedTexts(String table, String key, int id) throws Exception {
        List<String> out = new ArrayList<>();
        synchronized (server.state()) {
            // "answers" selects the answers map and any other name the feedbacks map. Entries
            // whose key field equals the id are kept, in the map's iteration order.
            for (JSONObject o : (table.equals("answers") ? server.state().answers : server.state().feedbacks).values())
                if (o.getInt(key) == id) out.add(o.getString("text"));
        }
        return out;
    }

    @Test
    public void aStepsCommentsAreReadAndOneIsPostedWithALink() throws Exception {
        loginAs("bob", "bob-pass");
        AnswerListActivity comments = openComments(10, "alice/tour-of-japan", 0);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        // The list shows both the answers to step 100 and the feedback under them.
        assertTrue(listed(list, "Lovely! Enjoy the jet lag."));
        assertTrue(listed(list, "Thanks Bob!"));
        assertTrue(listed(list, "Nice photo."));

        typeWithLink(comments, comments.findViewById(R.id.answer_list_editor), "See my photos", "my photos", "example.org/photos");
        comments.findViewById(R.id.answer_list_button_post).performClick();
        waitUntil(() -> listed(list, "See my photos"));
        // Step 100 has two stored answers, so the new one makes three.
        List<String> stored = storedTexts("answers", "message", 100);
        assertEquals(3, stored.size());
        assertTrue(stored.get(2), stored.get(2).contains("url=\"http://example.org/photos\">my photos</a>"));
        // Posting also raises the cached answer count of message 100 to 3.
        assertEquals(3, CacheDatabaseHelper.getInstance().getMessageById(100).answer);
    }

    @Test
    public void aMentionInACommentOpensThatProfile() throws Exception {
        synchronized (server.state()) {
            // Answer 1200 is rewritten with mention markup before the screen loads, and the list
            // renders it as "Ask @chloe".
            server.state().answers.get(1200).put("text", "<main><p>Ask <mention login=\"chloe\" user=\"3\" full-name=\"Chloé Dubois\"/></p></main>");
        }
        loginAs("alice", "alice-pass");
        AnswerListActivity comments = openComments(12, "bob/scotland-by-train", 0);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        tapSpan(rowWith(list, "Ask @chloe"), "Ask @chloe");
        Intent next = nextStarted();
        assertScreen(ProfileActivity.class, next);
        // Tapping the mention opens the profile of the user id given in the markup, 3.
        assertEquals(3, next.getIntExtra("userId", 0));
    }

    @Test
    public void theTripsAuthorDeletesAComment() throws Exception {
        // The signed-in user wrote trip 10, which lets them delete a comment written by someone
        // else.
        loginAs("alice", "alice-pass");
        AnswerListActivity comments = openComments(10, "alice/tour-of-japan", 0);
        ListView list = comments.findViewById(R.id.answer_list_comment);
        rowWith(list, "Nice photo.").findViewById(R.id.comment_button_delete).performClick();
        confirm();
        waitUntil(() -> !listed(list, "Nice photo."));
        synchronized (server.state()) {
            // Deleting removes answer 1001 from the server, and the other comments stay listed.
            assertNull(server.state().answers.get(1001));
        }
        assertTrue(listed(list, "Lovely! Enjoy the jet lag."));
    }

    private FeedbackListActivity openFeedback(String realUrl, int position, String answerText) {
        // openFeedback always opens trip 10; only the URL, the bar position and the answer to
        // reply to vary.
        AnswerListActivity comments = openComments(10, realUrl, position);
        rowWith(comments.findViewById(R.id.answer_list_comment), answerText).findViewById(R.id.comment_button_reply).performClick();
        Intent next = nextStarted();
        assertScreen(FeedbackListActivity.class, next);
        FeedbackListActivity feedback = start(FeedbackListActivity.class, next);
        // The feedback screen is ready when its swipe refresh stops.
        waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) feedback.findViewById(R.id.feedback_list_swipe_container)).isRefreshing());
        return feedback;
    }

    @Test
    public void aCommentsFeedbackIsReadAndOneIsPosted() throws Exception {
        loginAs("bob", "bob-pass");
        FeedbackListActivity feedback = openFeedback("alice/tour-of-japan", 0, "Lovely! Enjoy the jet lag.");
        ListView list = feedback.findViewById(R.id.feedback_list_comment);
        assertTrue(listed(list, "Thanks Bob!"));
        TextEditorView editor = feedback.findViewById(R.id.feedback_list_editor);
        editor.requestFocus();
        editor.getText().append("You are welcome");
        feedback.findViewById(R.id.feedback_list_button_post).performClick();
        waitUntil(() -> listed(list, "You are welcome"));
        // Answer 1000 has one stored feedback, so the posted one makes two.
        List<String> stored = storedTexts("feedbacks", "answer", 1000);
        assertEquals(2, stored.size());
        assertTrue(stored.get(1).contains("You are welcome"));
    }

    @Test
    public void theAuthorOfAFeedbackDeletesIt() throws Exception {
        loginAs("alice", "alice-pass");
        FeedbackListActivity feedback = openFeedback("alice/tour-of-japan", 0, "Lovely! Enjoy the jet lag.");
        ListView list = feedback.findViewById(R.id.feedback_list_comment);
        rowWith(list, "Thanks Bob!").findViewById(R.id.comment_button_delete).performClick();
        confirm();
        waitUntil(() -> !listed(list, "Thanks Bob!"));
        // Deleting the only feedback leaves answer 1000 with none.
        assertTrue(storedTexts("feedbacks", "answer", 1000).isEmpty());
    }

    @Test
    public void anEmptyOrUnsentCommentIsNotStored() throws Exception {
        loginAs("bob", "bob-pass");
        AnswerListActivity comments = openComments(12, "bob/scotland-by-train", 0);
        View post = comments.findViewById(R.id.answer_list_button_post);
        post.performClick();
        // An empty comment is refused locally with a toast, and step 120 keeps its single stored
        // answer.
        waitUntil(() -> "Your comment is empty".equals(latestToast()));
        assertEquals(1, storedTexts("answers", "message", 120).size());

        TextEditorView editor = comments.findViewById(R.id.answer_list_editor);
        editor.requestFocus();
        editor.getText().append("Lost words");
        // The text is typed before the server is stopped, so only the send fails.
        server.stop();
        post.performClick();
        // The post button is disabled while the request runs and enabled again once it fails, and
        // the typed text stays in the editor.
        assertFalse(post.isEnabled());
        waitUntil(post::isEnabled);
        assertEquals("Lost words", editor.getText().toString());
        assertEquals(comments.getString(R.string.common_error_message_network), latestToast());
    }
}
