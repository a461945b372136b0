// Stand-in for the bottom-bar library's OnTabReselectListener: told the id of the current tab when it is tapped again.
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
