/*
 * Square tile that starts a new trip when tapped. It inflates an icon and a label, wires the same
 * click action to the tile and both children, and measures its height from its width.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;

public class SquareNewTripView extends LinearLayout {

    private TextView iconView;
    private TextView labelView;
    private CommonActivity commonActivity;


    public SquareNewTripView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SquareNewTripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SquareNewTripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_square_new_trip, this);

        iconView = findViewById(R.id.square_new_trip_ico);
        labelView = findViewById(R.id.square_new_trip_button);
        // A context that is not a CommonActivity makes this cast throw ClassCastException,
        // including in the layout preview.
        commonActivity = (CommonActivity) context;

        // The same listener goes on the tile, the icon and the label. A child view with a click
        // listener takes its own taps, so without it on both children, taps on them would not
        // reach the tile's listener.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                commonActivity.goNewTrip();
            }
        };
        setOnClickListener(onClickListener);
        iconView.setOnClickListener(onClickListener);
        labelView.setOnClickListener(onClickListener);
    }

    // height follows width to keep the view square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored. A width spec of EXACTLY 320 px is also used for the
        // height, so both come out at 320 px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
