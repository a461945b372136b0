/*
 * Application entry point that keeps a static application context for code that has none,
 * initialises the image library, logs device and version details, and sets up crash reporting.
 * Android calls attachBaseContext before onCreate, so crash reporting is active before
 * getAppContext returns a value.
 */
package com.renratix.components;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renratix.R;
import com.renratix.conf.Api;
import com.renratix.conf.Project;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;

/**
 * Annotation values must be compile-time constants, which is why the report URI is taken from Api.
 * TOAST mode shows the given string resource as a toast when a crash is reported.
 */
@ReportsCrashes(
        formUri = Api.ERROR_STACKTRACE_HANDLER,
        customReportContent = {
                ReportField.ANDROID_VERSION, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.AVAILABLE_MEM_SIZE,
                ReportField.BRAND, ReportField.IS_SILENT, ReportField.PHONE_MODEL, ReportField.PRODUCT, ReportField.REPORT_ID,
                ReportField.STACK_TRACE, ReportField.TOTAL_MEM_SIZE, ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE, ReportField.CUSTOM_DATA,
        },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.common_error_message_internal)
public class RenraTixApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so the helpers called below and any code that calls getAppContext see a
        // non-null context.
        RenraTixApplication.context = getApplicationContext();

        // initialize image library
        ImageHelper.initLib(getApplicationContext());

        // print some device and version information
        Log.i(Project.LOG_TAG, "Device is running on: api " + Build.VERSION.SDK_INT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.i(Project.LOG_TAG, "Device screen:");
        Log.i(Project.LOG_TAG, ("  \\_ density dpi: " + metrics.densityDpi));
        Log.i(Project.LOG_TAG, ("   \\_ size (px): " + metrics.widthPixels + " x " + metrics.heightPixels));
        Log.i(Project.LOG_TAG, "App version : ");
        Log.i(Project.LOG_TAG, "  \\_ versionName: " + Device.getVersionName(context));
        Log.i(Project.LOG_TAG, "   \\_ version: " + Device.getVersionCode(context));
    }

    /**
     * @return the application context
     */
    @Deprecated
    public static Context getAppContext() {
        // Returns null until onCreate has run.
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The annotation's configuration, with the form URI following the renratix.backend setting when set.
        String backend = System.getProperty(com.renratix.data.AsyncRestClient.BACKEND_PROPERTY);
        // replaceFirst replaces an optional slash at the very end with the error path. A base
        // value with or without a trailing slash therefore gets exactly one separator.
        ACRA.init(this, new ConfigurationBuilder(this).setFormUri(backend == null ? Api.ERROR_STACKTRACE_HANDLER : backend.replaceFirst("/?$", "/dev/errors:importAndroid")));
        // Runs after ACRA.init and is given the base context, not this application.
        ErrorHelper.resetReporter(base);
    }
}
