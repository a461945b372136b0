package com.renratix.helpers.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import com.renratix.R;
import com.renratix.helpers.Device;
import com.renratix.interfaces.EditorSpan;

/**
 * Adds a bullet point at the beginning of each line starting in the attached text.
 */
public class MarginBulletSpan extends BulletSpan implements LeadingMarginSpan, EditorSpan {
    private static final int PHONE_BULLET_RADIUS = 2;
    private static final int TABLET_BULLET_RADIUS = 3;
    private final int leadWidth;
    private final int gapWidth;

    /**
     * Used to compute the bullet radius from the device type and screen density.
     */
    private Context context;

    /**
     * Reads the list margins from the resources.
     *
     * @param context Context used to get the dimensions and device information.
     */
    public MarginBulletSpan(Context context) {
        // Kept because the bullet radius is computed at draw time from the device type and
        // density.
        this.context = context;
        leadWidth = context.getResources().getDimensionPixelSize(R.dimen.editor_list_leadmargin);
        gapWidth = context.getResources().getDimensionPixelSize(R.dimen.editor_list_gapmargin);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Every line, wrapped continuation lines included, gets the same indent, so text stays
        // aligned under the first line.
        return leadWidth + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        // Radius in pixels. Example: tablet 3 dp at density 2.0 gives 6px; phone 2 dp at density
        // 3.0 gives 6px.
        int bulletRadius = Math.round((Device.isTablet(context) ? TABLET_BULLET_RADIUS : PHONE_BULLET_RADIUS) * Device.getScreenDensity(context));
        // Only lines that start a paragraph get a bullet; wrapped lines keep the margin without
        // one.
        if (start == 0 || text.charAt(start - 1) == '\n') {
            // Save the original style of the paint
            Paint.Style originalStyle = p.getStyle();

            // Paint the bullet point
            p.setStyle(Paint.Style.FILL);
            float yPosition = (top + bottom) / 2f + Device.getScreenDensity(context);  // Shift down by one dp for better vertical placement of the bullet
            // The bullet centre sits one radius before leadWidth, so its edge meets the start of
            // the gap.
            c.drawCircle(x + dir * (leadWidth - bulletRadius), yPosition, bulletRadius, p);

            // Restore the paint style
            p.setStyle(originalStyle);
        }
    }
}
