package com.renratix.interfaces;

/**
 * Activity whose like widgets can be refreshed on demand.
 */
public interface SynchronizedLikeWidgetActivity {

    void updateLikeWidgets();
}
