package com.renratix.interfaces;

/**
 * Activity whose subscribe widgets can be refreshed on demand.
 */
public interface SynchronizedSubscribeWidgetActivity {

    void updateSubscribeWidgets();
}
