package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.renratix.R;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.LoginActivity;
import com.renratix.activities.PasswordRecoveryActivity;
import com.renratix.activities.TeaserActivity;

import org.junit.Test;

/** Email sign-in and password recovery. */
public class LoginJobTest extends AccountTestCase {

    @Test
    public void emailSignInFromTheTeaserReachesExploration() {
        launch();
        follow(TeaserActivity.class).findViewById(R.id.teaser_button_login).performClick();
        LoginActivity login = follow(LoginActivity.class);
        type(login, "alice@example.com", "alice-pass");

        follow(ExplorationActivity.class);
        // follow returns before the user id is stored, so the check polls until it reads 1. Email
        // login stores loginMode 1; the social tests expect 2, 3 and 4.
        waitUntil(() -> prefs().getInt("userId", 0) == 1);
        assertEquals(1, prefs().getInt("loginMode", 0));
        assertTrue(hasSession(1));
    }

    @Test
    public void emailSignInRejectsEmptyOrShortCredentialsAndShowsServerAndNetworkErrors() {
        launch(); // loads the server's conf: passwords of at least 6 characters
        // This consumes the splash's next activity. The wait ensures the client checks passwords
        // against the server's minimum of 6 before anything is typed.
        nextStarted();
        waitUntil(() -> prefs().getInt("confPasswordSizeMin", 0) == 6);
        LoginActivity login = start(LoginActivity.class);
        String credentials = app.getString(R.string.login_error_credentials);

        // Both an empty email and the 5-character password "alice" (below 6) fail locally with the
        // same toast, and no session is opened.
        type(login, "", "alice-pass");
        assertEquals(credentials, latestToast());
        type(login, "alice", "alice");
        assertEquals(credentials, latestToast());
        assertFalse(hasSession(1));

        type(login, "alice", "wrong-pass");
        // A wrong password reaches the server, and the server's own message is shown as the toast.
        waitUntil(() -> "Wrong password".equals(latestToast()));

        // With the server stopped, the valid credentials fail as a network error: no activity is
        // started and loginMode stays 0.
        server.stop();
        type(login, "alice", "alice-pass");
        waitUntil(() -> app.getString(R.string.common_error_message_network).equals(latestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, prefs().getInt("loginMode", 0));
    }

    @Test
    public void passwordRecoveryMailsTheAccountAndRejectsAnUnknownEmail() {
        start(LoginActivity.class).findViewById(R.id.login_link_forgot_credentials).performClick();
        PasswordRecoveryActivity recovery = follow(PasswordRecoveryActivity.class);
        View done = recovery.findViewById(R.id.password_recovery_success_message);

        ((EditText) recovery.findViewById(R.id.password_recovery_email)).setText("nobody@example.com");
        recovery.findViewById(R.id.password_recovery_button_valid).performClick();
        // The server rejects the unknown email with a message toast, and the success message stays
        // GONE.
        waitUntil(() -> "No account uses this email".equals(latestToast()));
        assertEquals(View.GONE, done.getVisibility());

        ((EditText) recovery.findViewById(R.id.password_recovery_email)).setText("alice@example.com");
        recovery.findViewById(R.id.password_recovery_button_valid).performClick();
        waitUntil(() -> done.getVisibility() == View.VISIBLE);
        synchronized (server.state()) {
            // Exactly one mail exists because the rejected email produced none.
            assertEquals(1, server.state().mails.size());
            assertEquals("alice@example.com", server.state().mails.get(0).optString("to"));
        }
    }

    /**
     * Sets both fields and clicks login; each caller waits for any server answer itself.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_field_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_field_password)).setText(password);
        login.findViewById(R.id.login_button_login).performClick();
    }
}
