/*
 * Text view that, from any of its three constructors, loads the Roboto Bold font asset and the
 * helper's default letter spacing through Font.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.helpers.Font;

/**
 * Custom font
 */
public class RobotoBoldView extends AppCompatTextView {

    public RobotoBoldView(Context context) {
        super(context);
        initializeViews();
    }

    public RobotoBoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public RobotoBoldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    /**
     * Applies the custom font.
     */
    private void initializeViews() {
        // The layout editor preview skips the Font helpers, so the preview shows the default
        // typeface.
        if (!isInEditMode()) {
            Font.loadFont(this, "fonts/Roboto-Bold.ttf");
            Font.setDefaultLetterSpacing(this);
        }
    }
}
