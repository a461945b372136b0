/*
 * Relative layout that only inflates its separator layout into itself and adds no behaviour.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renratix.R;

public class SeparatorView extends RelativeLayout {

    public SeparatorView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SeparatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context the current context for the view.
     */
    protected void initializeViews(Context context) {
        // This method is protected, so a subclass can override it. Because every constructor calls
        // it, an override runs before the subclass's own field initializers have been applied.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_separator, this);
    }
}
