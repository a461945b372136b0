/*
 * Text view that loads the icon font through Font.loadFontAwesome in every constructor, so its
 * text shows icon glyphs.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.helpers.Font;

public class FontAwesomeView extends AppCompatTextView {

    public FontAwesomeView(Context context) {
        super(context);
        initializeViews();
    }

    public FontAwesomeView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews();
    }

    public FontAwesomeView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initializeViews();
    }

    private void initializeViews() {
        // The layout editor preview runs in edit mode, where font loading is skipped.
        if (!isInEditMode()) {
            Font.loadFontAwesome(this);
        }
    }
}
