/*
 * Edits the signed-in user's email address. onCreate builds the view and fetches the current
 * email. Only a successful fetch sets pageVisible and shows the form, and any fetch error goes
 * back. changeEmail posts the typed text, disables the button until the request finishes, and
 * leaves on success. prepareActivity also runs on configuration change and carries the typed text,
 * the button state and the page visibility over into the newly inflated layout.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailEditionActivity extends CommonActivity {

    private EditText email;
    private Button buttonEmail;
    private LinearLayout mainPage;
    private ProgressBar progressBar;
    /**
     * Set only once the current email has loaded; prepareActivity reads it to reveal the content
     * after a rebuild.
     */
    private boolean pageVisible = false;

    // end attributes ---------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (redirectNotConnected())
            return;

        if (redirectDeprecatedAppVersion())
            return;

        // view creation
        prepareActivity();

        // data retrieval
        retrieveEmailFromServer();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        prepareActivity();

        afterConfigurationChanged();

    }

    // back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // back button
    @Override
    public void onBackPressed() {

        // System back and toolbar up both end here, as do the load error handlers and a successful
        // change.
        Navigation.goBack(Navigation.AnimatedTransition.RIGHT, this);

    }

    // functional methods --------------------

    private void prepareActivity() {

        // keep the typed email when the view is rebuilt
        String emailStr = email != null ? email.getText().toString() : null;
        // On the first call buttonEmail is null, so the button starts enabled; on later calls it
        // keeps a disabled state while a change request is running.
        boolean buttonEnabled = buttonEmail == null || buttonEmail.isEnabled();

        // content view
        setContentView(R.layout.activity_email_edition);

        // toolbar
        prepareToolBar(R.id.email_edition_toolbar, true, getString(R.string.email_edition_title), null, R.color.grey_dark);

        // tab
        setBottomBar(R.id.tab_profile);

        // component
        email = (EditText) findViewById(R.id.settings_email);
        buttonEmail = (Button) findViewById(R.id.email_edition_button_email);
        buttonEmail.setEnabled(buttonEnabled);
        mainPage = (LinearLayout) findViewById(R.id.email_edition_main_page);
        progressBar = (ProgressBar) findViewById(R.id.email_edition_progressbar);

        // action
        buttonEmail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeEmail();
                    }
                });

        // emailStr is null only on the first call, before the field exists; on rebuilds even an
        // empty typed text is restored.
        if (emailStr != null)
            email.setText(emailStr);

        // Without this, the rebuilt layout keeps the visibility it declares even though the email
        // was already fetched.
        if (pageVisible)
            showPageContent();

    }

    // server synchronization ----------------------

    private void retrieveEmailFromServer() {

        AsyncRestClient.getInstance().get(
                EmailEditionActivity.this,
                "user/update:email",
                new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject response) throws JSONException {

                        // actual email
                        response.getBoolean("verified");
                        // A missing or null email leaves the field as it is.
                        if (response.has("email") && !response.isNull("email")) {
                            String emailStr = response.getString("email");
                            email.setText(emailStr);
                        }

                        // inform page is displayable
                        pageVisible = true;
                        showPageContent();

                    }
                    // Each failure path runs its default handling and then leaves, because the
                    // form is never shown without a loaded email.
                    @Override
                    protected void handleTechnicalError(int httpStatus) {
                        super.handleTechnicalError(httpStatus);
                        onBackPressed();
                    }
                    @Override
                    protected void handleWenutsServerConnectionError(int status) {
                        super.handleWenutsServerConnectionError(status);
                        onBackPressed();
                    }
                    @Override
                    protected void handleFunctionalError(ServerErrorMessage[] serverErrorMessages) {
                        super.handleFunctionalError(serverErrorMessages);
                        onBackPressed();
                    }
                });

    }

    private void showPageContent() {

        progressBar.setVisibility(View.GONE);
        mainPage.setVisibility(View.VISIBLE);

    }

    private void changeEmail() {

        // Sent exactly as typed, without trimming.
        String emailStr = email.getText().toString();

        // button display
        buttonEmail.setEnabled(false);

        // service call
        AsyncRestClient.getInstance().post(
                EmailEditionActivity.this,
                "user/update:doEmail",
                new RequestParams("email", emailStr),
                false,
                new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject response)  {
                        displaySuccessMessage();
                        onBackPressed();
                    }
                    @Override
                    public void onFinish() {
                        // Runs whether the call succeeded or failed, so the button is usable again
                        // after an error.
                        buttonEmail.setEnabled(true);
                    }
                });

    }

    // user notification display ----------------------

    public void displaySuccessMessage() {
        Misc.shortPopup(this, getString(R.string.email_edition_message_success));
    }

}
