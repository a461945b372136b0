/*
 * Blocks an outdated app version and offers a store link to update it. onStart compares the
 * installed version code with the deprecatedAppVersion value saved in shared preferences. If no
 * value is stored (0), or the installed code is greater (for example 42 against 41), navigation is
 * reset to the splash screen. Otherwise the update screen remains.
 */
package com.renratix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renratix.R;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Navigation;

public class AppUpdateActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        Button updateButton = findViewById(R.id.app_update_button_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page through a market URI.
                i.setData(Uri.parse("market://details?id=com.renratix"));
                startActivity(i);
            }
        });
    }

    /**
     * The check runs in onStart rather than onCreate, so it repeats each time the screen becomes
     * visible, such as on return from the store.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences preferences = Data.getSharedPreferences(this);
        int deprecatedVersionCode = preferences.getInt("deprecatedAppVersion", 0);
        int appVersionCode = Device.getVersionCode(this);

        if (deprecatedVersionCode == 0 || appVersionCode > deprecatedVersionCode) {
            Navigation.resetTo(SplashScreenActivity.class, this);
        }
    }
}
