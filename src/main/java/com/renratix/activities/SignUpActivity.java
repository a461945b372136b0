/*
 * Handles the first sign-up step, which takes an email and a password. The input is checked
 * locally, then posted to "user/signUp:create", and the second step opens once login succeeds. The
 * sign-up button stays disabled while the request runs. Back and up both leave the screen without
 * animation.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.LoginResponseHandler;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;

public class SignUpActivity extends CommonActivity {

    private EditText emailField;
    private EditText passwordField;
    private Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if we are redirected, due to deprecation.
        if (redirectDeprecatedAppVersion()) {
            return;
        }

        setContentView(R.layout.activity_sign_up);

        emailField = (EditText) findViewById(R.id.sign_up_field_email);
        passwordField = (EditText) findViewById(R.id.sign_up_field_password);
        signUpButton = (Button) findViewById(R.id.sign_up_button_sign_up);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignUp();
            }
        });

        // Set the correct image for the logo.
        ImageView logo = (ImageView) findViewById(R.id.sign_up_logo);
        // Tablets get the large variant of the white logo; every other device gets the standard
        // one.
        if (Device.isTablet(SignUpActivity.this)) {
            logo.setImageResource(R.drawable.logo_white_large);
        }
        else {
            logo.setImageResource(R.drawable.logo_white);
        }
        
        // Prepare tool bar.
        prepareToolBar(R.id.sign_up_toolbar, true, getString(R.string.sign_up_title), null, R.color.blue_dark);
    }
    
    @Override
    public void onBackPressed() {
        // Back leaves without a transition animation, and the up arrow delegates here so both
        // behave the same.
        Navigation.goBack(Navigation.AnimatedTransition.NONE, this);
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returning true tells the framework that the up navigation was handled.
        return true;
    }

    /**
     * Actual sign up.
     */
    public void doSignUp() {
        
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        
        // Check entries.
        if (!checkEmailPassword(email, password)) {
            return;
        }

        // Disable the sign up button while waiting.
        signUpButton.setEnabled(false);
        
        // Now that everything is fine, create the call.
        AsyncRestClient client = AsyncRestClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        // The screen has a single password field, so the confirmation parameter receives the same
        // text.
        params.put("passwordBis", password);
        params.put("remember", Boolean.valueOf(true));
        client.post(SignUpActivity.this, "user/signUp:create", params, false, new LoginResponseHandler(1) {

            @Override
            protected void postLoginSuccess() {
                // Only a successful login response moves the user on to the second step.
                SignUpActivity.this.goToSecondStep();
            }
            
            @Override
            public void onFinish() {
                signUpButton.setEnabled(true);
            }
        });
    }

    /**
     * Check email and password (client-side-check).
     */
    private boolean checkEmailPassword(String emailString, String passwordString) {

        // Null, empty or badly formatted emails all give the same format error.
        if (emailString == null || emailString.isEmpty() || !Misc.isValidEmail(emailString)) {
            Misc.longPopup(SignUpActivity.this, R.string.sign_up_error_email_format);
            return false;
        }
        
        // Get password minimum size in configuration variables.
        final int minPasswordSize = Data.getSharedPreferences(SignUpActivity.this).getInt("confPasswordSizeMin", 1);
        
        if (passwordString == null || passwordString.isEmpty() || passwordString.length() < minPasswordSize) {
            // The plural form is chosen by the minimum size, and Lang.t receives that size under
            // the key "number".
            Misc.longPopup(SignUpActivity.this, Lang.t(getResources().getQuantityString(R.plurals.sign_up_error_min_size, minPasswordSize), "number", minPasswordSize));
            return false;
        }
        
        return true;
    }
}
