package com.renratix.helpers.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Span for editor which enables line spacing.
 */
class TopPaddedSpan implements LineHeightSpan {
    /**
     * These values are static: the ascent measured on the first call is reused by every instance,
     * whatever text size later spans use.
     */
    private static int originalAscent;
    private static int increasedAscent;
    private static boolean initialised = false;

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                             Paint.FontMetricsInt fm) {
        if (!initialised) {
            originalAscent = fm.ascent;
            // Ascent is negative, so scaling by 1.55 raises the line top. Example: -20 becomes
            // -31, giving 11px of extra space.
            increasedAscent = Math.round(fm.ascent * 1.55F);
            initialised = true;
        }
        if (spanstartv == v) {
            // only the first line of the span gets the increased ascent
            fm.ascent = increasedAscent;
        } else {
            fm.ascent = originalAscent;
        }
    }
}
