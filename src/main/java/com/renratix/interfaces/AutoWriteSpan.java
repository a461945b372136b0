/*
 * EditorSpan that appends its own opening and closing tags to a StringBuilder it is given.
 */
package com.renratix.interfaces;

public interface AutoWriteSpan extends EditorSpan {

    void writeOpeningTag(StringBuilder stringBuilder);

    void writeClosingTag(StringBuilder stringBuilder);
}
