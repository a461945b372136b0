package com.renratix.helpers.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Span for editor which enables line spacing.
 */
class TopPaddedSpan implements LineHeightSpan {
    /**
     * These values are measured again on every call, so each line uses the ascent of its own
     * text size.
     */
    private int originalAscent;
    private int increasedAscent;

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                             Paint.FontMetricsInt fm) {
        originalAscent = fm.ascent;
        // Ascent is negative, so scaling by 1.55 raises the line top. Example: -20 becomes
        // -31, giving 11px of extra space.
        increasedAscent = Math.round(fm.ascent * 1.55F);
        if (spanstartv == v) {
            // only the first line of the span gets the increased ascent
            fm.ascent = increasedAscent;
        } else {
            fm.ascent = originalAscent;
        }
    }
}
