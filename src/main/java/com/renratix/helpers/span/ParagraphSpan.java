/*
 * Paragraph span that inherits TopPaddedSpan's first-line spacing and serialises as a paragraph:
 * the ParagraphTag writes the opening tag and the span appends </p>.
 */
package com.renratix.helpers.span;

import com.renratix.interfaces.AutoWriteSpan;
import com.renratix.models.tag.ParagraphTag;

/**
 * Same thing as a <p> tag.
 */
public class ParagraphSpan extends TopPaddedSpan implements AutoWriteSpan {

    private ParagraphTag paragraphTag;

    /**
     * The default form uses a fresh ParagraphTag.
     */
    public ParagraphSpan() {
        paragraphTag = new ParagraphTag();
    }

    public ParagraphSpan(ParagraphTag tag) {
        paragraphTag = tag;
    }

    @Override
    public void writeOpeningTag(StringBuilder builder) {
        paragraphTag.writeOpeningTag(builder);
    }

    @Override
    public void writeClosingTag(StringBuilder builder) {
        builder.append("</p>");
    }

}
