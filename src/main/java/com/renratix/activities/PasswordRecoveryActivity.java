/*
 * This screen asks for an email address and posts it to the recovery endpoint. A progress bar
 * shows while the request runs, and a success message appears when it succeeds. Only the
 * app-version check runs before setup, with no connection check. Each error override calls the
 * base handler first and then hides the progress bar.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Navigation;

import org.json.JSONObject;

public class PasswordRecoveryActivity extends CommonActivity {

	private Button recoveryButton;
	private TextView emailField;
	
	private ProgressBar progressBar;
	private TextView resultMessageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (redirectDeprecatedAppVersion()) return;
		
		setContentView(R.layout.activity_password_recovery);

		emailField = this.<TextView>findViewById(R.id.password_recovery_email);
		resultMessageView = this.<TextView>findViewById(R.id.password_recovery_success_message);
		progressBar = this.<ProgressBar>findViewById(R.id.password_recovery_progress_bar);
		recoveryButton = this.<Button>findViewById(R.id.password_recovery_button_valid);
		recoveryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverPassword();
			}
		});
	}

	private void recoverPassword() {
		String email = emailField.getText().toString();
		// An empty email does nothing: no request is sent and no message is shown.
		if (! email.isEmpty()) {
			showWaiter();
			// This hides any success message left from an earlier attempt before the new request
			// starts.
			hideMessage();
			AsyncRestClient httpClient = AsyncRestClient.getInstance();
			RequestParams params = new RequestParams();
			params.put("email", email);
			httpClient.post(this, "user/forgotten:do", params, false, new CommonResponseHandler(false) {
				@Override
				protected void handleSuccessCall(JSONObject response) {
					// The progress bar is hidden before the success message is shown. The error
					// handlers below hide it as well, since no onFinish is overridden here.
					hideWaiter();
					showMessage();
				}

				@Override
				protected void handleWenutsServerConnectionError(int statusCode) {
					super.handleWenutsServerConnectionError(statusCode);
					hideWaiter();
				}

				@Override
				protected void handleFunctionalError(CommonResponseHandler.ServerErrorMessage[] errorMessages) {
					super.handleFunctionalError(errorMessages);
					hideWaiter();
				}

				@Override
				protected void handleTechnicalError(int statusCode) {
					super.handleTechnicalError(statusCode);
					hideWaiter();
				}
			});
		}
	}

	private void showWaiter() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideWaiter() {
		progressBar.setVisibility(View.GONE);
	}

	private void showMessage() {
		resultMessageView.setVisibility(View.VISIBLE);
	}

	private void hideMessage() {
		resultMessageView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Going back uses a right-side animated transition instead of the default finish.
		Navigation.goBack(Navigation.AnimatedTransition.RIGHT, this);
	}
}
