package com.renratix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that also feeds every touch to a gesture detector (the timeline's swipe).
 */
public class CustomRecycler extends RecyclerView {

    private GestureDetectorCompat gestureDetector;

    public CustomRecycler(Context context) {
        super(context);
    }

    public CustomRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecycler(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Touches are given to the detector before the list sees them, so that the detector gets
     * ACTION_DOWN even when a row handles the touch. The list scrolls as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(e);
        }
        return super.dispatchTouchEvent(e);
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
