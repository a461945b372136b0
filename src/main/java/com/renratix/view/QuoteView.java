/*
 * Compound view that pairs an icon, chosen from a quote tag's subject, with a container of content
 * views. Callers add content with addContentLastToFirst in reverse order, then call
 * autoAdjustContentMargins once. That call lets ViewBuilder set each child's margins from its
 * neighbours in TRIP mode. isNestedIntoQuoteView lets other code detect a view placed inside such
 * a container. The context must be a CommonActivity, because it is handed to ViewBuilder.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.ViewBuilder;
import com.renratix.models.tag.QuoteTag;

/**
 * Compound view showing a quote: an icon and a container of content views
 */
public class QuoteView extends LinearLayout {

    private ImageView icon;
    private LinearLayout textContainer;
    private CommonActivity commonActivity;

    public QuoteView(Context context) {
        super(context);
        initializeViews(context);
    }

    public QuoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }


    public QuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_quote, this);

        this.icon = findViewById(R.id.quote_icon);
        this.textContainer = findViewById(R.id.quote_text_container);
        // There is no edit-mode check here, so any context that is not a CommonActivity makes this
        // cast throw ClassCastException.
        this.commonActivity = (CommonActivity) context;
    }

    /**
     * Must be called before autoAdjustContentMargins
     *
     * @param view to add, will be placed at first location of container (last to first)
     */
    public void addContentLastToFirst(View view) {
        // Index 0 inserts before the existing children, so adding C, then B, then A leaves the
        // container in the order A, B, C.
        textContainer.addView(view, 0);
    }

    /**
     * Must be called after all content has been added
     */
    public void autoAdjustContentMargins() {
        // Each child is passed with its neighbours: for children c0, c1, c2 the calls receive
        // (null, c0, c1), (c0, c1, c2) and (c1, c2, null). A child added after this pass gets no
        // margins from it.
        int count = textContainer.getChildCount();
        View previousView = null;
        for (int i = 0; i < count; i++) {
            View child = textContainer.getChildAt(i);
            View nextView = null;
            if (i+1 < count)
                nextView = textContainer.getChildAt(i+1);
            ViewBuilder.autoSetMargins(commonActivity, ViewBuilder.MarginMode.TRIP, previousView, child, nextView);
            previousView = child;
        }
    }

    /**
     * @param view view to check
     * @return true if the view's great-grandparent is a QuoteView
     */
    public static boolean isNestedIntoQuoteView(View view) {
        // view -> parent -> container -> quote
        return view.getParent()!=null && view.getParent().getParent()!=null && view.getParent().getParent().getParent()!=null && view.getParent().getParent().getParent() instanceof QuoteView;
    }


    /**
     * getAbout() must not be null, because a switch on a null String throws NullPointerException.
     * A value that matches no case leaves the icon as the layout or an earlier call set it.
     */
    public void setQuoteTag(QuoteTag tag) {
        switch(tag.getAbout()) {
            case "localization":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_localization));
                break;
            case "accommodation":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_accommodation));
                break;
            case "calendar":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_calendar));
                break;
            case "food":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_food));
                break;
            case "gooddeal":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_gooddeal));
                break;
            case "like":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_like));
                break;
            case "money":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote_money));
                break;
            case "quote":
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.quote));
                break;
        }
    }
}
