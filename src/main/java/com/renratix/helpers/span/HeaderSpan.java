package com.renratix.helpers.span;

import android.text.style.RelativeSizeSpan;

import com.renratix.models.tag.HeaderTag;

/**
 * Applies a big font to the specific part of the text.
 */
public class HeaderSpan extends RelativeSizeSpan {

    /**
     * Text is drawn at 1.3 times the surrounding size, e.g. 16px becomes 20.8px.
     */
    private static final float RELATIVE_SIZE = 1.3f;

    private HeaderTag headerTag;

    public HeaderSpan(HeaderTag headerTag) {
        super(RELATIVE_SIZE);
        this.headerTag = headerTag;
    }
}
