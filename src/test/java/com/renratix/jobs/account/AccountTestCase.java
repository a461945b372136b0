package com.renratix.jobs.account;

import android.content.SharedPreferences;

import com.renratix.AppTestCase;
import com.renratix.helpers.Data;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared helpers of the account job tests. */
abstract class AccountTestCase extends AppTestCase {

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
