/*
 * Displays a tag chip made of a label and an optional cross button, inflated from view_tag. The
 * label can come from the XML attribute in the TagView styleable or from setLabel.
 * setBackgroundResource is redirected to the inner container, and setButton shows the cross,
 * attaches its listener and switches the label to the edition text size.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class TagView extends LinearLayout {
	private LinearLayout container;
	private TextView tagLabel;
	private TextView crossButton;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context, attrs);
	}
	
	public TagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context, attrs);
	}
	
	public TagView(Context context) {
		super(context);
		initializeViews(context, null);
	}
	
    private void initializeViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_tag, this);
        this.container = (LinearLayout) findViewById(R.id.tag_container);
        this.tagLabel = (TextView) findViewById(R.id.tag_label);
        this.crossButton = (TextView) findViewById(R.id.tag_button);
        
        if (attrs != null) {
            // Index 0 is the first attribute of the TagView styleable; the finally block recycles
            // the TypedArray even if setLabel throws.
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TagView, 0, 0);
            
            try {
            	this.setLabel(ta.getString(0));
            } finally {
            	ta.recycle();
            }
        }
    }

    public void setLabel(String label) {
    	this.tagLabel.setText(label);
    }

    /**
     * color is a color resource id, not a packed ARGB value; it is resolved through ContextCompat
     * and applied to both the label and the cross.
     */
    public void setLabelColor(int color) {
    	this.tagLabel.setTextColor(ContextCompat.getColor(getContext(), color));
    	this.crossButton.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Overridden so the background lands on the inner container rather than on this outer layout.
     */
    @Override
    public void setBackgroundResource(int bgRes) {
    	this.container.setBackgroundResource(bgRes);
    }
    
    /**
     * Permet d'activer le bouton
     */
    public void setButton(OnClickListener listener) {
    	this.crossButton.setVisibility(View.VISIBLE);
    	this.crossButton.setOnClickListener(listener);
    	this.setTextSize(R.dimen.trip_tag_edition_text);
    }
    
	/**
	 * getDimension already returns pixels, hence COMPLEX_UNIT_PX; the default sp unit would scale
	 * the value a second time.
	 */
	private void setTextSize(int dimenId) {
		this.tagLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(dimenId));
	}
}
