package com.renratix.helpers.span;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.renratix.interfaces.AutoWriteSpan;

/**
 * Same thing as StyleSpan(Typeface.BOLD).
 * Cannot use StyleSpan directly because of serializing
 */
public class BoldSpan extends StyleSpan implements AutoWriteSpan {
    /**
     * The no-arg constructor lets SpanHelper.applyStyle create it through Class.newInstance.
     */
    public BoldSpan() {
        super(Typeface.BOLD);
    }

    /**
     * Bold text is serialized as a plain <b>...</b> pair.
     */
    @Override
    public void writeOpeningTag(StringBuilder builder) {
        builder.append("<b>");
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        builder.append("</b>");
    }
}
