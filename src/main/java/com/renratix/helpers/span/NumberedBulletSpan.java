/*
 * Ordered-list margin span that reserves leadWidth plus gapWidth and draws a running number before
 * each line that starts a paragraph. The count is kept in index and rebuilt while drawing: it
 * resets to 1 at text start and increments on each line after a newline.
 */
package com.renratix.helpers.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import com.renratix.R;
import com.renratix.interfaces.EditorSpan;

/**
 * Class which creates a numbering for an ordered list, counting the lines from the start of the text.
 */
public class NumberedBulletSpan implements LeadingMarginSpan, EditorSpan {
    private static final String SEPARATOR = ".";
    private int leadWidth;
    private int gapWidth;
    private int index;

    public NumberedBulletSpan(Context context) {
        leadWidth = context.getResources().getDimensionPixelSize(R.dimen.editor_list_leadmargin);
        gapWidth = context.getResources().getDimensionPixelSize(R.dimen.editor_list_gapmargin);
        index = 1;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return leadWidth + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        // Wrapped lines, whose start does not follow a newline, draw no number and leave index
        // unchanged.
        boolean paint = false;
        if (start == 0) {
            index = 1;
            paint = true;
        } else if (text.charAt(start - 1) == '\n') {
            index++;
            paint = true;
        }

        if (paint) {
            // Save the original style of the paint
            Paint.Style originalStyle = p.getStyle();

            // Paint the number
            p.setStyle(Paint.Style.FILL);
            // Below 100 the width comes from a fixed sample string, so it stays the same for all
            // numbers of that digit count. From 100 up the number itself is measured.
            float width;
            if (index < 10) {
                width = p.measureText("4" + SEPARATOR);
            } else if (index < 100) {
                width = p.measureText("44" + SEPARATOR);
            } else {
                width = p.measureText(index + SEPARATOR);
            }
            // Centres the label on leadWidth from x, mirrored by dir, with its baseline one
            // descent above bottom. For example, index 3 draws "3.".
            c.drawText(index + SEPARATOR, x + dir * (leadWidth - width / 2), bottom - p.descent(), p);

            // Restore the paint style
            p.setStyle(originalStyle);
        }
    }
}
