package com.renratix.jobs.account;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renratix.activities.ExplorationActivity;
import com.renratix.services.InstanceIdService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

/** Push token registration. */
public class PushTokenJobTest extends AccountTestCase {

    @Test
    public void pushTokenReachesTheStandInAfterSignInAndWhenItChanges() throws Exception {
        loginAs("alice", "alice-pass");
        start(ExplorationActivity.class);
        String first = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> aliceHasToken(first));

        FirebaseInstanceId.getInstance().deleteInstanceId();
        String second = FirebaseInstanceId.getInstance().getToken();
        Intent refresh = shadowOf(app).getNextStartedService(); // the token-refresh service, started as the system would
        assertNotNull(refresh);
        assertEquals(FirebaseInstanceId.ACTION_TOKEN_REFRESH, refresh.getAction());
        // Robolectric only records the service intent, so the service is created and given a start
        // command here.
        Robolectric.buildService(InstanceIdService.class, refresh).create().startCommand(0, 1);
        waitUntil(() -> aliceHasToken(second));
    }

    private boolean aliceHasToken(String token) {
        synchronized (server.state()) {
            JSONArray tokens = server.state().users.get(1).optJSONArray("pushTokens");
            // The scan returns true as soon as any entry equals the token, so an older token still
            // in the array does not fail the second wait.
            for (int i = 0; i < tokens.length(); i++) if (token.equals(tokens.optString(i))) return true;
            return false;
        }
    }
}
