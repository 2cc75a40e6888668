/*
 * Turns vertical swipes into page changes by handing the base pager touch events with their axes
 * swapped, so a vertical drag is seen as a horizontal one. FadePageTransformer cancels the
 * horizontal slide and moves each page by its height instead. Paging starts enabled in init and
 * can be switched off, after which both touch handlers return false without calling the base
 * class.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class PagingToggleViewPager extends SafeViewPager {
    private boolean pagingEnabled;

    private static final class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float transform) {
            // transform is the page's offset from the current page in page widths, so -1 is one
            // page left, 0 is centred and 1 is one page right.
            if (transform < -1) { //  [-Infinity, -1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (transform <= 1) { // [-1, 1]

                view.setAlpha(1f);

                // Counteract the default slide transition
                view.setTranslationX(view.getWidth() * -transform);

                // set Y position to swipe in from top
                view.setTranslationY(view.getHeight() * transform);

            } else { // (1, +Infinity]
                // This page is way off screen to the right
                view.setAlpha(0f);
            }
        }
    }

    public PagingToggleViewPager(Context context) {
        super(context);

        init();
    }

    private MotionEvent transposeEvent(MotionEvent ev) {
        final float width = getWidth();
        final float height = getHeight();

        // Each coordinate is scaled to the other axis and then swapped: in a 1080x1920 view a
        // touch at (270, 1440) becomes (810, 480), so the vertical position drives horizontal
        // paging.
        float x = ev.getX() / width * height;
        float y = ev.getY() / height * width;

        ev.setLocation(y, x);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean rc = false;
        if (pagingEnabled) {
            rc = super.onInterceptTouchEvent(transposeEvent(ev));
            // Transposing a second time maps the event back to (x, y), so whoever receives the
            // event next sees its first coordinates.
            transposeEvent(ev);
        }
        return rc;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean rc = false;
        if (pagingEnabled) {
            // Unlike the intercept path, the event is not transposed back after this call.
            rc = super.onTouchEvent(transposeEvent(ev));
        }
        return rc;
    }

    private void init() {
        // The true argument asks the pager to draw pages in reverse order.
        setPageTransformer(true, new FadePageTransformer());
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        pagingEnabled = true;
    }

    /**
     * With false, both touch handlers return false and the base class sees no touches.
     */
    void setPagingEnabled(boolean enable) {
        pagingEnabled = enable;
    }
}
