package com.renratix.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Each check returns true only if the permission is already granted. Otherwise it opens the system
 * prompt and returns false, and the answer arrives later in the activity's
 * onRequestPermissionsResult, told apart only by the request codes below.
 */
public class Permission {

    // Must be unique.
    public static final int REQUEST_EXTERNAL_STORAGE_CAMERA = 1;
    public static final int REQUEST_EXTERNAL_CONTACT = 2;
    public static final int REQUEST_EXTERNAL_LOCATION = 3;

    /**
     * Checks the dynamically-controlled permissions and requests missing permissions from end user. This method checks
     * whether the write permission is granted.
     *
     * Permissions requested:
     * - android.permission.WRITE_EXTERNAL_STORAGE
     * - android.permission.READ_EXTERNAL_STORAGE
     *
     * @param activity Where to return the response.
     */
    public static boolean checkAndAskStoragePermissions(final Activity activity) {
        // Only the write permission is checked, but read and write are requested together in one
        // prompt.
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionGranted = false;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_CAMERA
            );
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }

    public static boolean checkAndAskContactPermissions(final Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS);
        boolean permissionGranted = false;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    REQUEST_EXTERNAL_CONTACT
            );
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }

    public static boolean checkAndAskLocationPermissions(final Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permissionGranted = false;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_EXTERNAL_LOCATION
            );
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }


}
