/*
 * Robolectric tests of editing, deleting and ending a trip, all driven from the reader that the
 * timeline opens. The helpers reader and edition chain sign-in, cache loading and screen starts,
 * so each test begins on a loaded form. The helpers save, dialog, image and pickAndCrop replay
 * menu taps, dialog lookups and the gallery-then-crop flow. Each effect is checked in up to three
 * places: toasts and whether the screen finishes, the server's trip record read through
 * serverTrip, and the local cache and draft databases. Later tests stop the server to exercise the
 * offline paths.
 */
package com.renratix.jobs.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.activities.PublicationEditionActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.activities.TripEndActivity;
import com.renratix.activities.TripReaderActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.models.Draft;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class TripEditionJobTest extends WritingJobTestCase {

    /** Signed in, the trip in the cache, its reader open as the timeline opens it. */
    private TripReaderActivity reader(int tripId) {
        TimelineActivity timeline = openTimeline("alice", "alice-pass");
        // The timeline's load must have written the trip into the cache before the reader is
        // opened for it.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(tripId) != null);
        timeline.goToReadTrip(tripId, null, 0, true, false);
        // goToReadTrip only queues an intent, so the reader is started from that intent
        // explicitly.
        return start(TripReaderActivity.class, nextStarted());
    }

    /** The reader's edit menu item, the edition screen loaded. */
    private PublicationEditionActivity edition(int tripId) {
        // The menu item is passed straight to onOptionsItemSelected, so no menu has to be inflated
        // or shown.
        reader(tripId).onOptionsItemSelected(new RoboMenuItem(1001));
        Intent next = nextStarted();
        assertEquals(PublicationEditionActivity.class.getName(), className(next));
        PublicationEditionActivity edition = start(PublicationEditionActivity.class, next);
        // The form stays hidden until the trip has been fetched, so every caller receives a filled
        // form.
        waitUntil(() -> edition.findViewById(R.id.publication_edition_form_container).getVisibility() == View.VISIBLE);
        return edition;
    }

    private static void save(PublicationEditionActivity edition) {
        // The save runs in the background, so callers learn that it finished only from the toast.
        edition.onOptionsItemSelected(new RoboMenuItem(0));
    }

    private static DialogFragment dialog(PublicationEditionActivity edition, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        // A one-element array lets the lambda hand back what it found. The poll waits until the
        // fragment is attached and its dialog has been created, because getDialog stays null until
        // then.
        waitUntil(() -> (found[0] = (DialogFragment) edition.getSupportFragmentManager().findFragmentByTag(tag)) != null && found[0].getDialog() != null);
        return found[0];
    }

    private Uri image(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name + ".png");
        // A new BufferedImage is all black; only its pixel size matters to the size checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Taps the image, picks it from the gallery, crops it; the upload then runs. */
    private void pickAndCrop(PublicationEditionActivity edition, int imageViewId, Uri picked) {
        // The storage permissions are granted first, so tapping the image opens the chooser rather
        // than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edition.findViewById(imageViewId).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The gallery entry is matched by its label, not its position, so changes to the
            // chooser's order do not break this helper.
            if (edition.getString(R.string.editor_menu_item_label_choose_from_lib).equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
        }
        Intent picker = shadowOf(edition).getNextStartedActivityForResult().intent;
        // The gallery launch is taken off the application's queue as well, so a later nextStarted
        // call does not return the picker.
        shadowOf(app).getNextStartedActivity();
        // Stands in for the gallery returning the chosen file's URI with RESULT_OK.
        shadowOf(edition).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> edition.findViewById(R.id.publication_edition_crop_image_container).getVisibility() == View.VISIBLE);
        // The upload starts only from this crop tap, so callers wait on the server record
        // afterwards.
        edition.findViewById(R.id.publication_edition_crop_image_button).performClick();
    }

    @Test
    public void aTripsTitleSummaryCountriesPrivacyAndMonthAreSaved() throws Exception {
        PublicationEditionActivity edition = edition(11);
        EditText title = edition.findViewById(R.id.publication_edition_title);
        assertEquals("Weekend in Lisbon", title.getText().toString());
        title.setText("Lisbon and Sintra");
        ((EditText) edition.findViewById(R.id.publication_edition_summary)).setText("Two towns, one weekend.");
        edition.findViewById(R.id.publication_edition_country_button_add).performClick();
        // The country dialog is a fragment found by its tag, and the item click picks the entry
        // whose label is Italy.
        AlertDialog countries = (AlertDialog) dialog(edition, "CountryDialogFragment").getDialog();
        ListView list = countries.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("Italy".equals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        ((Switch) edition.findViewById(R.id.publication_edition_switch_privacy)).setChecked(true);
        ((Spinner) edition.findViewById(R.id.publication_dates_spinner_period_month)).setSelection(4);
        ((EditText) edition.findViewById(R.id.publication_dates_input_period_duration)).setText("4");
        // Every field is set before the single save, so one request must carry them all.
        save(edition);
        waitUntil(() -> app.getString(R.string.publication_edition_message_save).equals(latestToast()));
        // A successful save closes the edition screen.
        assertTrue(edition.isFinishing());

        JSONObject trip = serverTrip(11);
        assertEquals("Lisbon and Sintra", trip.getString("title"));
        assertEquals("Two towns, one weekend.", trip.getString("summary"));
        assertEquals("[103,105]", trip.getJSONArray("countries").toString());
        assertTrue(trip.getBoolean("private"));
        assertEquals("2025-05-01", trip.getString("monthStartedAt"));
        assertEquals(4, trip.getInt("duration"));
        // The cache must be updated too, not only the server.
        assertEquals("Lisbon and Sintra", CacheDatabaseHelper.getInstance().getTripById(11).title);
    }

    @Test
    public void preciseDatesAndACroppedCoverAndVignetteAreSaved() throws Exception {
        PublicationEditionActivity edition = edition(10);
        // Trip 10 has precise dates, so the start and end fields are shown instead of the
        // month-and-duration inputs.
        assertEquals(View.VISIBLE, edition.findViewById(R.id.publication_dates_precise_layout).getVisibility());
        edition.findViewById(R.id.start_value).performClick();
        DatePickerDialog start = (DatePickerDialog) dialog(edition, "startDatePicker").getDialog();
        // DatePicker months count from zero, so 2 is March. The fields then read 05 / 03 / 2024
        // and are saved as 2024-03-05.
        start.updateDate(2024, 2, 5);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the date-set callback update the field before the next
        // picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        edition.findViewById(R.id.end_value).performClick();
        DatePickerDialog end = (DatePickerDialog) dialog(edition, "endDatePicker").getDialog();
        end.updateDate(2024, 2, 15);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05 / 03 / 2024", ((TextView) edition.findViewById(R.id.start_value)).getText().toString());
        assertEquals("15 / 03 / 2024", ((TextView) edition.findViewById(R.id.end_value)).getText().toString());

        // A 2100×700 cover is picked and cropped. The new URL must differ from the old japan-cover
        // one and contain the 2000x450 media size.
        pickAndCrop(edition, R.id.publication_edition_photo_cover, image("cover", 2100, 700));
        waitUntil(() -> serverTrip(10).optString("coverUrl").contains("/media/2000x450/") && !serverTrip(10).optString("coverUrl").contains("japan-cover"));
        waitUntil(() -> app.getString(R.string.common_message_photo_upload_success).equals(latestToast()));
        pickAndCrop(edition, R.id.publication_edition_photo_vignette, image("vignette", 1200, 1200));
        waitUntil(() -> !serverTrip(10).optString("vignetteUrl").contains("japan-vignette"));
        // Each upload must also write its new URL into the cached trip. The cover URL is compared
        // after the vignette upload has already been waited for.
        waitUntil(() -> CacheDatabaseHelper.getInstance().getTripById(10).vignetteUrl.equals(serverTrip(10).optString("vignetteUrl")));
        assertEquals(serverTrip(10).optString("coverUrl"), CacheDatabaseHelper.getInstance().getTripById(10).coverUrl);

        // The date changes reach the server only through this save, not through the uploads.
        save(edition);
        waitUntil(() -> app.getString(R.string.publication_edition_message_save).equals(latestToast()));
        JSONObject trip = serverTrip(10);
        assertEquals("2024-03-05", trip.getString("startedAt"));
        assertEquals("2024-03-15", trip.getString("endedAt"));
    }

    @Test
    public void aPublishedTripIsDeletedAndStaysRestorable() throws Exception {
        PublicationEditionActivity edition = edition(10);
        // Deleting needs a confirmation, and its positive button is pressed next.
        edition.findViewById(R.id.publication_edition_item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        assertEquals(TimelineActivity.class.getName(), className(next));
        // The timeline is reopened with scrollTripId set to the deleted trip, so the list can show
        // where it is.
        assertEquals(10, next.getIntExtra("scrollTripId", 0));
        assertEquals("deleted", serverTrip(10).getString("status"));
        // Only the status changes on the server and in the cache, which keeps the trip restorable
        // from the timeline.
        assertEquals("deleted", CacheDatabaseHelper.getInstance().getTripById(10).status);
    }

    @Test
    public void editionRulesServerRefusalSmallImageAndNetwork() throws Exception {
        PublicationEditionActivity edition = edition(11);
        ((EditText) edition.findViewById(R.id.publication_edition_title)).setText("");
        save(edition);
        waitUntil(() -> "The title is empty or too long".equals(latestToast()));
        assertFalse(edition.isFinishing());
        assertEquals("Weekend in Lisbon", serverTrip(11).getString("title"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edition.findViewById(R.id.publication_edition_photo_vignette).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        // The chooser entry second from the end is clicked by position.
        items.performItemClick(null, items.getAdapter().getCount() - 2, 0);
        Intent picker = shadowOf(edition).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        shadowOf(edition).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image("small", 300, 300)));
        // A 300×300 image is rejected with a toast naming the 1000 × 1000 minimum, and the crop
        // view is never shown.
        waitUntil(() -> latestToast().contains("1000 × 1000"));
        assertEquals(View.GONE, edition.findViewById(R.id.publication_edition_crop_image_container).getVisibility());

        // With the server stopped, a fresh edition screen cannot load the trip. It shows the
        // unavailable label and keeps the form hidden.
        server.stop();
        PublicationEditionActivity offline = start(PublicationEditionActivity.class, new Intent(app, PublicationEditionActivity.class).putExtra("tripId", 11));
        waitUntil(() -> offline.findViewById(R.id.publication_edition_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.publication_edition_form_container).getVisibility());
    }

    @Test
    public void endingATripPublishesItAndDropsItsDrafts() throws Exception {
        TripReaderActivity reader = reader(11);
        // A draft is stored for trip 11 so the test can check that ending the trip removes it.
        Draft draft = new Draft(11, 0);
        draft.title = "Unfinished";
        DraftDatabaseHelper.getInstance().addDraft(draft);
        reader.onOptionsItemSelected(new RoboMenuItem(1005));
        Intent next = nextStarted();
        assertEquals(TripEndActivity.class.getName(), className(next));
        TripEndActivity end = start(TripEndActivity.class, next);
        end.findViewById(R.id.trip_end_button_close).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ending runs in the background, so the test polls for the screen to finish before reading
        // the toast and the records.
        waitUntil(end::isFinishing);
        assertEquals(app.getString(R.string.common_message_publish), latestToast());
        assertEquals("published", serverTrip(11).getString("status"));
        assertEquals("published", CacheDatabaseHelper.getInstance().getTripById(11).status);
        // Publishing removes every draft kept for the trip.
        assertEquals(0, DraftDatabaseHelper.getInstance().countDraftByTrip(11));
    }

    @Test
    public void onlyAPreviewTripCanBeEndedAndOnlyOnline() throws Exception {
        // reader(10) is called only to sign in and fill the cache with trip 10.
        reader(10);
        // Trip 10 is already published, so the end screen sends the user straight back to the
        // timeline instead of offering to end it.
        start(TripEndActivity.class, new Intent(app, TripEndActivity.class).putExtra("tripId", 10));
        assertEquals(TimelineActivity.class.getName(), className(nextStarted()));

        // Offline, the confirmed end fails with the network error toast. The screen stays open and
        // the cached trip keeps its preview status.
        server.stop();
        TripEndActivity offline = start(TripEndActivity.class, new Intent(app, TripEndActivity.class).putExtra("tripId", 11));
        offline.findViewById(R.id.trip_end_button_close).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.getString(R.string.common_error_message_network).equals(latestToast()));
        assertFalse(offline.isFinishing());
        assertEquals("preview", CacheDatabaseHelper.getInstance().getTripById(11).status);
    }
}
