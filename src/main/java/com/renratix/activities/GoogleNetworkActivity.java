package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.LoginResponseHandler;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

/**
 * <p>
 * This activity is launched when the user wants to login with google or signup with google.
 * </p>
 * In case of login, we call our API by passing the authorization code and we receive back the
 * sessionId.
 * </p>
 * In case of signup, we also receive the sessionId.
 * </p>
 * Google needs a permission step.
 *
 */
public class GoogleNetworkActivity extends CommonActivity implements GoogleApiClient.OnConnectionFailedListener {

//    **********************************************************************************************
//    CONSTANTS
//    **********************************************************************************************

    private static final int RC_SIGN_IN = 9001;

    /**
     * Intent extra selecting login or signup. When it is absent, it reads as 0, which is
     * ACTION_LOGIN.
     */
    public final static String EXTRA_ACTION = "action";
    public final static int ACTION_LOGIN = 0;
    public final static int ACTION_SIGN_UP = 1;

//    **********************************************************************************************
//    ACITIVTY FIELD
//    **********************************************************************************************

    private GoogleApiClient mGoogleApiClient;
    private int action;

//    **********************************************************************************************
//    ACTIVITY LIFECYCLE
//    **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_waiting);

        // Replace some colors and string
        findViewById(R.id.network_login_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.google));
        ((TextView) findViewById(R.id.network_ico)).setText(getString(R.string.common_ico_google));

        // Any value other than ACTION_LOGIN is later treated as a signup.
        action = getIntent().getIntExtra(EXTRA_ACTION, 0);

        // Creating GoogleApiClient with specific options
        // We ask for the user email and for a server auth code.
        String keyServerClientId = getString(R.string.common_google_server_client_id);
        // The server auth code is requested for the server client id, so the backend, not the app,
        // exchanges it with Google.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(keyServerClientId)
                .build();

        // enableAutoManage ties connect and disconnect to this activity's lifecycle. It also sends
        // unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // We start the process.
        launchSignInIntent();
    }

//    **********************************************************************************************
//    LAUNCHING ACTIVITIES MANAGEMENT
//    **********************************************************************************************

    private void launchSignInIntent() {
        // The result comes back through the onActivityResult method.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // RC_SIGN_IN lets onActivityResult tell this result apart from any other request.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // We don't check the resultCode because we are going to look directly to the authentication result.
        if (requestCode == RC_SIGN_IN) {
            // The result is parsed even when the user cancelled. A cancel yields an unsuccessful
            // result, and a null result is handled below.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // This case should never append.
            Log.d("RenraTix", "Login failed requestCode:" + requestCode + " resultCode:" + resultCode);
            Misc.longPopup(this, getString(R.string.common_error_message_internal_login));
            leave();
        }
    }

//    **********************************************************************************************
//    GOOGLE HANDLING
//    **********************************************************************************************

    /**
     * <p>
     * Handle google signin result passed by the sign in intent.
     * </p>
     * In case of success, we get the server authorization code and pass it to our API.
     *
     * @param result Result from signin intent.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null) {
            ErrorHelper.notice("GoogleSignInResult is null");
            Misc.longPopup(this, getString(R.string.common_error_message_internal_login));
            leave();
        } else {
            // An unsuccessful result includes a user cancel and ends with the Google failure
            // message.
            if (result.isSuccess()) {
                // Get the authorization code.
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct == null) {
                    ErrorHelper.notice("Can't get GoogleSignInAccount");
                    Misc.longPopup(this, getString(R.string.common_error_message_internal_login));
                    leave();
                } else {
                    callWenutsApi(acct.getServerAuthCode());
                }
            } else {
                Misc.longPopup(this, getString(R.string.error_message_google_fail));
                leave();
            }
        }
    }

    /**
     * Once we have got the google authorization code, we can make a call to our API with it.
     * We then do a login or a signup.
     *
     * @param serverAuthCode Authorization code from google.
     */
    private void callWenutsApi(String serverAuthCode) {
        AsyncRestClient client = AsyncRestClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("code", serverAuthCode);
        // remember is always sent as true for both login and signup.
        params.put("remember", Boolean.valueOf(true));

        if (action == ACTION_LOGIN) {
            // The login success path is left entirely to LoginResponseHandler. Only the error
            // paths also close this screen.
            client.get(this, "user/google:login", params, false, new LoginResponseHandler(2) {
                @Override protected void handleFunctionalError(CommonResponseHandler.ServerErrorMessage[] serverErrorMessages) {
                    // super runs first so the default error handling happens before the screen is
                    // left. The same order applies to every error override below.
                    super.handleFunctionalError(serverErrorMessages);
                    GoogleNetworkActivity.this.leave();
                }
                @Override protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    GoogleNetworkActivity.this.leave();
                }
                @Override protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    GoogleNetworkActivity.this.leave();
                }
            });
        } else {
            client.get(this, "user/google:signup", params, false, new LoginResponseHandler(2) {
                // Signup success continues to the second signup step instead of the handler's
                // default post-login behaviour.
                @Override protected void postLoginSuccess() {
                    GoogleNetworkActivity.this.goToSecondStep();
                }
                @Override protected void handleFunctionalError(CommonResponseHandler.ServerErrorMessage[] serverErrorMessages) {
                    super.handleFunctionalError(serverErrorMessages);
                    GoogleNetworkActivity.this.leave();
                }
                @Override protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    GoogleNetworkActivity.this.leave();
                }
                @Override protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    GoogleNetworkActivity.this.leave();
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Reached when enableAutoManage cannot connect or resolve the Google client. The user is
        // sent back.
        Log.d("RenraTix", "Can't connect to the google api");
        Log.d("RenraTix", connectionResult.toString());
        Misc.longPopup(this, getString(R.string.common_error_message_internal_login));
        leave();
    }

    /**
     * Every failure path ends here. Signing out clears the chosen Google account so a later
     * attempt prompts again, then the screen closes.
     */
    private void leave() {
        // Disconnect from the google session.
        try {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        } catch (IllegalStateException e) {
            // The API may not be connected yet; nothing to sign out from.
        } catch (RuntimeException e) {
            // Other runtime errors from signOut are only reported, so the screen still closes.
            ErrorHelper.notice(e);
        }
        onBackPressed();
    }
}
