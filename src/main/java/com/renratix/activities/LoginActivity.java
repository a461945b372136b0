/*
 * Login screen that posts email and password to "user/log:in" with the remember flag set. It also
 * offers social sign-in and a link to password recovery. doLogIn validates locally first, then
 * disables the login button for as long as the request runs. The handler's onFinish turns the
 * button back on. The Facebook, Google and Twitter buttons each open their own network activity
 * with the same action extra 0. Back and the toolbar up arrow both return to the previous screen
 * without animation.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.LoginResponseHandler;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Font;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;

public class LoginActivity  extends CommonActivity {

   private Button    loginButton;
   private EditText  emailField;
   private EditText  passwordField;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      if( redirectDeprecatedAppVersion() )
         return;

      setContentView( R.layout.activity_login );

      emailField     = ( EditText ) findViewById( R.id.login_field_email );
      passwordField  = ( EditText ) findViewById( R.id.login_field_password );

      loginButton    = ( Button ) findViewById( R.id.login_button_login );
      ImageView logo = ( ImageView ) findViewById( R.id.login_logo );
      View logoSpacer = findViewById( R.id.login_logo_spacer );

      // The colored logo and its spacer are shown only on tablets; on phones both are removed from
      // the layout.
      if (Device.isTablet(this)) {
         logo.setVisibility( View.VISIBLE );
         logoSpacer.setVisibility( View.VISIBLE );
         logo.setImageResource(R.drawable.logo_color_large);
      } else {
         logo.setVisibility( View.GONE );
         logoSpacer.setVisibility( View.GONE );
      }

      View facebookLoginButton = findViewById( R.id.login_facebook_button );
      View googleLoginButton   = findViewById( R.id.login_google_button );
      View twitterLoginButton  = findViewById( R.id.login_twitter_button );

      TextView forgotCredentials = ( TextView ) findViewById( R.id.login_link_forgot_credentials );
      // The link text gets a movement method, and its click listener opens password recovery.
      forgotCredentials.setMovementMethod( LinkMovementMethod.getInstance() );

      Font.underline( forgotCredentials );

      forgotCredentials.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

               Navigation.goTo( PasswordRecoveryActivity.class, Navigation.AnimatedTransition.NONE, LoginActivity.this );
            }
         }
      );

      loginButton.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

               doLogIn();
            }
         }
      );

      facebookLoginButton.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

               loginFacebook();
            }
         }
      );


      googleLoginButton.setOnClickListener(
         new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

               loginGoogle();
            }
         }
      );

      twitterLoginButton.setOnClickListener(
            new View.OnClickListener() {
               @Override
               public void onClick( View v ) {

                  loginTwitter();
               }
            }
      );

      // The toolbar uses the login title and a dark grey color; the up arrow is handled by
      // onSupportNavigateUp.
      prepareToolBar( R.id.login_toolbar, true, getString( R.string.login_title ), null, R.color.grey_dark );
   }

   @Override
   public void onBackPressed() {
      // Retour simple vers l'activité précédente
      Navigation.goBack( Navigation.AnimatedTransition.NONE, this );
   }

   /**
    * The up arrow reuses the back behavior and reports the event as handled.
    */
   @Override
   public boolean onSupportNavigateUp() {
      onBackPressed();
      return true;
   }

   /**
    * Each of the three social logins sends "action" = 0 to its network activity.
    */
   public void loginGoogle() {

      Intent networkActivity = new Intent( this, GoogleNetworkActivity.class );
      networkActivity.putExtra( "action", 0 );

      Navigation.goTo( networkActivity, Navigation.AnimatedTransition.NONE, this );
   }


   public void loginTwitter() {

      Intent networkActivity = new Intent( this, TwitterNetworkActivity.class );
      networkActivity.putExtra( "action", 0 );

      Navigation.goTo( networkActivity, Navigation.AnimatedTransition.NONE, this );
   }

   public void loginFacebook() {

      Intent networkActivity = new Intent( this, FacebookNetworkActivity.class );
      networkActivity.putExtra( "action", 0 );

      Navigation.goTo( networkActivity, Navigation.AnimatedTransition.NONE, this );
   }

   /**
    * Reads both fields, stops at the first failed check, and disables the button so a second tap
    * can't send a duplicate request while one is pending.
    */
   public void doLogIn() {

      String emailString    = emailField.getText().toString();
      String passwordString = passwordField.getText().toString();

      if( !checkEmailPassword( emailString, passwordString ))
         return;

      loginButton.setEnabled( false );

      AsyncRestClient restClient = AsyncRestClient.getInstance();
      RequestParams params = new RequestParams();

      params.put( "login", emailString );
      params.put( "password", passwordString );
      params.put( "remember", true );

      restClient.post( this, "user/log:in", params, false, new LoginResponseHandler( 1 ) {

         @Override
         public void onFinish() {

            // Re-enables the button once the request ends, so a failed login can be retried.
            loginButton.setEnabled( true );
         }
      });
   }


   /**
    * The email is only checked for being non-empty, with no format test. The password must reach
    * the "confPasswordSizeMin" length stored in shared preferences, which defaults to 1. Example:
    * a minimum of 8 with "abc" shows the credentials popup and returns false. Both failures show
    * the same message.
    */
   private boolean checkEmailPassword( String emailString, String passwordString ) {

      if( emailString == null || emailString.isEmpty() ) {
         Misc.longPopup( this, R.string.login_error_credentials );
         return false;
      }

      SharedPreferences sharedPref = Data.getSharedPreferences( this );
      int confPasswordSizeMin = sharedPref.getInt( "confPasswordSizeMin", 1 );
      if( passwordString == null || passwordString.isEmpty() || passwordString.length() < confPasswordSizeMin ) {
         Misc.longPopup( this, R.string.login_error_credentials );
         return false;
      }

      return true;
   }
}
