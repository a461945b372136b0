/*
 * Drives the profile, profile edition, email and password screens end to end against the test
 * server, as a signed-in user would. Each test signs in, starts or follows activities and taps
 * real views. It then polls with await until the screen shows the expected text, and checks the
 * server's stored users and media inside blocks synchronized on server.state(). The private
 * helpers share one route: openEdition reaches the edition form through the profile tab and its
 * gear action, and the dialog and picker helpers then act on that form. Tests under "jobs" follow
 * successful flows, while those under "rules" cover refusals, missing users and a stopped server.
 */
package com.renratix.jobs.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.activities.EmailEditionActivity;
import com.renratix.activities.PasswordEditionActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.activities.ProfileEditionActivity;
import com.renratix.activities.TimelineActivity;
import com.renratix.helpers.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Profiles, profile edition, email and password. */
public class ProfileJobsTest extends JobsTestCase {

    // ================================================================== jobs

    @Test
    public void ownProfileOpensFromTheTab() {
        // The own profile is the one opened without EXTRA_USER_ID, so the tab's intent must not
        // carry it.
        Intent intent = tab("alice", "alice-pass", R.id.tab_profile);
        assertFalse(intent.hasExtra(ProfileActivity.EXTRA_USER_ID));
        ProfileActivity profile = follow(ProfileActivity.class, intent);
        await(() -> shows(profile, "Tour of Japan"));
        String header = texts(profile);
        // The patterns expect the screen's texts joined with '|' separators, so a fragment such as
        // "|Slow traveller, fast writer.|" pins the whole text of one view, not a substring of it.
        assertTrue(header, header.contains("alice|Alice Martin • ") && header.contains("|Slow traveller, fast writer.|"));
        // The counters are checked with their labels to cover singular and plural wording:
        // "2|trips" beside "1|liked trip".
        assertTrue(header, header.contains("Weekend in Lisbon") && header.contains("|2|trips|1|liked trip|2|countries|2|places|"));

        // The country and place lists appear only after their tab is clicked and load
        // asynchronously, so each click is followed by a wait for both expected entries.
        profile.findViewById(R.id.profile_tab_country).performClick();
        await(() -> shows(profile, "|France|") && shows(profile, "|Japan|"));
        profile.findViewById(R.id.profile_tab_place).performClick();
        await(() -> shows(profile, "|Paris|") && shows(profile, "|Tokyo|"));

        // The URL row opens an ACTION_VIEW intent whose data is the server base URL followed by
        // the login, here base + "alice".
        profile.findViewById(R.id.profile_url).performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.baseUrl() + "alice", link.getDataString());
    }

    @Test
    public void anotherUsersProfileShowsTheirTripsAndPagesTheirLikedTrips() throws Exception {
        // A page size of 1 means the liked-trips grid can only show both trips by asking the
        // server for a second page.
        server.setPageSize(1);
        synchronized (server.state()) {
            // The like is added before the screen is started, and under the state's lock, so the
            // profile's first load already counts it.
            server.state().trips.get(12).getJSONArray("likers").put(2); // bob now likes trips 10 and 12
        }
        loginAs("alice", "alice-pass");
        ProfileActivity profile = start(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_USER_ID, 2));
        await(() -> shows(profile, "Scotland by train"));
        String header = texts(profile);
        assertTrue(header, header.contains("|bob|Bob Stewart • ") && header.contains("|Trains and hills.|"));
        // With one trip the label is singular ("1|trip"), while two likes give "2|liked trips".
        assertTrue(header, header.contains("|1|trip|2|liked trips|1|country|1|place|"));
        // A private trip of the viewed user is left out when another user looks at the profile.
        assertFalse("bob's private trip is not alice's to see", header.contains("Private notes"));

        profile.findViewById(R.id.profile_tab_trip_like).performClick();
        // the profile brings the first page; the grid asks for the next one as it draws
        await(() -> shows(profile, "|Scotland by train|by bob|") && shows(profile, "|Tour of Japan|by alice|"));
    }

    @Test
    public void firstVisitToOwnProfileOpensTheEdition() {
        // This account's first visit to its own profile makes the profile start the edition by
        // itself, flagged as a tutorial.
        follow(ProfileActivity.class, tab("chloe", "chloe-pass", R.id.tab_profile));
        Intent intent = nextStarted();
        assertTrue(intent.getBooleanExtra(ProfileEditionActivity.ARG_MENU_TUTORIAL, false));
        ProfileEditionActivity edition = follow(ProfileEditionActivity.class, intent);
        await(() -> "chloe".equals(text(edition, R.id.profile_edition_login)));
        assertEquals(View.VISIBLE, edition.findViewById(R.id.profile_edition_tutorial).getVisibility());

        edition.findViewById(R.id.actionbar_title).performClick(); // "Later"
        // Leaving the tutorial returns to the profile, and a second visit must not trigger the
        // edition again.
        ProfileActivity profile = follow(ProfileActivity.class);
        await(() -> shows(profile, "|chloe|"));
        assertNull("the second visit stays on the profile", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void profileEditionIsSavedAndShownBack() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        ((EditText) edition.findViewById(R.id.profile_edition_full_name)).setText("Alice M. Martin");
        ((EditText) edition.findViewById(R.id.profile_edition_bio)).setText("Now living in Lisbon.");
        ((EditText) edition.findViewById(R.id.profile_edition_place)).setText("Lisbon");
        ((Spinner) edition.findViewById(R.id.profile_edition_gender)).setSelection(1);

        edition.findViewById(R.id.profile_edition_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialogOf(edition, "birthdateEdition");
        // DatePicker months are zero-based, so (1991, 4, 20) is 20 May 1991, which the field shows
        // as "20 / 05 / 1991" and the server stores as "1991-05-20".
        picker.updateDate(1991, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("20 / 05 / 1991", text(edition, R.id.profile_edition_birthdate));

        edition.findViewById(R.id.profile_edition_country_button_add).performClick();
        AlertDialog countries = (AlertDialog) dialogOf(edition, "ProfileEditionCountrySelectorDialogFragment");
        // The click goes to list position 2, and the test then waits for that country's chip on
        // the form.
        countries.getListView().performItemClick(null, 2, 2); // Portugal
        await(() -> shows(edition, "|Portugal|"));

        edition.findViewById(R.id.profile_edition_place_button_add).performClick();
        // Typing "Lisb" into the location search and tapping "Lisbon, Portugal" adds a place,
        // raising the places from two to three.
        pickPlace(edition, "Lisb", "Lisbon, Portugal");
        await(() -> shows(edition, "|Lisbon|"));

        clickAction(edition, 0); // save
        // A successful save leaves the edition and starts the profile, with the success toast.
        ProfileActivity profile = follow(ProfileActivity.class);
        assertEquals(app.getString(R.string.profile_edition_message_save_success), latestToast());
        synchronized (server.state()) {
            JSONObject alice = server.state().users.get(1);
            assertEquals("Alice M. Martin", alice.getString("fullName"));
            assertEquals("Now living in Lisbon.", alice.getString("bio"));
            assertEquals("Lisbon", alice.getString("place"));
            assertEquals("male", alice.getString("gender"));
            assertEquals("1991-05-20", alice.getString("birthdate"));
            // Ids are compared through sorted(), so the order in which the server keeps them
            // doesn't matter; the added country makes [1,2,3].
            assertEquals("[1,2,3]", sorted(alice.getJSONArray("countries")));
            assertEquals("[201,202,204]", sorted(alice.getJSONArray("places")));
        }
        await(() -> shows(profile, "|Now living in Lisbon.|"));
        String header = texts(profile);
        // The header now joins the new full name and the new place with " • ".
        assertTrue(header, header.contains("|alice|Alice M. Martin • ") && header.contains(" • Lisbon|"));
        assertTrue(header, header.contains("|3|countries|3|places|"));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        // A 600 × 500 picture passes the size check, so the crop view must appear.
        pickAvatar(edition, 600, 500);
        await(() -> edition.findViewById(R.id.profile_edition_crop_image_container).getVisibility() == View.VISIBLE);
        // The crop button uploads the cropped image, and success is reported by a toast.
        edition.findViewById(R.id.profile_edition_crop_image_button).performClick();
        await(() -> app.getString(R.string.common_message_avatar_upload_success).equals(latestToast()));
        synchronized (server.state()) {
            String avatar = server.state().users.get(1).getString("avatar");
            // The regex removes everything up to the last '/' and from the first '.' onwards, so
            // ".../media/500x500/abc.png" gives the media key "abc".
            String hash = avatar.replaceAll("^.*/|\\..*$", "");
            // The 600 × 500 pick is stored under a 500x500 media path.
            assertTrue(avatar, avatar.startsWith(server.baseUrl() + "media/500x500/"));
            // Entry 2 of the media record holds the kind of upload, which must be "avatar".
            assertEquals("avatar", server.state().media.get(hash)[2]);
        }
        // After the upload the crop view is hidden again.
        assertEquals(View.GONE, edition.findViewById(R.id.profile_edition_crop_image_container).getVisibility());
    }

    @Test
    public void emailIsChanged() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        edition.findViewById(R.id.profile_edition_button_email).performClick();
        EmailEditionActivity screen = follow(EmailEditionActivity.class);
        // The field is filled only once the current email has been fetched, so the test waits for
        // it before typing over it.
        await(() -> "alice@example.com".equals(text(screen, R.id.settings_email)));
        ((EditText) screen.findViewById(R.id.settings_email)).setText("alice.martin@example.com");
        screen.findViewById(R.id.email_edition_button_email).performClick();
        await(screen::isFinishing);
        assertEquals(app.getString(R.string.email_edition_message_success), latestToast());
        synchronized (server.state()) {
            assertEquals("alice.martin@example.com", server.state().users.get(1).getString("email"));
            // A changed email is stored as not yet verified.
            assertFalse(server.state().users.get(1).getBoolean("emailVerified"));
        }
    }

    @Test
    public void passwordIsChanged() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        edition.findViewById(R.id.profile_edition_button_password).performClick();
        PasswordEditionActivity screen = follow(PasswordEditionActivity.class);
        typePasswords(screen, "alice-pass", "new-secret", "new-secret");
        // On success the password screen finishes itself and shows its toast.
        await(screen::isFinishing);
        assertEquals(app.getString(R.string.password_edition_message_success), latestToast());
        synchronized (server.state()) {
            assertEquals("new-secret", server.state().users.get(1).getString("password"));
        }
    }

    // ================================================================== rules

    @Test
    public void profileThatCannotBeLoadedShowsTheUnavailableLabel() {
        loginAs("alice", "alice-pass");
        // User id 99 is unknown to the server. The profile shows the label meant for another
        // user's profile and the server's message as a toast.
        ProfileActivity unknown = start(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_USER_ID, 99));
        await(() -> unknown.findViewById(R.id.profile_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.profile_label_unavailable_other), text(unknown, R.id.profile_label_unavailable));
        assertEquals("This user does not exist", latestToast());

        // With the server stopped, the own profile can't load and shows the own-profile variant of
        // the label.
        server.stop();
        ProfileActivity own = start(ProfileActivity.class);
        await(() -> own.findViewById(R.id.profile_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.profile_label_unavailable_own), text(own, R.id.profile_label_unavailable));
    }

    @Test
    public void editionFailuresKeepTheUserOnTheForm() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        // saving without network: the network toast, no move, nothing stored
        ((EditText) edition.findViewById(R.id.profile_edition_bio)).setText("Unsaved bio");
        // The server is stopped after the form loaded, so only the save request fails.
        server.stop();
        View save = clickAction(edition, 0);
        // The save action is disabled while its request runs, so being enabled again marks the
        // failed request as finished.
        await(save::isEnabled);
        assertEquals(app.getString(R.string.common_error_message_network), latestToast());
        // A failed save starts no other screen, and the stored bio keeps its old value.
        assertNull(shadowOf(app).getNextStartedActivity());
        synchronized (server.state()) {
            assertEquals("Slow traveller, fast writer.", server.state().users.get(1).getString("bio"));
        }

        // opening the form without network: the unavailable label instead of the form
        ProfileEditionActivity offline = start(ProfileEditionActivity.class);
        // Without network the form container stays hidden and the unavailable label takes its
        // place.
        await(() -> offline.findViewById(R.id.profile_edition_label_unavailable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.findViewById(R.id.profile_edition_form_container).getVisibility());
    }

    /** Rule: a picture that the picker hands back as clip data is the one cropped. */
    @Test
    public void avatarHandedBackAsClipDataIsCropped() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        // The picked image is returned only in the result's clip data, with no data URI set.
        pickAvatar(edition, 600, 500, true);
        await(() -> edition.findViewById(R.id.profile_edition_crop_image_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void avatarTooSmallOrNotUploadedIsRefused() throws Exception {
        ProfileEditionActivity edition = openEdition("alice", "alice-pass");
        // A 300-pixel-wide image is under the 400 × 400 minimum, so it is refused with a toast and
        // no crop view.
        pickAvatar(edition, 300, 500);
        await(() -> "The image must be at least 400 × 400 pixels.".equals(latestToast()));
        assertEquals(View.GONE, edition.findViewById(R.id.profile_edition_crop_image_container).getVisibility());

        // A 500 × 500 image passes the check. The server is stopped only after the crop view is
        // shown, so the failure comes from the upload itself.
        pickAvatar(edition, 500, 500);
        await(() -> edition.findViewById(R.id.profile_edition_crop_image_container).getVisibility() == View.VISIBLE);
        server.stop();
        edition.findViewById(R.id.profile_edition_crop_image_button).performClick();
        // The failed upload shows the strict no-network photo message and stores no media at all.
        await(() -> app.getString(R.string.common_error_message_photo_upload_fail_by_no_network_strict).equals(latestToast()));
        synchronized (server.state()) {
            assertTrue(server.state().media.isEmpty());
        }
    }

    @Test
    public void emailErrorsFromTheStandInAreShown() throws Exception {
        loginAs("alice", "alice-pass");
        EmailEditionActivity screen = start(EmailEditionActivity.class);
        await(() -> "alice@example.com".equals(text(screen, R.id.settings_email)));
        // Each pair is an address to submit and the toast the server must send back for it; after
        // each one the screen stays open.
        for (String[] c : new String[][]{{"alice@nowhere", "This email is not valid"}, {"bob@example.com", "This email is already used"}}) {
            ((EditText) screen.findViewById(R.id.settings_email)).setText(c[0]);
            screen.findViewById(R.id.email_edition_button_email).performClick();
            await(() -> c[1].equals(latestToast()));
            assertFalse(screen.isFinishing());
        }
        // Neither refused address replaces the stored email.
        synchronized (server.state()) {
            assertEquals("alice@example.com", server.state().users.get(1).getString("email"));
        }

        // the current email can't be fetched: the screen leaves
        server.stop();
        // When the current email can't be fetched, the screen shows the network toast and
        // finishes.
        EmailEditionActivity offline = start(EmailEditionActivity.class);
        await(offline::isFinishing);
        assertEquals(app.getString(R.string.common_error_message_network), latestToast());
    }

    @Test
    public void passwordErrorsFromTheStandInAreShownAndOnlyEmailAccountsHaveAPassword() throws Exception {
        loginAs("alice", "alice-pass");
        PasswordEditionActivity screen = start(PasswordEditionActivity.class);
        // Each case holds the current password, the new one, its repetition and the toast expected
        // for them.
        String[][] cases = {
                {"wrong-pass", "new-secret", "new-secret", "The current password is wrong"},
                {"alice-pass", "short", "short", "The password is too short"},
                {"alice-pass", "new-secret", "new-secreT", "The passwords differ"}};
        for (String[] c : cases) {
            typePasswords(screen, c[0], c[1], c[2]);
            await(() -> c[3].equals(latestToast()));
            assertFalse(screen.isFinishing());
        }
        // None of the refused cases changes the stored password.
        synchronized (server.state()) {
            assertEquals("alice-pass", server.state().users.get(1).getString("password"));
        }

        // a social account (login mode other than 1): no password button, and the screen sends it home
        Data.getSharedPreferences(app).edit().putInt("loginMode", 4).commit();
        // With loginMode set to 4, the edition hides the password button.
        ProfileEditionActivity edition = start(ProfileEditionActivity.class);
        assertEquals(View.GONE, edition.findViewById(R.id.profile_edition_button_password).getVisibility());
        start(PasswordEditionActivity.class);
        // Starting the password screen under that login mode sends the user to the timeline.
        assertEquals(TimelineActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ================================================================== helpers

    /** Signs in, opens the own profile from the tab and its gear: the edition, loaded. */
    private ProfileEditionActivity openEdition(String login, String password) {
        // The own profile is ready once its header shows the login.
        ProfileActivity profile = follow(ProfileActivity.class, tab(login, password, R.id.tab_profile));
        await(() -> shows(profile, "|" + login + "|"));
        clickAction(profile, 2002); // gear
        ProfileEditionActivity edition = follow(ProfileEditionActivity.class);
        // The edition counts as loaded once its login field holds the login, since the fields fill
        // asynchronously.
        await(() -> login.equals(text(edition, R.id.profile_edition_login)));
        return edition;
    }

    /** The dialog the screen shows through a DialogFragment with this tag, once shown. */
    private static DialogInterface dialogOf(androidx.fragment.app.FragmentActivity activity, String tag) {
        // A one-element array lets the polling lambda store the fragment it finds, because a
        // lambda can only capture effectively final locals.
        DialogFragment[] f = new DialogFragment[1];
        // Each poll looks the fragment up again and requires it to have a dialog that is showing,
        // so the returned dialog is already on screen.
        await(() -> (f[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getDialog() != null && f[0].getDialog().isShowing());
        return f[0].getDialog();
    }

    /** Types in the place search of the location dialog and taps the row with that name. */
    private static void pickPlace(ProfileEditionActivity edition, String search, String name) {
        Dialog dialog = (Dialog) dialogOf(edition, "ProfileEditionLocationDialogFragment");
        ((EditText) dialog.findViewById(R.id.location_search)).setText(search);
        ListView results = dialog.findViewById(R.id.location_results);
        // Results arrive after the search text changes, so the test waits for the name before
        // scanning the rows.
        await(() -> shows(results, "|" + name + "|"));
        // The first row whose texts contain the name is tapped, and the scan stops there.
        for (int i = 0; i < results.getChildCount(); i++) {
            if (texts(results.getChildAt(i)).contains(name)) {
                results.getChildAt(i).performClick();
                return;
            }
        }
    }

    private void pickAvatar(ProfileEditionActivity edition, int width, int height) throws Exception {
        // The plain pick returns the image as the result's data URI.
        pickAvatar(edition, width, height, false);
    }

    /** Taps the avatar, chooses the library and hands back a width x height PNG picked there, as the result's data or clip data. */
    private void pickAvatar(ProfileEditionActivity edition, int width, int height, boolean asClipData) throws Exception {
        // Storage permissions are granted before the avatar is tapped, for the library pick.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edition.findViewById(R.id.profile_edition_avatar).performClick();
        idle(0);
        // The avatar tap shows the source chooser as the newest dialog.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        int library = -1;
        // The library row is found by comparing each adapter item with its label string. If the
        // label occurs more than once, the last match is kept.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(R.string.editor_menu_item_label_choose_from_lib).equals(String.valueOf(items.getAdapter().getItem(i)))) library = i;
        }
        items.performItemClick(null, library, library);
        ShadowActivity.IntentForResult request = shadowOf(edition).getNextStartedActivityForResult();
        // Picking the library must start a chooser intent for a result.
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // The file name carries the size, e.g. "picked-600x500.png", so picks of different sizes
        // write different files.
        File file = new File(app.getCacheDir(), "picked-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // createBitmap gives a blank ARGB image of exactly width × height, and only its size
            // matters to the checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent();
        // The flag picks where the URI goes: clip data in the one test that needs it, the data
        // field otherwise.
        if (asClipData) {
            result.setClipData(ClipData.newRawUri("picked", Uri.fromFile(file)));
        } else {
            result.setData(Uri.fromFile(file));
        }
        // Feeds RESULT_OK with the image back to the edition, as if the chooser had returned it.
        shadowOf(edition).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /**
     * Fills the current, new and repeated password and submits them. Callers wait for the toast or
     * the finish themselves.
     */
    private static void typePasswords(PasswordEditionActivity screen, String old, String password, String again) {
        ((EditText) screen.findViewById(R.id.settings_passwordOld)).setText(old);
        ((EditText) screen.findViewById(R.id.settings_password)).setText(password);
        ((EditText) screen.findViewById(R.id.settings_passwordBis)).setText(again);
        screen.findViewById(R.id.password_edition_button_password).performClick();
    }

    /**
     * Turns a JSON array of ids into a space-free ascending list, e.g. [3,1,2] becomes "[1,2,3]".
     * An entry that isn't a number reads as 0 through optInt.
     */
    private static String sorted(JSONArray ids) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) list.add(ids.optInt(i));
        Collections.sort(list);
        return list.toString().replace(" ", "");
    }
}
