/*
 * Robolectric tests of the step editor: writing a new step, keeping it as a draft, reopening and
 * publishing it, editing and deleting existing steps, and handling photos. The helpers act as the
 * outside world: photo writes a real PNG, addPhotos answers the gallery chooser with its uris, and
 * uploadsEnded polls until every photo has reached the server. Each test ends by reading what the
 * server stored under its lock, and some tests also read the singleton cache and draft databases.
 * Activities opened for a result are finished by hand, and their result is then delivered to the
 * editor with receiveResult.
 */
package com.renratix.jobs.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.LocationChooserActivity;
import com.renratix.activities.MessageEditorActivity;
import com.renratix.activities.MosaicOrganizerActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.helpers.PhotoHelper;
import com.renratix.models.tag.ImageTag;
import com.renratix.view.EditableImageView;
import com.renratix.view.TextEditorView;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public class StepEditorJobTest extends WritingJobTestCase {

    /** A small PNG written by the test, as a picked gallery photo. */
    protected Uri photo(String name, int rgb) throws Exception {
        // A 40 by 30 image in a single colour; different names give different files, so two photos
        // upload as two media.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
        File file = new File(app.getCacheDir(), name + ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /**
     * Depth-first search, the root first, that returns the first view of the given type or null.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The photo button of the first module's tool bar, picking from the gallery, the picker answering with uris. */
    protected void addPhotos(MessageEditorActivity editor, Uri... uris) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = editor.findViewById(R.id.message_editor_recycler);
        layout(list);
        // findViewById returns the first match, which is the first module's photo button.
        list.findViewById(R.id.editor_module_tool_bar_button_photo).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        // Clicks the chooser entry whose label equals the "choose from library" string; if no
        // label matches, nothing is clicked and the next line fails.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (editor.getString(R.string.editor_menu_item_label_choose_from_lib).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Takes the same launch off the application's queue too, so it is not left for a later
        // nextStarted().
        shadowOf(app).getNextStartedActivity();
        Intent result = new Intent();
        // A single photo is returned as the result's data; several go into a ClipData, the first
        // uri as its first item and the rest added after it.
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            android.content.ClipData clip = android.content.ClipData.newRawUri("photos", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new android.content.ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, result);
    }

    protected void publish(MessageEditorActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(MessageEditorActivity.MENU_ITEM_PUBLISH));
    }

    protected static DialogFragment dialog(MessageEditorActivity editor, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        // The dialog is shown through the fragment manager, so the test waits until a fragment
        // with that tag is attached.
        waitUntil(() -> (found[0] = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)) != null);
        return found[0];
    }

    /** How many photos the editor shows, -1 while one of them is still being sent. */
    protected static int uploadsEnded(MessageEditorActivity editor) {
        RecyclerView body = editor.findViewById(R.id.message_editor_recycler);
        int count = 0;
        for (int p = 0; p < body.getAdapter().getItemCount(); p++) {
            // Each position is scrolled to, with a layout before and after, so its view holder is
            // bound; a position that still has none is skipped.
            layout(body);
            body.scrollToPosition(p);
            layout(body);
            RecyclerView.ViewHolder holder = body.findViewHolderForAdapterPosition(p);
            if (holder == null) continue;
            for (EditableImageView view : findAll(holder.itemView, EditableImageView.class)) {
                // Each editable image carries an ImageTag, which reports whether its upload has
                // ended.
                if (!((ImageTag) view.getTag()).isUploadEnded()) return -1;
                count++;
            }
        }
        return count;
    }

    /**
     * Collects every view of the type in pre-order, the root first, which is the order the reorder
     * test reads as first and second.
     */
    protected static <T extends View> java.util.List<T> findAll(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private int mediaCount() {
        synchronized (server.state()) {
            // Counts media stored by the server, so a rise shows that an upload reached it.
            return server.state().media.size();
        }
    }

    @Test
    public void aNewStepIsSavedAsADraftReopenedAndPublished() throws Exception {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        RecyclerView list = timeline.findViewById(R.id.timeline_recycler);
        // The "Weekend in Lisbon" row is trip 11, the id checked below on the drafts and on the
        // reader intent.
        waitForRow(list, R.id.trip_line_title, "Weekend in Lisbon").findViewById(R.id.trip_line_button_new_message).performClick();
        Intent toEditor = nextStarted();
        assertEquals(MessageEditorActivity.class.getName(), className(toEditor));

        // A controller is kept so the editor can later be driven through pause, stop and destroy.
        ActivityController<MessageEditorActivity> controller = Robolectric.buildActivity(MessageEditorActivity.class, toEditor).setup();
        MessageEditorActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.message_editor_title)).setText("Belém tower");
        RecyclerView body = editor.findViewById(R.id.message_editor_recycler);
        layout(body);
        find(body, TextEditorView.class).append("Up the tower at noon.");
        // the bubble: day 2 of the trip
        editor.findViewById(R.id.message_editor_bubble).performClick();
        DialogFragment bubble = dialog(editor, "BubbleRelativeDateDialogFragment");
        ((EditText) bubble.getDialog().findViewById(R.id.bubble_relative_date_spinner_single_day)).setText("2");
        // Per the assertion at the end, the day typed here is stored as the bubble's "day1".
        bubble.getDialog().findViewById(R.id.bubble_button_valid).performClick();
        int media = mediaCount();
        addPhotos(editor, photo("belem", 0x3366cc));
        waitUntil(() -> uploadsEnded(editor) == 1);
        // The photo is uploaded while editing, before anything is published.
        assertEquals(media + 1, mediaCount());

        // Going back from an unpublished step keeps it as a draft: exactly one for trip 11.
        editor.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(1, DraftDatabaseHelper.getInstance().countDraftByTrip(11));

        TimelineActivity back = start(TimelineActivity.class);
        View lisbon = waitForRow(back.findViewById(R.id.timeline_recycler), R.id.trip_line_title, "Weekend in Lisbon");
        TextView drafts = lisbon.findViewById(R.id.trip_line_button_draft);
        assertEquals(View.VISIBLE, drafts.getVisibility());
        // The drafts button of the trip row shows the draft count.
        assertTrue(drafts.getText().toString(), drafts.getText().toString().contains("1"));
        drafts.performClick();
        Intent toDraft = nextStarted();
        assertEquals(MessageEditorActivity.class.getName(), className(toDraft));
        // Reopening a draft passes its id, a positive number.
        assertTrue(toDraft.getIntExtra("draftId", 0) > 0);

        MessageEditorActivity reopened = start(MessageEditorActivity.class, toDraft);
        assertEquals("Belém tower", ((EditText) reopened.findViewById(R.id.message_editor_title)).getText().toString());
        RecyclerView reopenedBody = reopened.findViewById(R.id.message_editor_recycler);
        layout(reopenedBody);
        assertEquals("Up the tower at noon.", find(reopenedBody, TextEditorView.class).getText().toString());
        publish(reopened);
        Intent toReader = nextStarted();
        assertEquals(TripReaderActivity.class.getName(), className(toReader));
        assertEquals(11, toReader.getIntExtra("tripId", 0));
        // Publishing a draft removes it from the draft database.
        assertEquals(0, DraftDatabaseHelper.getInstance().countDraftByTrip(11));

        JSONObject step = null;
        synchronized (server.state()) {
            // The message is copied through toString while the lock is held, so the checks below
            // don't read an object the server thread could change.
            for (JSONObject m : server.state().messagesOf(11)) if ("Belém tower".equals(m.optString("title"))) step = new JSONObject(m.toString());
        }
        assertNotNull(step);
        String xml = step.getString("message");
        assertTrue(xml, xml.contains("Up the tower at noon."));
        // The body is stored as XML, with the photo as an image element pointing at a /media/
        // path.
        assertTrue(xml, xml.contains("<image") && xml.contains("/media/"));
        assertEquals("2", step.getJSONObject("bubble").getString("day1"));
    }

    /** Signs in and waits until the login's trip download has cached the step. */
    private TimelineActivity signedInWithStep(int messageId) {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        // Editing reads the step from the cache, so the test waits until the login's download has
        // stored it.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getMessageById(messageId) != null);
        return timeline;
    }

    private JSONObject serverStep(int id) throws Exception {
        synchronized (server.state()) {
            JSONObject m = server.state().messages.get(id);
            // Returns a copy, or null once the server no longer has the step.
            return m == null ? null : new JSONObject(m.toString());
        }
    }

    @Test
    public void anExistingStepIsEditedWithAPlacePickedInTheChooser() throws Exception {
        TimelineActivity timeline = signedInWithStep(101);
        timeline.goToMessageEdition(CacheDatabaseHelper.getInstance().getMessageById(101));
        MessageEditorActivity editor = start(MessageEditorActivity.class, nextStarted());
        EditText title = editor.findViewById(R.id.message_editor_title);
        assertEquals("Kyoto temples", title.getText().toString());
        title.setText("Kyoto temples at dawn");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        editor.findViewById(R.id.message_editor_location).performClick();
        // The location button starts the chooser for a result; the same launch is also taken off
        // the application's queue.
        Intent toChooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        assertEquals(LocationChooserActivity.class.getName(), className(toChooser));
        LocationChooserActivity chooser = start(LocationChooserActivity.class, toChooser);
        chooser.findViewById(R.id.location_chooser_button_mode_search).performClick();
        ((EditText) chooser.findViewById(R.id.location_chooser_search)).setText("Lisbon");
        ListView results = chooser.findViewById(R.id.location_chooser_results);
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        layout(results);
        // Picks the first result of the search.
        results.getChildAt(0).performClick();
        chooser.findViewById(R.id.location_chooser_button_save).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are handed to the editor by hand.
        shadowOf(editor).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(textShown(editor.findViewById(R.id.message_editor_location), "Lisbon"));

        publish(editor);
        Intent toReader = nextStarted();
        assertEquals(TripReaderActivity.class.getName(), className(toReader));
        // After editing, the reader opens on the edited step through "slideToMessageId".
        assertEquals(101, toReader.getIntExtra("slideToMessageId", 0));
        JSONObject step = serverStep(101);
        assertEquals("Kyoto temples at dawn", step.getString("title"));
        assertEquals("Lisbon", step.getJSONObject("location").getString("name"));
        // The body text already in the step is kept when only the title and the place change.
        assertTrue(step.getString("message").contains("Fushimi Inari"));
        // The edited title is written to the cache as well as to the server.
        assertEquals("Kyoto temples at dawn", CacheDatabaseHelper.getInstance().getMessageById(101).title);
    }

    /** Rule: text in bold right after a mention is written with its opening tag before its closing one. */
    @Test
    public void boldRightAfterAMentionIsSavedWellFormed() throws Exception {
        synchronized (server.state()) {
            // The body is set on the server before signing in, so the login's download caches this
            // text.
            server.state().messages.get(101).put("message", "<main><p>Ask <mention login=\"chloe\" user=\"3\" full-name=\"Chloé Dubois\"/><b> first</b></p></main>");
        }
        TimelineActivity timeline = signedInWithStep(101);
        timeline.goToMessageEdition(CacheDatabaseHelper.getInstance().getMessageById(101));
        // Published without changes, so the editor's read and write of this XML alone decide the
        // result.
        publish(start(MessageEditorActivity.class, nextStarted()));
        assertEquals(TripReaderActivity.class.getName(), className(nextStarted()));
        String xml = serverStep(101).getString("message");
        // Passes only when the bold run is kept whole, with no closing tag followed straight by a
        // new opening one.
        assertTrue(xml, xml.contains("<b> first</b>") && !xml.contains("</b><b>"));
    }

    @Test
    public void anExistingStepIsDeleted() throws Exception {
        TimelineActivity timeline = signedInWithStep(110);
        timeline.goToMessageEdition(CacheDatabaseHelper.getInstance().getMessageById(110));
        MessageEditorActivity editor = start(MessageEditorActivity.class, nextStarted());
        // Deleting goes through the delete menu item and then the positive button of the confirm
        // dialog.
        editor.onOptionsItemSelected(new RoboMenuItem(MessageEditorActivity.MENU_ITEM_DELETE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toReader = nextStarted();
        assertEquals(TripReaderActivity.class.getName(), className(toReader));
        // After deleting, the reader opens on the step's trip.
        assertEquals(11, toReader.getIntExtra("tripId", 0));
        assertNull(serverStep(110));
        // The step is gone from both the server and the cache.
        assertNull(CacheDatabaseHelper.getInstance().getMessageById(110));
    }

    @Test
    public void photosAreReorderedInTheMosaicOrganizer() throws Exception {
        TimelineActivity timeline = signedInWithStep(110);
        timeline.goNewMessage(11);
        MessageEditorActivity editor = start(MessageEditorActivity.class, nextStarted());
        ((EditText) editor.findViewById(R.id.message_editor_title)).setText("Two views");
        addPhotos(editor, photo("wide", 0xcc3333), photo("tall", 0x33cc33));
        waitUntil(() -> uploadsEnded(editor) == 2);
        RecyclerView body = editor.findViewById(R.id.message_editor_recycler);
        layout(body);
        List<EditableImageView> images = findAll(body, EditableImageView.class);
        // The two uploaded urls, in the order the editor first shows them.
        String before = ((ImageTag) images.get(0).getTag()).getUrl() + " " + ((ImageTag) images.get(1).getTag()).getUrl();
        // A long click on a photo opens the mosaic organizer for a result.
        images.get(0).findViewById(R.id.editable_image_container).performLongClick();
        Intent toOrganizer = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        assertEquals(MosaicOrganizerActivity.class.getName(), className(toOrganizer));

        MosaicOrganizerActivity organizer = start(MosaicOrganizerActivity.class, toOrganizer);
        DragListView dragList = organizer.findViewById(R.id.mosaic_organizer_drag_list);
        assertEquals(2, dragList.getAdapter().getItemCount());
        // what a drag of the first photo behind the second does to the list
        dragList.getAdapter().changeItemPosition(0, 1);
        // Selecting this menu item finishes the organizer, and the next line checks that it is
        // finishing.
        organizer.onOptionsItemSelected(new RoboMenuItem(9001));
        assertTrue(organizer.isFinishing());
        shadowOf(editor).receiveResult(toOrganizer, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());

        publish(editor);
        assertEquals(TripReaderActivity.class.getName(), className(nextStarted()));
        JSONObject step = null;
        synchronized (server.state()) {
            for (JSONObject m : server.state().messagesOf(11)) if ("Two views".equals(m.optString("title"))) step = new JSONObject(m.toString());
        }
        String xml = step.getString("message");
        String[] urls = before.split(" ");
        // Compares file names, the text after the last '/', since the stored XML refers to the
        // media.
        String first = urls[0].substring(urls[0].lastIndexOf('/') + 1), second = urls[1].substring(urls[1].lastIndexOf('/') + 1);
        // Example: with first "a.png" and second "b.png", the XML must contain "b.png" before
        // "a.png"; if either name were missing, the check fails.
        assertTrue(xml, xml.indexOf(second) >= 0 && xml.indexOf(second) < xml.indexOf(first));
    }

    @Test
    public void aPhotoGetsATitleAndItsDialogClosesWhenTheEditorIsRecreated() throws Exception {
        TimelineActivity timeline = signedInWithStep(110);
        timeline.goNewMessage(11);
        ActivityController<MessageEditorActivity> controller = Robolectric.buildActivity(MessageEditorActivity.class, nextStarted()).setup();
        MessageEditorActivity editor = controller.get();
        addPhotos(editor, photo("sea", 0x3366cc));
        waitUntil(() -> uploadsEnded(editor) == 1);
        RecyclerView body = editor.findViewById(R.id.message_editor_recycler);
        layout(body);
        EditableImageView image = findAll(body, EditableImageView.class).get(0);
        // Tapping a photo opens a menu dialog, whose title item opens the title dialog.
        image.findViewById(R.id.editable_image_container).performClick();
        View titleItem = ShadowDialog.getLatestDialog().findViewById(R.id.editable_image_menu_item_title);
        titleItem.performClick();
        DialogFragment title = dialog(editor, "MediaTitleDialogFragment");
        ((EditText) title.getDialog().findViewById(R.id.dialog_media_title_title)).setText("Sea at dawn");
        title.getDialog().findViewById(R.id.dialog_media_title_button_valid).performClick();
        // The title is written to the photo's ImageTag once the dialog is confirmed.
        assertEquals("Sea at dawn", ((ImageTag) image.getTag()).getTitle());

        // the device turns while the dialog is open again: it can't be rebuilt without its photo, so it closes
        titleItem.performClick();
        dialog(editor, "MediaTitleDialogFragment");
        controller.recreate();
        // Runs the main looper's pending work, so fragment changes made during the recreation are
        // applied before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("MediaTitleDialogFragment"));
    }

    @Test
    public void publishingNeedsContentTheServersConsentAndTheNetwork() throws Exception {
        TimelineActivity timeline = signedInWithStep(110);
        int steps;
        synchronized (server.state()) {
            steps = server.state().messages.size();
        }
        timeline.goNewMessage(11);
        MessageEditorActivity editor = start(MessageEditorActivity.class, nextStarted());
        publish(editor);
        // An empty step is refused at once with a toast, without a request.
        assertEquals(app.getString(R.string.message_editor_message_empty), latestToast());

        ((EditText) editor.findViewById(R.id.message_editor_title)).setText("Not mine any more");
        synchronized (server.state()) {
            // With user 2 as the trip's author, the server refuses to let alice write in it.
            server.state().trips.get(11).put("author", 2);
        }
        publish(editor);
        waitUntil(() -> "You cannot write in this trip".equals(latestToast()));
        // After a refusal the editor stays open, with what was typed still in it.
        assertFalse(editor.isFinishing());

        server.stop();
        publish(editor);
        waitUntil(() -> app.getString(R.string.common_error_message_network).equals(latestToast()));
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        synchronized (server.state()) {
            // Neither the refused nor the unsent attempt added a step to the server.
            assertEquals(steps, server.state().messages.size());
        }
        editor.onBackPressed();
        // What failed to publish is kept as a draft when the editor is left.
        assertEquals(1, DraftDatabaseHelper.getInstance().countDraftByTrip(11));
    }
}
