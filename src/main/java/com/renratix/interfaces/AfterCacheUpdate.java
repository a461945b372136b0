/*
 * Callback for a cache update, where failure reports an int progress value.
 */
package com.renratix.interfaces;

public interface AfterCacheUpdate {

    void failed(int progress);

    void succeeded();
}
