/*
 * Button made of an icon line and a text line, filled from layout attributes at inflation or later
 * through setIcon and setText.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class IconTextButton extends LinearLayout {

    private TextView icon;
    private TextView text;

    public IconTextButton(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public IconTextButton(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public IconTextButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }

    private void initializeViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_icon_text_button, this);

        icon = (TextView) findViewById(R.id.icon_text_button_icon);
        text = (TextView) findViewById(R.id.icon_text_button_text);

        // Code-built instances pass null attrs and start with empty lines.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);

            try {
                // Indexes are positions in R.styleable.IconTextButton: 1 feeds the text and 0 the
                // icon; an unset attribute yields null, which shows as empty text.
                setText(a.getString(1));
                setIcon(a.getString(0));
            } finally {
                // TypedArray must be recycled after use; finally ensures it even if a setter
                // throws.
                a.recycle();
            }
        }
    }

    public void setText(String s) {
        text.setText(s);
    }

    public void setIcon(String s) {
        icon.setText(s);
    }
}
