/*
 * Checks social sign-in and sign-up. Each sign-in test clicks a network's button on the login
 * screen, follows that network's activity and ends in assertSignedInAsAlice with the network's
 * loginMode: 4 for Facebook, 2 for Google, 3 for Twitter. Each sign-up test starts from the
 * teaser, ends on the second sign-up step and finds the new server record by the network's token
 * or code. The last test drives the three failure paths straight into the network activities.
 */
package com.renratix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.renratix.R;
import com.renratix.activities.ExplorationActivity;
import com.renratix.activities.FacebookNetworkActivity;
import com.renratix.activities.GoogleNetworkActivity;
import com.renratix.activities.LoginActivity;
import com.renratix.activities.SignUpSecondStepActivity;
import com.renratix.activities.TeaserActivity;
import com.renratix.activities.TwitterNetworkActivity;
import com.renratix.activities.TwitterWebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Facebook, Google and Twitter sign-in / sign-up through the SDK stand-ins. The user's
 * account at the network is chosen as a user would: Facebook's signed-in account on the device
 * (AccessToken.setCurrentAccessToken), the account picked in Google's sign-in screen (the code its
 * result carries), the account Twitter's page signs in (the stand-in's first Twitter-linked user).
 */
public class SocialLoginJobTest extends AccountTestCase {

    @After
    public void signOutOfFacebook() {
        // The current Facebook access token is static, so without logging out a token set by one
        // test would carry into the next.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void facebookSignInReachesExploration() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-alice"));
        start(LoginActivity.class).findViewById(R.id.login_facebook_button).performClick();
        follow(FacebookNetworkActivity.class);
        assertSignedInAsAlice(4);
    }

    @Test
    public void facebookSignUpGoesToTheSecondStep() throws Exception {
        start(TeaserActivity.class).findViewById(R.id.teaser_sign_up_facebook).performClick();
        follow(FacebookNetworkActivity.class);
        follow(SignUpSecondStepActivity.class);
        // No token is set in this test, so this reads whatever token the Facebook flow left as
        // current.
        String token = AccessToken.getCurrentAccessToken().getToken();
        assertNotNull(serverUserBySocial("facebook", token));
        assertEquals(4, prefs().getInt("loginMode", 0));
    }

    @Test
    public void googleSignInReachesExploration() {
        start(LoginActivity.class).findViewById(R.id.login_google_button).performClick();
        pickGoogleAccount(follow(GoogleNetworkActivity.class), "google-code-alice");
        assertSignedInAsAlice(2);
    }

    @Test
    public void googleSignUpGoesToTheSecondStep() throws Exception {
        start(TeaserActivity.class).findViewById(R.id.teaser_sign_up_google).performClick();
        // With null, the picker's own code is kept, and that code is returned to find the new
        // account.
        String code = pickGoogleAccount(follow(GoogleNetworkActivity.class), null); // a new Google account
        follow(SignUpSecondStepActivity.class);
        assertNotNull(serverUserBySocial("google", code));
        assertEquals(2, prefs().getInt("loginMode", 0));
    }

    @Test
    public void twitterSignInThroughTheWebPageKeepsTheSession() throws Exception {
        start(LoginActivity.class).findViewById(R.id.login_twitter_button).performClick();
        follow(TwitterNetworkActivity.class);
        TwitterWebViewActivity page = follow(TwitterWebViewActivity.class);
        WebView web = page.findViewById(R.id.webview);
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(server.baseUrl() + "s/twitter/authorize"));

        // The page redirects to the callback on tripapp.example; the web view's client catches it.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are not followed so the Location header can be read; it is passed to the web
        // view client as the page would be, and true means the client takes the URL itself.
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));

        // The intercepted callback starts TwitterNetworkActivity with the callback URL as its
        // extra; starting that intent completes the sign-in.
        Intent next = nextStarted();
        assertEquals(callback, next.getStringExtra(TwitterNetworkActivity.EXTRA_URL_TO_CALL));
        start(TwitterNetworkActivity.class, next);
        assertSignedInAsAlice(3);
    }

    @Test
    public void socialFailuresLeaveTheWaitingScreen() {
        // Facebook account linked to nobody
        FacebookNetworkActivity facebook = start(FacebookNetworkActivity.class, new Intent(app, FacebookNetworkActivity.class).putExtra("action", 0));
        // With no Facebook account linked, the server's message appears as a toast and the
        // activity finishes itself.
        waitUntil(() -> latestToast() != null && latestToast().startsWith("No account is linked"));
        assertTrue(facebook.isFinishing());

        // Google sign-in cancelled
        GoogleNetworkActivity google = start(GoogleNetworkActivity.class, new Intent(app, GoogleNetworkActivity.class).putExtra("action", 0));
        // A cancelled result with no data gives the Google failure toast and closes the screen.
        shadowOf(google).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.error_message_google_fail), latestToast());
        assertTrue(google.isFinishing());

        // Twitter unreachable
        server.stop();
        // The server is stopped first, so the Twitter request fails as a network error and
        // loginMode stays 0.
        TwitterNetworkActivity twitter = start(TwitterNetworkActivity.class, new Intent(app, TwitterNetworkActivity.class).putExtra("action", 0));
        waitUntil(twitter::isFinishing);
        assertEquals(app.getString(R.string.common_error_message_network), latestToast());
        assertEquals(0, prefs().getInt("loginMode", 0));
    }

    /** Hands back Google's sign-in screen with the account picked (its code; null: the one the screen offers). */
    private String pickGoogleAccount(GoogleNetworkActivity google, String code) {
        Intent picker = nextStarted();
        // The started intent must be Google's sign-in action before a result is faked for it.
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, picker.getAction());
        if (code != null) picker.putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, code);
        // The picker intent doubles as the result data, so the activity reads the code extra set
        // above from it; the returned code is whichever one is in effect.
        shadowOf(google).receiveResult(picker, Activity.RESULT_OK, picker);
        return picker.getStringExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE);
    }

    private void assertSignedInAsAlice(int loginMode) {
        assertEquals(ExplorationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(loginMode, prefs().getInt("loginMode", 0));
        assertEquals(1, prefs().getInt("userId", 0)); // identity/mobile answered with alice: the session is kept
        assertTrue(hasSession(1));
    }

    private JSONObject serverUserBySocial(String network, String token) throws Exception {
        // The server state is read under its lock, as everywhere else in these tests.
        synchronized (server.state()) {
            return server.state().userBySocial(network, token);
        }
    }
}
