/*
 * Menu row with an icon, a label, an optional round badge label, an arrow and a bottom divider.
 * XML attributes set the label, the icon glyph, the divider's visibility and height, and the color
 * of the label and arrow. Public setters change the same parts from code.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class MenuItemView extends LinearLayout {
    private TextView arrow;
    private TextView ico;
    private TextView itemLabel;
    private TextView itemRoundLabel;
    private View bottomBorder;

    public MenuItemView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_menu_item, this);
        ico = (TextView) findViewById(R.id.menu_item_ico);
        itemLabel = (TextView) findViewById(R.id.menu_item_label);
        itemRoundLabel = (TextView) findViewById(R.id.menu_item_round_label);
        arrow = (TextView) findViewById(R.id.menu_item_arrow);
        bottomBorder = findViewById(R.id.menu_item_bottom_border);

        // Without attributes, everything stays as the layout defines it, including divider
        // visibility and label color.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MenuItemView, 0, 0);

            try {
                setItemLabel(a.getString(R.styleable.MenuItemView_item_label)); // string
                setIco(a.getString(R.styleable.MenuItemView_ico)); // string
                // The divider is shown unless the attribute is false, and the title color defaults
                // to blue_light.
                setShowBottomLine(a.getBoolean(R.styleable.MenuItemView_showBottomLine, true)); // boolean
                setTitleTextColor(a.getColor(R.styleable.MenuItemView_titleTextColor, ContextCompat.getColor(getContext(), R.color.blue_light))); // color

                // A positive bottomLineHeight, in pixels, replaces the divider height by editing
                // its params in place; zero or missing keeps the layout height.
                int nbPixels = (int) (a.getDimension(R.styleable.MenuItemView_bottomLineHeight, 0));
                if (nbPixels > 0) {
                    bottomBorder.getLayoutParams().height = nbPixels;
                }
            } finally {
                a.recycle();
            }
        }
    }

    public void setItemLabel(String label) {
        itemLabel.setText(label);
    }

    /**
     * A null or empty label hides the badge; its previous text stays set but is not shown.
     */
    public void setItemRoundLabel(String label) {
        if (label == null || label.isEmpty()) {
            itemRoundLabel.setVisibility(GONE);
        } else {
            itemRoundLabel.setText(label);
            itemRoundLabel.setVisibility(VISIBLE);
        }
    }

    /**
     * The icon is plain text, so the value is the glyph string itself.
     */
    public void setIco(String ico) {
        this.ico.setText(ico);
    }


    public void setShowBottomLine(boolean showBottomLine) {
        if (showBottomLine) {
            bottomBorder.setVisibility(VISIBLE);
        } else {
            bottomBorder.setVisibility(GONE);
        }
    }

    /**
     * Only the arrow and the label take the color; the icon keeps its own.
     */
    public void setTitleTextColor(int color) {
        arrow.setTextColor(color);
        itemLabel.setTextColor(color);
    }
}
