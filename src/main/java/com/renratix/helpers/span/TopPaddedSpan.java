package com.renratix.helpers.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Span for editor which enables line spacing.
 */
class TopPaddedSpan implements LineHeightSpan {

    /**
     * The ascent is read from fm on every call, so each line uses the ascent of its own text size.
     */
    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                             Paint.FontMetricsInt fm) {
        if (spanstartv == v) {
            // only the first line of the span gets the increased ascent. Ascent is negative, so
            // scaling by 1.55 raises the line top. Example: -20 becomes -31, giving 11px of extra
            // space.
            fm.ascent = Math.round(fm.ascent * 1.55F);
        }
    }
}
