package com.renratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.LoginActivity;
import com.renratix.activities.SplashScreenActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against a fresh stand-in backend on 127.0.0.1, the app's setting pointing at it.
 * The app's singletons outlive a test in Robolectric's class loader, so each test gets new ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(AsyncRestClient.BACKEND_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        setStatic(CacheDatabaseHelper.class, "INSTANCE", null);
        setStatic(DraftDatabaseHelper.class, "INSTANCE", null);
        Constructor<AsyncRestClient> client = AsyncRestClient.class.getDeclaredConstructor();
        client.setAccessible(true);
        setStatic(AsyncRestClient.class, "INSTANCE", client.newInstance());
    }

    @After
    public void stopBackend() {
        System.clearProperty(AsyncRestClient.BACKEND_PROPERTY);
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main looper run until the condition holds, the answers of the stand-in coming in meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** The next screen the app started, waiting for it. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the intent opens, which must be {@code type}, set up with the app's own intent. */
    protected <T extends Activity> T follow(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The next screen the app started, which must be {@code type}, set up with the app's own intent. */
    protected <T extends Activity> T follow(Class<T> type) {
        return follow(type, nextStarted());
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Opens the app as the launcher does and lets the splash screen run its 1.5 s. */
    protected SplashScreenActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        SplashScreenActivity splash = start(SplashScreenActivity.class, launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return splash;
    }

    /** Signs in through the app's own login screen, as a user would. */
    protected void loginAs(String login, String password) {
        LoginActivity screen = start(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.login_field_email)).setText(login);
        ((EditText) screen.findViewById(R.id.login_field_password)).setText(password);
        screen.findViewById(R.id.login_button_login).performClick();
        Intent next = nextStarted();
        if (!next.getComponent().getClassName().equals(ExplorationActivity.class.getName())) {
            fail("login did not reach exploration: " + next + " " + ShadowToast.getTextOfLatestToast());
        }
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
