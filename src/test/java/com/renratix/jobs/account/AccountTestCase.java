package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renratix.AppTestCase;
import com.renratix.helpers.Data;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared helpers of the account job tests. */
abstract class AccountTestCase extends AppTestCase {

    /** The next screen the app started, which must be {@code type}, set up with the app's own intent. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    protected SharedPreferences prefs() {
        return Data.getSharedPreferences(app);
    }

    /** The stand-in's record of a user, by login or email. */
    protected JSONObject serverUser(String login) throws JSONException {
        synchronized (server.state()) {
            return server.state().userByLogin(login);
        }
    }

    /** Whether the stand-in holds a session for the user. */
    protected boolean hasSession(int userId) {
        synchronized (server.state()) {
            return server.state().sessions.containsValue(userId);
        }
    }
}
