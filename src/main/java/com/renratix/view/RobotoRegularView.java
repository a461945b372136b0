/*
 * Text view that, from any of its three constructors, loads the regular Roboto font asset through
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
public class RobotoRegularView extends AppCompatTextView {

    public RobotoRegularView(Context context) {
        super(context);
        initializeViews();
    }

    public RobotoRegularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public RobotoRegularView(Context context, AttributeSet attrs, int defStyle) {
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
            Font.loadFont(this, "fonts/Roboto regular.ttf");
        }
    }
}
