/*
 * Checks two-step email sign-up. firstStep types email and password into SignUpActivity and
 * follows to the second step, where the login and the terms checkbox are set. The first test also
 * opens the terms page and ends on the timeline. The second test walks through each check, local
 * or server-side, and finds no activity started after them.
 */
package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CGUActivity;
import com.renratix.activities.SignUpActivity;
import com.renratix.activities.SignUpSecondStepActivity;
import com.renratix.activities.TeaserActivity;
import com.renratix.activities.TimelineActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Email sign-up in two steps, with the terms. */
public class SignUpJobTest extends AccountTestCase {

    @Test
    public void emailSignUpInTwoStepsLandsOnTheTimeline() throws Exception {
        launch();
        follow(TeaserActivity.class).findViewById(R.id.teaser_button_sign_up).performClick();
        SignUpSecondStepActivity second = firstStep(follow(SignUpActivity.class), "dora@example.com", "dora-pass");

        second.findViewById(R.id.sign_up_second_step_know_more).performClick();
        CGUActivity terms = follow(CGUActivity.class);
        // The terms HTML is loaded into the web view asynchronously, so the test polls
        // Robolectric's record of the last loadDataWithBaseURL call until it holds the page text.
        waitUntil(() -> {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) terms.findViewById(R.id.cgu_web)).getLastLoadDataWithBaseURL();
            return loaded != null && loaded.data.contains("Terms of use");
        });

        ((TextView) second.findViewById(R.id.sign_up_second_step_field_login)).setText("dora");
        ((CheckBox) second.findViewById(R.id.sign_up_second_step_field_cgu)).setChecked(true);
        second.findViewById(R.id.sign_up_second_step_button_sign_up).performClick();

        follow(TimelineActivity.class);
        // The server's record shows what the two steps sent. mailSubscribe is false because no
        // newsletter option was touched, and the stored userId must equal the server's id.
        JSONObject dora = serverUser("dora@example.com");
        assertEquals("dora", dora.getString("login"));
        assertEquals("dora-pass", dora.getString("password"));
        assertFalse(dora.getBoolean("mailSubscribe"));
        assertEquals(dora.getInt("id"), prefs().getInt("userId", 0));
        assertEquals(1, prefs().getInt("loginMode", 0));
    }

    @Test
    public void signUpChecksEmailPasswordLoginAndTermsAndShowsServerErrors() throws Exception {
        launch(); // loads the server's conf: passwords of 6+ characters, logins of 3 to 30
        nextStarted();
        // The conf brings logins of 3 to 30 characters and passwords of 6 or more, which the local
        // checks below use.
        waitUntil(() -> prefs().getInt("confLoginSizeMin", 0) == 3);
        SignUpActivity first = start(SignUpActivity.class);

        // "dora@" fails the local email format check. The 4-character password "dora" is below 6,
        // and its message carries the conf's minimum; neither reaches the server, so no user
        // exists.
        type(first, "dora@", "dora-pass");
        assertEquals(app.getString(R.string.sign_up_error_email_format), latestToast());
        type(first, "dora@example.com", "dora");
        assertEquals("The password needs at least 6 characters", latestToast());
        assertNull(serverUser("dora@example.com"));
        type(first, "alice@example.com", "alice-pass");
        // An email already held by alice is refused by the server.
        waitUntil(() -> "This email is already used".equals(latestToast()));

        SignUpSecondStepActivity second = firstStep(first, "dora@example.com", "dora-pass");
        TextView login = second.findViewById(R.id.sign_up_second_step_field_login);
        // The 2-character login "do" is below the minimum of 3 and is refused locally with the
        // conf's range.
        login.setText("do");
        second.findViewById(R.id.sign_up_second_step_button_sign_up).performClick();
        assertEquals("Your login must have between 3 and 30 characters.", latestToast());
        login.setText("dora");
        second.findViewById(R.id.sign_up_second_step_button_sign_up).performClick();
        // The terms refusal is awaited rather than read at once, and afterwards the server record
        // from the first step still has no login.
        waitUntil(() -> "You must accept the terms of use".equals(latestToast()));
        assertFalse(serverUser("dora@example.com").has("login"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private SignUpSecondStepActivity firstStep(SignUpActivity first, String email, String password) {
        type(first, email, password);
        return follow(SignUpSecondStepActivity.class);
    }

    /**
     * Sets both fields and clicks the sign-up button; callers assert on the toast or follow the
     * next screen.
     */
    private static void type(SignUpActivity first, String email, String password) {
        ((EditText) first.findViewById(R.id.sign_up_field_email)).setText(email);
        ((EditText) first.findViewById(R.id.sign_up_field_password)).setText(password);
        first.findViewById(R.id.sign_up_button_sign_up).performClick();
    }
}
