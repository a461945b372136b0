/*
 * Handles the second sign-up step: a login name, a terms checkbox and a newsletter checkbox,
 * posted to "identity/create:create". On success it refreshes the user data and configuration,
 * then opens the timeline. Login length bounds come from stored configuration and are applied
 * twice. An input filter caps typing at the maximum and reports it, and checkLogin rejects any
 * length outside the range before a request is sent. The back key is ignored on this screen.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Font;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.UserDataHelper;
import com.renratix.helpers.filter.MaxLengthFilter;
import com.renratix.interfaces.AfterRequestCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpSecondStepActivity extends CommonActivity {

    private TextView loginField;
    private TextView knowMoreLink;
    private CheckBox cguBox;
    private CheckBox newsletterBox;
    private Button signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_second_step);

        loginField = (TextView) findViewById(R.id.sign_up_second_step_field_login);
        knowMoreLink = (TextView) findViewById(R.id.sign_up_second_step_know_more);
        cguBox = (CheckBox) findViewById(R.id.sign_up_second_step_field_cgu);
        newsletterBox = (CheckBox) findViewById(R.id.sign_up_second_step_field_newsletter);
        signUpButton = (Button) findViewById(R.id.sign_up_second_step_button_sign_up);

        // Set the correct image for the logo.
        ImageView logo = (ImageView) findViewById(R.id.sign_up_second_step_logo);
        if (Device.isTablet(SignUpSecondStepActivity.this)) {
            logo.setImageResource(R.drawable.logo_white_large);
        }
        else {
            logo.setImageResource(R.drawable.logo_white);
        }
        
        knowMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "know more" link opens the terms screen without a transition animation.
                Navigation.goTo(CGUActivity.class, Navigation.AnimatedTransition.NONE, SignUpSecondStepActivity.this);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignUp();
            }
        });

        // Prepare maximum character size for login.
        final int minLogin = Data.getSharedPreferences(SignUpSecondStepActivity.this).getInt("confLoginSizeMin", 1);
        final int maxLogin = Data.getSharedPreferences(SignUpSecondStepActivity.this).getInt("confLoginSizeMax", 1000);
        // The overridden hook shows the same format message as checkLogin, naming both bounds.
        MaxLengthFilter maxLengthFilter = new MaxLengthFilter(maxLogin) {
            @Override
            public void onMaxLengthReached(int maxLength) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("min", String.valueOf(minLogin));
                parameters.put("max", String.valueOf(maxLogin));
                String message = Lang.t(SignUpSecondStepActivity.this.getString(R.string.sign_up_error_login_format), parameters);
                Misc.longPopup(SignUpSecondStepActivity.this, message);
            }
        };
        // This array replaces any filters already on the field, so the filter is the only one
        // applied to the login input.
        loginField.setFilters(new InputFilter[] { maxLengthFilter });

        applyStyles();
    }

    private void applyStyles() {

        Font.loadFont(cguBox, "fonts/Roboto-Light.ttf");
        Font.loadFont(newsletterBox, "fonts/Roboto-Light.ttf");
        Font.underline(knowMoreLink);
    }
    
    @Override
    public void onBackPressed() {
        // Disable back for this activity.
    }

    public void doSignUp() {
        
        final String login = loginField.getText().toString();

        // Check entries.
        if (!checkLogin(login)) {
            return;
        }
        
        // The button is re-enabled in onFinish once the request ends, whatever the outcome.
        signUpButton.setEnabled(false);
        
        AsyncRestClient client = AsyncRestClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("login", login);

        // Unchecked boxes add no parameter at all, rather than sending "0".
        if (newsletterBox.isChecked()) {
            params.put("mail-subscribe", "1");
        }

        if (cguBox.isChecked()) {
            params.put("tos", "1");
        }

        client.post(SignUpSecondStepActivity.this, "identity/create:create", params, true, new CommonResponseHandler(true) {
            
            @Override
            protected void handleSuccessCall(JSONObject response) {
                
                // Perform post-sign-up actions.
                UserDataHelper.updateBasicUserAndConf(SignUpSecondStepActivity.this, new AfterRequestCallback() {
                    @Override
                    public void execute() {
                        SignUpSecondStepActivity.this.goTimeline();
                    }
                }, true,  true, true);
            }
            
            @Override
            public void onFinish() {
                signUpButton.setEnabled(true);
            }
        });
    }
    
    private boolean checkLogin(String login) {
        
        // Get minimum and maximum login size values in configuration variables.
        final int minLoginSize = Data.getSharedPreferences(SignUpSecondStepActivity.this).getInt("confLoginSizeMin", 1);
        final int maxLoginSize = Data.getSharedPreferences(SignUpSecondStepActivity.this).getInt("confLoginSizeMax", 1000);
        
        if (login == null || login.isEmpty() || login.length() < minLoginSize || login.length() > maxLoginSize) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("min", String.valueOf(minLoginSize));
            parameters.put("max", String.valueOf(maxLoginSize));
            Misc.longPopup(SignUpSecondStepActivity.this, Lang.t(getString(R.string.sign_up_error_login_format), parameters));
            return false;
        }
        return true;
    }
}
