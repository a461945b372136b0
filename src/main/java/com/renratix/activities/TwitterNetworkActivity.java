package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.LoginResponseHandler;
import com.renratix.helpers.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is an intermediate process for managing differents action:
 * - login via Twitter
 * - create an account
 * It's just loading pages. The post redirection is handled by the TwitterWebViewActivity
 */

public class TwitterNetworkActivity extends CommonActivity {

    // Extra arguments
    public static final String EXTRA_URL_TO_CALL = "url_to_call";
    /**
     * Any value other than ACTION_LOGIN is treated as sign-up, and a missing extra gives 0, which
     * is login.
     */
    public static final String EXTRA_ACTION = "action";
    public static final int ACTION_LOGIN = 0;
    public static final int ACTION_SIGN_UP = 1;
    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_waiting);
        // Custom the waitingView
        findViewById(R.id.network_login_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.twitter));
        ((TextView) findViewById(R.id.network_ico)).setText(getString(R.string.common_ico_twitter));
        // Get extra
        this.action = getIntent().getIntExtra(TwitterNetworkActivity.EXTRA_ACTION, 0);
        // Without a URL this is the first step; with the URL from the Twitter redirection it is
        // the second step.
        String urlToCall = getIntent().getStringExtra(EXTRA_URL_TO_CALL);
        // Log the user with Twitter bridge
        if (urlToCall == null) {this.initProcess();}
        else {this.finishProcess(urlToCall);}
    }

    /**
     * (Override)
     * Close the activity as soon as it is no longer visible
     * So we avoid to get the activity in the stack
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Launching TwitterWebViewActivity therefore ends this instance, so the second step has to
        // arrive through a new launch carrying EXTRA_URL_TO_CALL.
        finish();
    }

    /**
     * Call the Rest service to initiate the connection.
     * The url returned by the method is a Twitter url. Open the TwitterWebViewActivity to
     * display this url (first call)
     */
    private void initProcess() {
        String restTarget = "";
        if (this.action == ACTION_LOGIN) {
            restTarget = "s/twitter/login";
        }
        else {
            restTarget = "s/twitter/signup";
        }
        // The response must contain "redirectionUrl"; if the key is missing, getString throws
        // JSONException.
        AsyncRestClient.getInstance().get(this, restTarget, new CommonResponseHandler(false) {
            @Override
            protected void handleSuccessCall(JSONObject response) throws JSONException {
                String rediriectUrl = response.getString("redirectionUrl");
                Intent intent = new Intent(TwitterNetworkActivity.this, TwitterWebViewActivity.class);
                intent.putExtra("url_to_load", rediriectUrl);
                // The action is passed on so the later step can still choose between login and
                // sign-up.
                intent.putExtra("action", action);
                Navigation.goTo(intent, Navigation.AnimatedTransition.NONE, TwitterNetworkActivity.this);
            }

            // Every error path runs the default handling first and then leaves this screen.
            @Override
            protected void handleTechnicalError(int statusCode) {
                super.handleTechnicalError(statusCode);
                Navigation.goBack(TwitterNetworkActivity.this);
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                super.handleWenutsServerConnectionError(statusCode);
                Navigation.goBack(TwitterNetworkActivity.this);
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errors) {
                super.handleFunctionalError(errors);
                Navigation.goBack(TwitterNetworkActivity.this);
            }
        });
    }

    /**
     * Call the Rest service Url to change a oAuthToken for a jsonWebToken.
     * If it's a successful account creation the user is redirected to the second step
     * On any error the user goes back
     * @param urlToCall the url to call, returned by the Twitter redirection
     */
    private void finishProcess(String urlToCall) {
        // Appending with "&" assumes the URL already carries a query string.
        urlToCall += "&remember=" + "1";
        if (this.action == ACTION_LOGIN) {
            // Login
            AsyncRestClient.getInstance().get(this, urlToCall, new LoginResponseHandler(3) {
                @Override
                protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] errors) {
                    super.handleFunctionalError(errors);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }
            });
        }
        else {
            // Sign up
            AsyncRestClient.getInstance().get(this, urlToCall, new LoginResponseHandler(3) {
                @Override
                protected void postLoginSuccess() {
                    TwitterNetworkActivity.this.goToSecondStep();
                }

                @Override
                protected void handleTechnicalError(int statusCode) {
                    super.handleTechnicalError(statusCode);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }

                @Override
                protected void handleWenutsServerConnectionError(int statusCode) {
                    super.handleWenutsServerConnectionError(statusCode);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }

                @Override
                protected void handleFunctionalError(ServerErrorMessage[] errors) {
                    super.handleFunctionalError(errors);
                    Navigation.goBack(TwitterNetworkActivity.this);
                }
            });
        }
    }

}
