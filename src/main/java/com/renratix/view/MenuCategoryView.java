/*
 * Section header for a menu with a single title. The title's text and optional compact spacing
 * come from XML attributes. Outside the layout editor the title is styled with the Roboto Medium
 * font and default letter spacing. setLabel lets code change the text later.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.Font;

public class MenuCategoryView extends LinearLayout {
    private TextView title;

    public MenuCategoryView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public MenuCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public MenuCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_menu_category, this);
        title = (TextView) findViewById(R.id.category_title);

        // Without attributes the title keeps the layout's text and spacing; the styles are still
        // applied afterwards.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MenuCategoryView, 0, 0);

            try {
                setLabel(a.getString(R.styleable.MenuCategoryView_label)); // string
                // smallPadding defaults to false, which keeps the layout's top padding and height.
                setSmallPadding(a.getBoolean(R.styleable.MenuCategoryView_smallPadding, false)); // small padding?
            } finally {
                a.recycle();
            }
        }

        applyStyles();
    }

    /**
     * Replaces only the title's top padding and its height with dimension resources, which are
     * pixel values truncated to int; left, right and bottom padding are kept.
     */
    private void setSmallPadding(boolean useSmallPadding) {
        if (useSmallPadding) {
            int nbPixels = (int) getContext().getResources().getDimension(R.dimen.common_menu_category_small_padding_size);
            title.setPadding(title.getPaddingLeft(), nbPixels, title.getPaddingRight(), title.getPaddingBottom());

            nbPixels = (int) getContext().getResources().getDimension(R.dimen.common_menu_category_small_padding_height);
            ViewGroup.LayoutParams params = title.getLayoutParams();
            // The params are set back through setLayoutParams so the new height is applied to the
            // title.
            params.height = nbPixels;
            title.setLayoutParams(params);
        }
    }

    private void applyStyles() {
        // Skipped in the layout editor preview, where the font helpers are not run.
        if (!isInEditMode()) {
            Font.setDefaultLetterSpacing(title);
            Font.loadFont(title, "fonts/Roboto-Medium.ttf");
        }
    }

    public void setLabel(String label) {
        title.setText(label);
    }
}
