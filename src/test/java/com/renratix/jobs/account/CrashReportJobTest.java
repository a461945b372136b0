package com.renratix.jobs.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renratix.helpers.ErrorHelper;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;

/**
 * Crash reports. The application is made after the setting points at this test's stand-in
 * (lazy application), and ACRA, which starts once per JVM, is let start again for it.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportJobTest extends AccountTestCase {

    @Before
    @Override
    public void startBackend() throws Exception {
        Field started = ACRA.class.getDeclaredField("mApplication");
        started.setAccessible(true);
        started.set(null, null);
        super.startBackend();
    }

    @Test
    public void aReportMadeThroughErrorHelperReachesTheStandIn() throws Exception {
        assertTrue(ACRA.isInitialised());
        ErrorHelper.warning("Crash report test: something broke");

        // ACRA hands the sending to its SenderService; it runs here as the system would run it.
        Intent send;
        do {
            send = shadowOf(app).getNextStartedService();
        } while (send != null && !SenderService.class.getName().equals(send.getComponent().getClassName()));
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);

        waitUntil(() -> {
            synchronized (server.state()) {
                return !server.state().crashReports.isEmpty();
            }
        });
        JSONObject fields;
        synchronized (server.state()) {
            fields = server.state().crashReports.get(0).getJSONObject("fields");
        }
        assertTrue(fields.toString(), fields.getString("STACK_TRACE").contains("Crash report test: something broke"));
        assertTrue(fields.toString(), fields.getString("CUSTOM_DATA").contains("code=Warning"));
    }
}
