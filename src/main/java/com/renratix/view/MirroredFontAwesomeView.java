/*
 * Text view drawn with the FontAwesome font and flipped left to right, so its glyphs appear as
 * mirror images.
 */
package com.renratix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.helpers.Font;

public class MirroredFontAwesomeView extends AppCompatTextView {

    public MirroredFontAwesomeView(Context context) {
        super(context);
        initializeViews();
    }

    public MirroredFontAwesomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews();
    }
    
    public MirroredFontAwesomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews();
    }

    private void initializeViews() {
        if (!isInEditMode()) {
            Font.loadFontAwesome(this);
        }
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // Moving the origin to the right edge and scaling x by -1 maps each x to width minus x. In
        // a 40-pixel view, a glyph drawn at x = 10 appears at x = 30. Only drawing is mirrored,
        // not touch handling or layout.
        canvas.translate(getWidth(), 0);
        canvas.scale(-1, 1);
        super.onDraw(canvas);
    }

}
