/*
 * Shows a country name as a tag: every constructor inflates view_country_tag into the view the
 * same way, ignoring any XML attributes, and setLabel writes the given string straight into the
 * inflated label TextView, replacing any previous text.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class CountryTagView extends LinearLayout {

    private TextView tagLabel;

    public CountryTagView(Context context) {
        super(context);
        initializeViews(context);
    }

    public CountryTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public CountryTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_country_tag, this);
        tagLabel = (TextView) this.findViewById(R.id.country_tag_label);
    }

    public void setLabel(String string) {
        tagLabel.setText(string);
    }
}
