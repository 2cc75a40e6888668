/*
 * Text view that starts with black text and takes its size, in sp, and its typeface from a
 * TextStyler. Visibility is staged with setDesiredVisibility and takes effect only when
 * applyVisibility is called.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

final class StyledTextView2 extends androidx.appcompat.widget.AppCompatTextView
{
    // ============================================================================

    private final Rect textBounds = new Rect();
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    private TextStyler style;
    /**
     * Starts at 0, which equals View.VISIBLE, so calling applyVisibility before any
     * setDesiredVisibility makes the view visible.
     */
    private int desiredVisibility;

    // ============================================================================

    StyledTextView2(Context ctx)
    {
        super(ctx);

        init(ctx);
    }

    private int getTextColor()
    {
        return Colors.blackColor;
    }

    private void init(Context ctx)
    {
        applyTextColor();
    }

    void applyTextColor()
    {
        setTextColor(getTextColor());
    }

    void applyVisibility()
    {
        // Skips setVisibility when the view already has the desired value, so no redundant change
        // is made.
        if(getVisibility() != desiredVisibility)
        {
            setVisibility(desiredVisibility);
        }
    }

    void setStyle(TextStyler txtStyle)
    {
        // A null styler is ignored, and the previous size, typeface and stored style stay in
        // effect.
        if (txtStyle != null)
        {
            style = txtStyle;
            super.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getSize());
            super.setTypeface(style.getTypeface());
        }
    }

    void setDesiredVisibility(int desiredValue)
    {
        desiredVisibility = desiredValue;
    }

    // ============================================================================

}
