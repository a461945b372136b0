/*
 * Button whose text is drawn with the Material icon font, which Font.loadMaterialIcon applies at
 * construction.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.renratix.helpers.Font;

public class MaterialButton extends AppCompatButton {

    public MaterialButton(Context context) {
        super(context);
        initializeViews();
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    /**
     * The font is not loaded in the layout editor preview, so the default typeface shows there
     * instead of icons.
     */
    private void initializeViews() {
        if (!isInEditMode()) {
            Font.loadMaterialIcon(this);
        }
    }

}
