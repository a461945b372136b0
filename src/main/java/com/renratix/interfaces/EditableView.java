/*
 * View contract that exposes a single remove operation.
 */
package com.renratix.interfaces;

public interface EditableView {

    void remove();
}
