/*
 * Turns a touch gesture into at most one directional swipe callback. onDown records the touch-down
 * point and the screen size. Each later onScroll measures the total displacement from that point
 * and ignores it until one axis clearly dominates. It then converts that axis to a whole
 * percentage of the screen dimension and fires the matching callback once a threshold is passed. A
 * flag then blocks further swipes until the next touch-down clears it.
 */
package com.renratix.components;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renratix.helpers.Device;

/**
 * Detects swipes from the distance covered since the touch-down point, measured as a percentage
 * of the screen size.
 */
public class CustomSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public static final String LOG_TAG = "SwipeGestureListener";

    /**
     * Thresholds are in whole percent of the screen width and height, and the test is strict, so a
     * move of exactly 16% of the width does not trigger.
     */
    private static final int X_TRIGGERING_DISTANCE = 16;
    private static final int Y_TRIGGERING_DISTANCE = 8;
    /**
     * One axis must exceed the other by more than this factor before the direction counts as
     * identifiable.
     */
    private static final float DIRECTION_FACTOR = 1.8f;

    private float x_scrollStart, y_scrollStart;

    private int x_screenSize, y_screenSize;

    /**
     * Set once a swipe fires and cleared only by initializeMotionTracking, so a single gesture
     * yields at most one swipe.
     */
    private boolean stopTracking;

    private boolean isDirectionIdentifiable(float distanceX, float distanceY) {
        float absDistanceX = Math.abs(distanceX);
        float absDistanceY = Math.abs(distanceY);

        // Example: dx 100, dy 50 gives 50*1.8=90 < 100, so it is horizontal; dx 100, dy 70
        // satisfies neither side, so no swipe is checked.
        return (absDistanceX * DIRECTION_FACTOR < absDistanceY
                || absDistanceY * DIRECTION_FACTOR < absDistanceX);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        initializeMotionTracking(event); // store start scroll event info
        return true;
    }

    public void initializeMotionTracking(MotionEvent event) {
        stopTracking = false;
        x_scrollStart = event.getX();
        y_scrollStart = event.getY();
        // Needs the application context, which RenraTixApplication stores in its onCreate.
        x_screenSize = Device.getScreenWidth(RenraTixApplication.getAppContext());
        y_screenSize = Device.getScreenHeight(RenraTixApplication.getAppContext());
    }

    @Override
    public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
        if (stopTracking) {
            return false;
        }

        float x_to = to.getX();
        float y_to = to.getY();

        // The distanceX/distanceY arguments are not used; displacement is taken from the stored
        // start point and is positive rightward and downward.
        float y_diff = y_to - y_scrollStart;
        float x_diff = x_to - x_scrollStart;

        // If the movement is clearly in a direction then check for a swipe for that direction
        if (isDirectionIdentifiable(x_diff, y_diff)) {
            // The int cast truncates toward zero: on a 1080 px width, 190 px gives 17 and
            // triggers, while 180 px gives 16 and does not.
            float percentX_from_start = (int) (100 * x_diff / x_screenSize);
            float percentY_from_start = (int) (100 * y_diff / y_screenSize);

            // Horizontal scroll
            if (Math.abs(percentX_from_start) > X_TRIGGERING_DISTANCE) {
                if (percentX_from_start > 0) {
                    onRightCustomSwipe();
                } else {
                    onLeftCustomSwipe();
                }
                stopTracking = true;
                return false;
            }

            // Vertical scroll
            if (Math.abs(percentY_from_start) > Y_TRIGGERING_DISTANCE) {
                if (percentY_from_start > 0) {
                    onDownCustomSwipe();
                } else {
                    onUpCustomSwipe();
                }
                stopTracking = true;
                return false;
            }
        }
        return true;
    }

    /**
     * These callbacks only log; a subclass overrides them to react to a swipe.
     */
    public void onDownCustomSwipe() {
        Log.d(LOG_TAG, "Trigger onDownCustomSwipe()");
    }

    public void onUpCustomSwipe() {
        Log.d(LOG_TAG, "Trigger onUpCustomSwipe()");
    }

    public void onRightCustomSwipe() {
        Log.d(LOG_TAG, "Trigger onRightCustomSwipe()");
    }

    public void onLeftCustomSwipe() {
        Log.d(LOG_TAG, "Trigger onLeftCustomSwipe()");
    }

}
