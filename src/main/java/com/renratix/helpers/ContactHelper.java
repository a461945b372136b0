package com.renratix.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renratix.models.ExtractedContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Note: the data returned in this class are from Android.
 */

public class ContactHelper {

    /**
     * The query targets Email.CONTENT_URI. The display name column is shared by all data rows, so
     * the Phone constant also resolves on email rows.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS
    };

    /**
     * This task request the local database to get back contact name and their e-mail address.
     * <p/>
     * Contacts without an e-mail address are skipped and the result is sorted.
     *
     * @param activity the activity whose content resolver is queried.
     * @return List of contacts, empty if none is found.
     */
    public static List<ExtractedContact> getNameEmailDetails(Activity activity) {
        ArrayList<ExtractedContact> data = new ArrayList<>();

        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // query can return null. In that case the method returns an empty list.
        Cursor cursor = activity.getContentResolver().query(uri, PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                String nameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                int indexName = cursor.getColumnIndex(nameColumn);
                String emailColumn = ContactsContract.CommonDataKinds.Email.ADDRESS;
                int indexEmail = cursor.getColumnIndex(emailColumn);

                // There is one row per email address, so a contact with several addresses appears
                // once per address.
                while (cursor.moveToNext()) {
                    String name = cursor.getString(indexName);
                    String email = cursor.getString(indexEmail);

                    // Filter for not empty
                    if (email != null && !email.isEmpty()) {
                        ExtractedContact contact = new ExtractedContact(name, email);
                        data.add(contact);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }

        ExtractedContact[] array = new ExtractedContact[data.size()];
        array = data.toArray(array);
        // Uses the natural ordering of ExtractedContact, which must implement Comparable.
        Arrays.sort(array);
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(array);
    }

}
