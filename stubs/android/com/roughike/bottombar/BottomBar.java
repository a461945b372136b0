// Stand-in for the bottom-bar library's BottomBar: a LinearLayout whose BottomBarTab children come
// from the layout. The first tab is current until another is selected. Tapping a tab makes it current
// and reports its id to the select listener; tapping the current tab reports it to the reselect
// listener. Setting the select listener reports the current tab at once. The current tab is
// selected (for state-list colours) and fully opaque; the others are dimmed.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private BottomBarTab current;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BottomBarTab) {
            final BottomBarTab tab = (BottomBarTab) child;
            tab.setOnClickListener(v -> onTabClicked(tab));
            if (current == null) {
                select(tab);
            } else {
                tab.setSelected(false);
                tab.setAlpha(0.6f);
            }
        }
    }

    /** Makes the tab with this id current (reported to the select listener, if any). */
    public void setDefaultTab(int tabId) {
        BottomBarTab tab = getTabWithId(tabId);
        if (tab != null && tab != current) {
            select(tab);
            if (selectListener != null) {
                selectListener.onTabSelected(tabId);
            }
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && current != null) {
            listener.onTabSelected(current.getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    /** The tab child with this id, or null. */
    public BottomBarTab getTabWithId(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarTab && child.getId() == tabId) {
                return (BottomBarTab) child;
            }
        }
        return null;
    }

    private void onTabClicked(BottomBarTab tab) {
        if (tab == current) {
            if (reselectListener != null) {
                reselectListener.onTabReSelected(tab.getId());
            }
        } else {
            select(tab);
            if (selectListener != null) {
                selectListener.onTabSelected(tab.getId());
            }
        }
    }

    private void select(BottomBarTab tab) {
        if (current != null) {
            current.setSelected(false);
            current.setAlpha(0.6f);
        }
        current = tab;
        tab.setSelected(true);
        tab.setAlpha(1f);
    }
}
