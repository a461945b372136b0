/*
 * Adapter contract with one step that builds internal data and another that checks whether the
 * data set changed.
 */
package com.renratix.interfaces;

public interface AutoRefreshAdapter {

    void generateInternalData();

    void checkDataSetChanged();
}
