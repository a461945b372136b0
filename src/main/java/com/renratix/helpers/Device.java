package com.renratix.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renratix.BuildConfig;

/**
 * Device and screen facts, plus keyboard, clipboard and vibration helpers.
 */
public class Device {

    /** Smallest screen width (dp) from which the device is treated as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /** Length of the long-press feedback vibration, in milliseconds. */
    private static final long QUICK_VIBRATION_MS = 40;

    /**
     * Devices whose recent date picker displays badly, as "MANUFACTURER MODEL" (compared ignoring
     * case). None is known for now, so every device gets the newest calendar theme.
     */
    private static final String[] BROKEN_CALENDAR_DEVICES = {};

    // region SCREEN
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Screen width in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels, in the current orientation.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Logical density: pixels per dp (2.0 on a xhdpi screen).
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    // endregion

    // region APP VERSION
    /**
     * Version code of the installed package. Falls back on the build's version code when the
     * package cannot be found.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * Version name of the installed package. Falls back on the build's version name when the
     * package cannot be found or has no name.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Use the build's value below.
        }
        return BuildConfig.VERSION_NAME;
    }
    // endregion

    // region KEYBOARD
    /**
     * Hides the soft keyboard, and keeps it hidden when the screen is just being created (no
     * window token yet).
     */
    public static void hideKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard using the window of the given view. The focus is left where it is:
     * callers that want the focus on the stealer request it themselves.
     */
    public static void hideKeyboard(Activity activity, View focusStealer) {
        if (focusStealer == null) {
            hideKeyboard(activity);
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(focusStealer.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard for the given field, which should already have the focus.
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Makes the dialog open with the soft keyboard shown. Does nothing without a dialog window.
     */
    public static void showKeyboard(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    // endregion

    // region CLIPBOARD & VIBRATION
    /**
     * Puts the text in the clipboard as plain text, under the given label.
     */
    public static void putInClipBoard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /**
     * Short vibration used as long-press feedback. Does nothing on devices without a vibrator.
     */
    @SuppressWarnings("deprecation")
    public static void vibrateQuickly(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(QUICK_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(QUICK_VIBRATION_MS);
        }
    }
    // endregion

    /**
     * True when this device is in the list of devices whose recent date picker displays badly.
     */
    public static boolean isBrokenCalendarDevice() {
        String device = Build.MANUFACTURER + " " + Build.MODEL;
        for (String brokenDevice : BROKEN_CALENDAR_DEVICES) {
            if (brokenDevice.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }
}
