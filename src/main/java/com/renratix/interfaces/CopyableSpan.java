/*
 * Span type whose copy method returns a new EditorSpan.
 */
package com.renratix.interfaces;

public interface CopyableSpan {

    EditorSpan copy();
}
