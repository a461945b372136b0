/*
 * Edit text that, from any of its three constructors, loads the Roboto Slab 100 font asset through
 * Font, so typed text uses that face.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.renratix.helpers.Font;

/**
 * Custom font
 */
public class RobotoSlabLightEditText extends AppCompatEditText {

    public RobotoSlabLightEditText(Context context) {
        super(context);
        initializeViews();
    }

    public RobotoSlabLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public RobotoSlabLightEditText(Context context, AttributeSet attrs, int defStyle) {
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
