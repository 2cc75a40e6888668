/*
 * Wraps a Context so that a view's materialThemeOverlay takes effect, then reapplies the view's
 * own theme attribute on top so that it wins over the overlay. If no overlay is found, or the
 * context is already an appcompat ContextThemeWrapper with that exact overlay, the context is
 * returned unchanged so wrappers do not stack.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeResolver {

   private static final int[] themeAttrs = new int[] {
        android.R.attr.theme,
        R.attr.theme
    };
    private static final int[] overlayAttrs = new int[] {
        R.attr.materialThemeOverlay
    };

   private static int resolveThemeId(Context context, AttributeSet attributeSet) {
      TypedArray a = context.obtainStyledAttributes(attributeSet, themeAttrs);
      int id = a.getResourceId(0 ,0);
      int systemThemeId = a.getResourceId(1, 0);
      a.recycle();
      // android:theme at index 0 takes precedence, the Material theme attribute at index 1 is the
      // fallback, and 0 means neither is set.
      return  (id != 0) ? id : systemThemeId;
   }

   private static int resolveOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      TypedArray a = context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
      int id = a.getResourceId(0 ,0);
      a.recycle();
      return id;
   }

   public static Context wrapWithOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      int overlayThemeId = resolveOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
      // Only the appcompat wrapper class is checked; a context wrapped by any other class counts
      // as needing the overlay.
      boolean needsOverlay = !(context instanceof ContextThemeWrapper) || ((ContextThemeWrapper)context).getThemeResId() != overlayThemeId;
      if(overlayThemeId != 0 && needsOverlay ) {
         Context themedContext = new ContextThemeWrapper (context, overlayThemeId);
         int themeId = resolveThemeId(context, attributeSet);
         if(themeId != 0) {
            // force=true lets the view's theme override values the overlay already set.
            themedContext.getTheme().applyStyle(themeId, true);
         }
         return themedContext;
      }
      return context;
   }

}
