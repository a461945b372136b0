/*
 * Placeholder for a trip with no content, offering a button that starts a new message for the
 * trip. The host must call setTripId before a tap and onRestart on return, since a tap disables
 * the button.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renratix.R;
import com.renratix.activities.CommonActivity;

public class HelpEmptyTripView extends LinearLayout {

    /**
     * Stays 0 until setTripId is called, and the click reads it at tap time.
     */
    private int tripId;
    private Button createButton;
    private CommonActivity commonActivity;

    public HelpEmptyTripView(Context context) {
        super(context);
        initializeViews(context);
    }

    public HelpEmptyTripView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public HelpEmptyTripView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_help_empty_trip, this);

        createButton = (Button) findViewById(R.id.help_empty_trip_button_create);

        // The editor preview has no CommonActivity, so the cast and the listener are skipped
        // there.
        if (!isInEditMode()) {
            commonActivity = (CommonActivity) context;

            createButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling blocks repeated taps from opening several new-message screens;
                    // onRestart re-enables it.
                    createButton.setEnabled(false);
                    commonActivity.goNewMessage(tripId);
                }
            });
        }
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public void onRestart() {
        createButton.setEnabled(true);
    }
}
