/*
 * A view group that shows a row of colored zones: addZone appends a plain child view filled with a
 * theme color, and onLayout divides the width among all children.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

final class ColorStripView extends ViewGroup
{
    /**
     * Held weakly; once the context is gone, addZone silently adds nothing.
     */
    private WeakReference<Context> contextRef;

    ColorStripView(Context context)
    {
        super(context);

        setContext(context);
    }

    private Context getHeldContext()
    {
        return (contextRef != null) ? contextRef.get() : null;
    }

    private void setContext(Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    void addZone(ThemeColor color)
    {
        Context context = getHeldContext();
        if (context == null)
        {
            return;
        }

        View view = new View(context);
        view.setBackgroundColor(Colors.themeColor(color));
        addView(view);
    }

    /**
     * Zones are laid out side by side in equal widths, together filling the whole view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int count = getChildCount();
        int width = right - left;
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            // Integer division spreads the remainder: width 100 with 3 zones gives edges 0, 33,
            // 66, 100, so widths 33, 33, 34.
            child.layout(width * i / count, 0, width * (i + 1) / count, bottom - top);
        }
    }
}
