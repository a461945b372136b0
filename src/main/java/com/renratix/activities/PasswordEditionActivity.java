/*
 * This screen changes the password of a signed-in account. The current, new and confirmation
 * fields are posted to the server, and on success the screen shows a message and goes back.
 * prepareActivity inflates the layout again on each configuration change. Before doing so it
 * copies the typed text out of the old fields, then writes it into the new ones.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.UserHelper;

import org.json.JSONObject;

public class PasswordEditionActivity extends CommonActivity {

    private EditText passwordOld;
    private EditText password;
    private EditText passwordBis;
    private Button buttonPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;
        // Only accounts with login mode 1 can change their password here
        if (UserHelper.getLoginMode(this) != 1) {
            Navigation.handleInternalHome(this);
        } else {
            prepareActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the layout here brings in resources for the new configuration.
        // prepareActivity carries the typed passwords over to the new views.
        prepareActivity();
        afterConfigurationChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Going back uses a right-side animated transition instead of the default finish.
        Navigation.goBack(Navigation.AnimatedTransition.RIGHT, this);
    }

    private void prepareActivity() {
        // On the first call the fields are still null, so nothing is saved or restored. On later
        // calls the text is read before setContentView replaces the views.
        String editableOld = passwordOld != null ? passwordOld.getText().toString() : null;
        String editableNew = password != null ? password.getText().toString() : null;
        String editableBis = passwordBis != null ? passwordBis.getText().toString() : null;

        setContentView(R.layout.activity_password_edition);
        prepareToolBar(R.id.password_edition_toolbar, true, getString(R.string.password_edition_title), null, R.color.grey_dark);
        setBottomBar(R.id.tab_profile);

        passwordOld = (EditText) findViewById(R.id.settings_passwordOld);
        password = (EditText) findViewById(R.id.settings_password);
        passwordBis = (EditText) findViewById(R.id.settings_passwordBis);

        buttonPassword = (Button) findViewById(R.id.password_edition_button_password);
        buttonPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        if (editableOld != null) passwordOld.setText(editableOld);
        if (editableNew != null) password.setText(editableNew);
        if (editableBis != null) passwordBis.setText(editableBis);
    }

    private void changePassword() {
        String passwordOldText = passwordOld.getText().toString();
        String passwordText = password.getText().toString();
        // The new password and its confirmation are not compared here; both are sent as typed.
        String passwordBisText = passwordBis.getText().toString();
        // The button stays disabled until onFinish, which blocks a second submit while a request
        // is running.
        buttonPassword.setEnabled(false);
        AsyncRestClient httpClient = AsyncRestClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("passwordOld", passwordOldText);
        params.put("password", passwordText);
        params.put("passwordBis", passwordBisText);
        httpClient.post(this, "user/update:doPassword", params, false, new CommonResponseHandler(true) {
            @Override
            protected void handleSuccessCall(JSONObject response) {
                displaySuccessMessage();
                // This goes back through the overridden onBackPressed, so the same right-side
                // transition is used.
                onBackPressed();
            }

            @Override
            public void onFinish() {
                buttonPassword.setEnabled(true);
            }
        });
    }

    public void displaySuccessMessage() {
        Misc.shortPopup(this, getString(R.string.password_edition_message_success));
    }

}
