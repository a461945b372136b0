/*
 * Image view that forces a wide strip: height is the given width divided by 4 in landscape and by
 * 3 otherwise.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renratix.helpers.Device;

public class Landscape3To1 extends AppCompatImageView {

    public Landscape3To1(Context context) {
        super(context);
    }

    public Landscape3To1(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public Landscape3To1(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. a 1080-pixel-wide portrait slot gives 1080 / 3 = 360 high, while a 1920-wide
        // landscape slot gives 1920 / 4 = 480; integer division drops the remainder.
        int columnCount = Device.isLandscape(getContext()) ? 4 : 3;
        int numColumns = columnCount;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width / numColumns;
        // Both dimensions are forced EXACTLY, ignoring the incoming height spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
