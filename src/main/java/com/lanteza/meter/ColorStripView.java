package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * The context is held weakly so the view does not keep it alive; zones added after it is collected
 * are skipped.
 */
final class ColorStripView extends ViewGroup
{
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
     * Only the first child is laid out, filling the whole view; extra zones get no layout, and
     * with no zones this fails.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        View child = getChildAt(0);
        child.layout(0, 0, right - left, bottom - top);
    }
}
