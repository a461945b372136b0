/*
 * Italic style span that writes itself back as <i> and </i> tags, so italic ranges in a Spanned
 * can be serialised as markup.
 */
package com.renratix.helpers.span;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.renratix.interfaces.AutoWriteSpan;

/**
 * Same thing as StyleSpan(Typeface.ITALIC).
 * Cannot use StyleSpan directly because of serializing
 */
public class ItalicSpan extends StyleSpan implements AutoWriteSpan {
    public ItalicSpan() {
        super(Typeface.ITALIC);
    }

    @Override
    public void writeOpeningTag(StringBuilder builder) {
        builder.append("<i>");
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        builder.append("</i>");
    }
}
