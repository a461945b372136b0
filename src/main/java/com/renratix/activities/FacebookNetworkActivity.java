/*
 * Runs the Facebook login flow and exchanges the resulting access token with the server, either to
 * log in or to create an account, as chosen by EXTRA_ACTION. onCreate shows a waiting screen,
 * registers a callback with the SDK's LoginManager and starts the login. The SDK's result comes
 * back through onActivityResult, which passes it to callbackManager, which then calls onSuccess,
 * onCancel or onError. Cancel, Facebook errors, unhandled results and server errors go through
 * leave, which logs out of Facebook and goes back.
 */
package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.data.LoginResponseHandler;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

import java.util.Arrays;
import java.util.List;

/**
 * Dummy activity used only for Facebook connection
 */
public class FacebookNetworkActivity extends CommonActivity {
	/**
	 * Intent extra key whose value is ACTION_LOGIN or ACTION_SIGN_UP.
	 */
	public static final String EXTRA_ACTION = "action";
	public static final int ACTION_LOGIN = 0;
	public static final int ACTION_SIGN_UP = 1;

	private int action;
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_network_waiting);
		findViewById(R.id.network_login_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.facebook));
		((TextView) findViewById(R.id.network_ico)).setText(getString(R.string.common_ico_facebook));

		// Defaults to login when the extra is absent; any value other than ACTION_LOGIN takes the
		// sign-up branch in onSuccess.
		action = getIntent().getIntExtra(EXTRA_ACTION, ACTION_LOGIN);

		FacebookSdk.sdkInitialize(getApplicationContext());
		// Must be created before the login starts, and onActivityResult must pass results to this
		// same instance.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The Facebook token is sent to the server with social set to "facebook"
						// and remember set to true.
						final String token = loginResult.getAccessToken().getToken();
						RequestParams params = new RequestParams();
						params.put("social", "facebook");
						params.put("access_token", token);
						params.put("remember", true);
						// Login calls "user/log:in"; sign-up calls "user/signUp:createSocial" and
						// overrides postLoginSuccess to continue with goToSecondStep.
						if (action == ACTION_LOGIN) {
							AsyncRestClient.getInstance().get(FacebookNetworkActivity.this, "user/log:in", params,
									false, new LoginResponseHandler(4) {
								@Override
								protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
									super.handleFunctionalError(errorMessages);
									leave();
								}

								@Override
								protected void handleWenutsServerConnectionError(int statusCode) {
									super.handleWenutsServerConnectionError(statusCode);
									leave();
								}

								@Override
								protected void handleTechnicalError(int statusCode) {
									super.handleTechnicalError(statusCode);
									leave();
								}
							});
						} else {
							AsyncRestClient.getInstance().get(FacebookNetworkActivity.this, "user/signUp:createSocial", params, false,
									new LoginResponseHandler(4) {
										@Override
										protected void postLoginSuccess() {
											FacebookNetworkActivity.this.goToSecondStep();
										}

										@Override
										protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
											super.handleFunctionalError(errorMessages);
											leave();
										}

										@Override
										protected void handleWenutsServerConnectionError(int statusCode) {
											super.handleWenutsServerConnectionError(statusCode);
											leave();
										}

										@Override
										protected void handleTechnicalError(int statusCode) {
											super.handleTechnicalError(statusCode);
											leave();
										}
									});
						}
					}

					@Override
					public void onCancel() {
						Misc.longPopup(FacebookNetworkActivity.this, getString(R.string.common_error_message_internal_login));
						leave();
					}

					@Override
					public void onError(FacebookException exception) {
						ErrorHelper.warning(exception);
						Misc.longPopup(FacebookNetworkActivity.this, getString(R.string.common_error_message_internal_login));
						leave();
					}
				});
		// An empty list: the login asks for no named read permissions.
		List<String> permissionNeeds = Arrays.asList();

		LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean isOk = false;
		try {
			// Returns whether the callback manager handled this request; a thrown error leaves
			// isOk false, so it ends the same way.
			isOk = callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			// a throwing callback manager is handled as an unhandled result
			ErrorHelper.notice("callbackManager.onActivityResult(" + requestCode + ", " + resultCode + ", ...)");
			ErrorHelper.notice(e);
		}

		// Also covers results the callback manager did not recognise: the activity leaves and
		// shows a generic error.
		if (!isOk) {
			leave();
			Misc.longPopup(this, getString(R.string.common_error_message_internal));
		}
	}

	private void leave() {
		// Clears the SDK's current login so a later attempt starts again from the Facebook screen.
		LoginManager.getInstance().logOut();
		onBackPressed();
	}
}
