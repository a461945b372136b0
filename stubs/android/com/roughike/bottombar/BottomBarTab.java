// Stand-in for the bottom-bar library's BottomBarTab: a TextView tab declared in the layout inside a
// BottomBar (its android:text is the title). A badge count n > 0 shows as " (n)" after the title.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {
    private final CharSequence title;

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = getText();
    }

    public void setBadgeCount(int count) {
        setText(count > 0 ? title + " (" + count + ")" : title);
    }
}
