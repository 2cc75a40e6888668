/*
 * Turns a TextStyle and a size into an Android typeface and paint size. The size is either given
 * directly or found by fitting a sample string into a width and/or height. In that case
 * fitTextSize() measures a throwaway TextView at candidate sizes, and the chosen size plus a pad
 * becomes the stored size.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

final class TextStyler {

    /**
     * Created once and shared. Several styles map onto the same typeface.
     */
    private static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Typeface italicTypeface = Typeface.create("sans-serif", Typeface.ITALIC);
    private static final Typeface boldItalicTypeface = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
    private static final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private final TextStyle style;
    private final float size;

    TextStyler(TextStyle theStyle, double theSize) {
        style = theStyle;
        size = (float)theSize;
    }

    // Binary search for a text size matching the height, or else the width;
    // with both limits given, the size is then shrunk until the width fits.
    private int fitTextSize(Context context, double fitWidth, double fitHeight, String text) {
        TextView control = new TextView(context);
        control.setTypeface(getTypeface());
        control.setSingleLine(true);
        Paint paint = control.getPaint();
        Rect bounds = new Rect();
        // Sizes are searched in sp from 2 to 200. When the range empties without an exact hit,
        // targetSize becomes 0 and maxSize holds the largest size not found too large.
        int minSize = 2;
        int maxSize = 200;
        int targetSize;
        // With neither limit positive, the search stops at the first mid size.
        while (true) {
            if (minSize > maxSize) {
                targetSize = 0;
                break;
            }
            targetSize = (minSize + maxSize) / 2;
            control.setTextSize(TypedValue.COMPLEX_UNIT_SP, targetSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            int actualWidth = bounds.width();
            int actualHeight = control.getLineHeight();
            // Height drives the search when it is positive; width is used only when it is not. For
            // example, with a fit height of 30 the first try is 101, which is too tall, so the
            // range narrows to 2 to 100.
            if (fitHeight > 0) {
                if (actualHeight > fitHeight) {
                    targetSize--;
                    maxSize = targetSize;
                } else if (actualHeight < fitHeight) {
                    minSize = targetSize + 1;
                } else {
                    break;
                }
            } else if (fitWidth > 0) {
                if (actualWidth > fitWidth) {
                    targetSize--;
                    maxSize = targetSize;
                } else if (actualWidth < fitWidth) {
                    minSize = targetSize + 1;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // An exact hit replaces maxSize with that size.
        if (targetSize > 0) {
            maxSize = targetSize;
        }
        // Second pass: from the chosen size downward, shrink one sp at a time until the text is
        // strictly narrower than fitWidth. It can reach 0 if no size fits.
        if (fitHeight > 0 && fitWidth > 0) {
            while (maxSize > 0) {
                control.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
                int actualWidth = bounds.width();
                if (actualWidth < fitWidth) {
                    break;
                }
                else {
                    maxSize--;
                }
            }
        }
        return maxSize;
    }

    float getSize() {
        return size;
    }

    Typeface getTypeface() {
        Typeface typeface = null;
        // Any style not listed here leaves the result null.
        switch(style) {
            case App:
                typeface = regularTypeface;
                break;
            case BoldApp:
                typeface = boldTypeface;
                break;
            case ItalicApp:
                typeface = italicTypeface;
                break;
            case BoldItalicApp:
                typeface = boldItalicTypeface;
                break;
            case LightStat:
                typeface = lightTypeface;
                break;
            case MediumStat:
                typeface = regularTypeface;
                break;
            case BoldStat:
                typeface = boldTypeface;
                break;

        }
        return typeface;
    }

    void applyTo(Paint paint) {
        paint.setTypeface(getTypeface());
        // The stored size goes through AppUtils.scaledSize before it reaches the paint.
        paint.setTextSize(AppUtils.scaledSize(getSize()));
    }

    TextStyler(TextStyle theStyle, Context context, double fitWidth, double fitHeight, String text, int pad) {
        style = theStyle;
        int bestSize = fitTextSize(context, fitWidth, fitHeight, text);
        // The pad is added after fitting, so a negative pad shrinks the measured size and a
        // positive one enlarges it.
        size = bestSize + pad;
    }

}
