/*
 * Search result row, inflated from a layout, whose single text view holds the result title;
 * callers can set the title or reach the text view directly.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class SearchResultView extends LinearLayout {

    private TextView titleView;

    public SearchResultView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SearchResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        // View.inflate attaches the inflated layout to this view, so findViewById on the next line
        // can find the title inside it.
        inflate(context, R.layout.view_search_result, this);
        titleView = findViewById(R.id.search_result_text);
    }

    /**
     * Only this is customizable
     *
     * @param name result title
     */
    public void setTitle(String name) {
        titleView.setText(name);
    }

    /**
     * Exposes the text view itself, so callers can change more than its text, such as style or
     * listeners.
     */
    public TextView getTitleView() {
        return titleView;
    }
}
