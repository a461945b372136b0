// Stand-in for the bottom-bar library's OnTabSelectListener: told the id of the tab that became current.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
