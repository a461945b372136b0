/*
 * Image view sized 3:2 on tablets and square on other devices, driven only by the width it is
 * given.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renratix.helpers.Device;

public class Landscape3To2OrSquare extends AppCompatImageView {

    public Landscape3To2OrSquare(Context context) {
        super(context);
    }

    public Landscape3To2OrSquare(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public Landscape3To2OrSquare(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (Device.isTablet(getContext())) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // E.g. 900 wide gives 900 * 2 / 3 = 600 high; multiplying first keeps integer
            // precision.
            int height = width * 2 / 3;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else  {
            // Reusing the width spec as the height spec makes the image square, with the same size
            // and mode for both.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
