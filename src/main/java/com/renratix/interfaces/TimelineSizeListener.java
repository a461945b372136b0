package com.renratix.interfaces;

/**
 * Notified with the new timeline size when it changes.
 */
public interface TimelineSizeListener {

    void onSizeChanged(int size);
}
