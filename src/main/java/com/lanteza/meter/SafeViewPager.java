/*
 * A ViewPager that keeps running when drawing or touch handling throws: each such exception is
 * caught and logged instead of propagating.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

class SafeViewPager extends ViewPager {
   SafeViewPager(Context context) {
      super(context);
   }

   @Override
   public void draw(Canvas canvas) {
      // An IndexOutOfBoundsException from the base draw is logged, and the frame is left as drawn
      // so far.
      try {
         super.draw(canvas);
      } catch (IndexOutOfBoundsException e) {
         AppLog.logFormatted("ABViewPager.onTouchdrawEvent", "exception, %s", e.toString());
      }

   }

   @Override
   @SuppressLint({"ClickableViewAccessibility"})
   public boolean onTouchEvent(MotionEvent ev) {
      // Stays false when the base handler throws, so the event is reported as not consumed.
      boolean result = false;

      try {
         result = super.onTouchEvent(ev);
      } catch (IllegalArgumentException e) {
         AppLog.logFormatted("ABViewPager.onTouchEvent", "exception, %s", e.toString());
      } catch (IllegalStateException e) {
         AppLog.logFormatted("ABViewPager.onTouchEvent", "exception, %s", e.toString());
      }

      return result;
   }
}
