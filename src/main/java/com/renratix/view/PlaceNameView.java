/*
 * Inflates a layout holding one text view and lets callers set the place name shown in it. No
 * state is kept beyond that text view.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class PlaceNameView extends LinearLayout {
    private TextView text;

    public PlaceNameView(Context context) {
        super(context);
        initializeViews(context);
    }

    public PlaceNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public PlaceNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_place_name, this);
        text = (TextView) findViewById(R.id.place_name_text);
    }

    /**
     * Passes the name straight to the text view without any check or formatting.
     */
    public void setName(String name) {
        this.text.setText(name);
    }
}
