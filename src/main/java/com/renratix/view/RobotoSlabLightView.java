/*
 * Text view that, from any of its three constructors, loads the Roboto Slab 100 font asset through
 * Font, without changing letter spacing.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.helpers.Font;

/**
 * Custom font
 */
public class RobotoSlabLightView extends AppCompatTextView {

    public RobotoSlabLightView(Context context) {
        super(context);
        initializeViews();
    }

    public RobotoSlabLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }


    public RobotoSlabLightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    /**
     * Applies the custom font.
     */
    private void initializeViews() {
        // The layout editor preview skips Font.loadFont, so the preview renders with the default
        // typeface.
        if (!isInEditMode()) {
            Font.loadFont(this, "fonts/Roboto Slab 100.ttf");
        }
    }
}
