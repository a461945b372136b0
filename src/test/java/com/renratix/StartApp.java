package com.renratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratix.activities.SplashScreenActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the stand-in backend, opens the app from its launcher intent as a phone does
 * (Robolectric being the host), lets it reach its first screen, prints that screen and its visible texts, and saves
 * a picture of it to target/screen.png. Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The property is set before any activity is built and cleared in finally, so no later
        // test in the same JVM sees this server's address.
        System.setProperty(AsyncRestClient.BACKEND_PROPERTY, server.baseUrl());
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
            // idleFor moves the paused main looper's clock forward 1.6 s and runs every task
            // posted to fire within that span, which covers the splash's 1.5 s delay with 100 ms
            // to spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Robolectric only records started intents, so the next screen is created here from
            // its component's class name; when nothing was started, screen stays the splash and
            // the splash is what gets printed and drawn.
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            for (int i = 0; i < 100; i++) { // lets the answers of the backend come in
                // idle runs the main-thread tasks queued so far, and the sleep gives background
                // threads time to post more, for roughly one second in all (100 × 10 ms).
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen shown: " + screen.getClass().getSimpleName());
            printTexts(root);
            // The qualifiers give a 360×640 dp screen at xhdpi (2 px per dp), so a full-screen
            // decor view yields a 720×1280 bitmap; NATIVE graphics mode makes draw fill it with
            // real pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory; if no target folder exists there,
            // FileOutputStream throws and the test fails.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture saved to target/screen.png");
        } finally {
            System.clearProperty(AsyncRestClient.BACKEND_PROPERTY);
            server.stop();
        }
    }

    /**
     * A view that is INVISIBLE or GONE is skipped together with all its children, so only text a
     * user could see is printed, and empty TextViews are left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
