package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.components.CustomSwipeGestureListener;

/**
 * RecyclerView forwarding touches to a swipe detector once scrolled to the top
 */
public class ReaderRecycler extends RecyclerView {

    /**
     * True while touches arrive at scroll offset 0. Cleared as soon as a touch comes in away from
     * the top.
     */
    boolean isTrackingScrollOverTop = false;
    private CustomSwipeGestureListener customSwipeGestureListener;
    private GestureDetectorCompat detector;

    public ReaderRecycler(Context context) {
        super(context);
    }

    public ReaderRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderRecycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // user scroll over top of page
        if (this.computeVerticalScrollOffset()<=0) {

            // from here, touch events go to the swipe detector
            if (isTrackingScrollOverTop) {
                detector.onTouchEvent(e);

            // first event at the top: start motion tracking
            } else {
                // This first event only starts tracking; the detector gets events from the next
                // one onward.
                customSwipeGestureListener.initializeMotionTracking(e);
            }
            isTrackingScrollOverTop = true;

        } else {
            isTrackingScrollOverTop = false;
        }

        return super.onTouchEvent(e);
    }


    public void setCustomSwipeGestureListener(CustomSwipeGestureListener customSwipeGestureListener) {
        this.customSwipeGestureListener = customSwipeGestureListener;
    }

    public void setDetector(GestureDetectorCompat detector) {
        this.detector = detector;
    }
}
