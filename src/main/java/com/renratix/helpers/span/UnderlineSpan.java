package com.renratix.helpers.span;

import com.renratix.interfaces.AutoWriteSpan;

/**
 * Same thing as android.text.style.UnderlineSpan.
 * Cannot use UnderlineSpan directly because of serializing
 */
public class UnderlineSpan extends android.text.style.UnderlineSpan implements AutoWriteSpan {
    /**
     * The inherited no-arg constructor keeps it usable by SpanHelper.applyStyle; it is serialized
     * as <u>...</u>.
     */
    @Override
    public void writeOpeningTag(StringBuilder builder) {
        builder.append("<u>");
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        builder.append("</u>");
    }
}
