/*
 * This is the first trip-creation step: it takes a title and forwards it to NewTripDateActivity.
 * The maximum length comes from the shared preference confTitleSizeMax, with a default of 50. It
 * is read once for the input filter and read again in next for the final check.
 */
package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.renratix.R;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.filter.MaxLengthFilter;
import com.renratix.view.IconTextButton;

public class NewTripTitleActivity extends CommonActivity {

    private EditText titleInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectNotConnected()) return;
        if (redirectDeprecatedAppVersion()) return;
        prepareActivity();
    }

    private void prepareActivity() {
        setContentView(R.layout.activity_new_trip_title);

        if (Device.isTablet(this)) {
            // On tablets, the window resizes when the soft keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        titleInput = this.<EditText>findViewById(R.id.new_trip_title_input);
        setMaxLength(Data.getSharedPreferences(this).getInt("confTitleSizeMax", 50));

        IconTextButton button = this.<IconTextButton>findViewById(R.id.new_trip_title_button_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        Device.hideKeyboard(this);
        setBottomBar(R.id.tab_timeline);
    }

    private void next() {
        int length = titleInput.getText().toString().length();
        int maximum = Data.getSharedPreferences(this).getInt("confTitleSizeMax", 50);
        // The length is checked again here because the filter does not stop an empty title. With a
        // maximum of 50, both 0 and 51 characters show the plural error with 50 as the number.
        if (length == 0 || length > maximum) {
            Misc.longPopup(this, Lang.t(getResources().getQuantityString(R.plurals.error_title_wrong_length, maximum),
                    "number", String.valueOf(maximum)));
        } else {
            Intent intent = new Intent(this, NewTripDateActivity.class);
            intent.putExtra(NewTripDateActivity.EXTRA_TITLE, titleInput.getText().toString());
            Navigation.goTo(intent, this);
        }
    }

    private void setMaxLength(int maxSize) {
        MaxLengthFilter filter = new MaxLengthFilter(maxSize) {
            @Override
            public void onMaxLengthReached(int maxLength) {
                // The plural form is picked by maxLength, and its "number" placeholder is filled
                // with that same value through Lang.t.
                String message = Lang.t(NewTripTitleActivity.this.getResources().getQuantityString(R.plurals.error_title_max_length_reached, maxLength),
                        "number", String.valueOf(maxLength));
                Misc.longPopup(NewTripTitleActivity.this, message);
            }
        };
        // setFilters replaces every filter already on the field with this single length filter.
        titleInput.setFilters(new InputFilter[]{filter});
    }
}
