/*
 * Turns a pager into one that takes over touch streams once a scroll moves more sideways than up
 * or down. The GestureDetector gets each intercepted event, and its listener says whether the
 * scroll so far is mainly horizontal. When it is, the pager claims the gesture from its child
 * views.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureInterceptLayout extends SafeViewPager {

    private GestureDetector gestureDetector;

    @SuppressWarnings("UnusedDeclaration")
    public GestureInterceptLayout(Context context) {
        super(context);
        this.initGestureDetector();
    }

    private void initGestureDetector() {
        // The detector is created in the constructor, so onInterceptTouchEvent can use it without
        // a null check.
        this.gestureDetector = new GestureDetector(this.getContext(), new ScrollDirectionListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.gestureDetector.onTouchEvent(event)) {
            // super still processes the event, so the pager keeps its usual drag state; only its
            // return value is replaced by true.
            super.onInterceptTouchEvent(event);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    // Claims scroll gestures that are more horizontal than vertical.
    private static final class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are the movement since the last scroll callback. For example,
            // distanceX 5 and distanceY -3 give 5 > 3, so the gesture is claimed; a move that is
            // purely vertical never is.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }
}
