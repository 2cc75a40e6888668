/*
 * Supplies map marker images by resource name and keeps them in three static name-keyed caches.
 * Names holding "icon_interval", "icon_mile" or "icon_kilometer" followed by a number produce a
 * badge drawn at runtime by renderIconBitmap. Other names are loaded as resource icons. initCaches
 * must run before any get method, since the get methods read the maps without a null check.
 * clearCaches empties the maps and releaseCaches drops them.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class MapIconCache {
    private static Map<String, Bitmap> bitmapCache;
    private static Map<String, BitmapDescriptor> descriptorCache;
    private static Map<String, Drawable> drawableCache;

    static void initCaches() {
        AppLog.logMessage("MapIcon init");

        bitmapCache = new HashMap<>();
        descriptorCache = new HashMap<>();
        drawableCache = new HashMap<>();
    }

    static void clearCaches() {
        if (bitmapCache != null)
            bitmapCache.clear();
        if (descriptorCache != null)
            descriptorCache.clear();
        if (drawableCache != null)
            drawableCache.clear();
    }

    static void releaseCaches() {
        bitmapCache = null;
        descriptorCache = null;
        drawableCache = null;
    }

    /**
     * Returns a cached descriptor if there is one. Otherwise it builds one from getIconBitmap's
     * cached or rendered bitmap; a conversion failure is logged and null is returned.
     */
    static BitmapDescriptor getDescriptor(String resourceName) {
        BitmapDescriptor result = descriptorCache.get(resourceName);
        if (result != null) return result;

        Bitmap bitmap = getIconBitmap(resourceName);
        if (bitmap != null) {
            try {
                result = BitmapDescriptorFactory.fromBitmap(bitmap);
            } catch (RuntimeException e) {
                AppLog.logFormatted("MapIcon imageBitmapDescriptorWithName", "exception, %s", e.toString());
            }
        }
        return result;
    }

    /**
     * Draws a split badge: a 32dp-tall background with the number centred in a text area, plus a
     * unit suffix for distance splits. The interval text area starts lower (14.5dp against 9.5dp),
     * since no suffix line follows it.
     */
    static Bitmap renderIconBitmap(SplitType splitType, int value) {
        String text = Integer.toString(value);
        String suffixText;
        if (splitType == SplitType.Kilometer)
            suffixText = "km";
        else if (splitType == SplitType.Mile)
            suffixText = "mi";
        else
            suffixText = "";

        Rect bounds = new Rect(0, 0, AppUtils.dpToPx(32), AppUtils.dpToPx(32));
        Rect textPos = splitType == SplitType.Interval ?
                new Rect(AppUtils.dpToPx(12), AppUtils.dpToPx((float)14.5), AppUtils.dpToPx(21), AppUtils.dpToPx(24)) :
                new Rect(AppUtils.dpToPx(12), AppUtils.dpToPx((float)9.5), AppUtils.dpToPx(21), AppUtils.dpToPx(24));

        Drawable backgroundDrawable = splitType == SplitType.Interval ? AppUtils.loadIcon("icon_blank_map_interval") : AppUtils.loadIcon("icon_blank_map_distance");

        float maxTextSize = AppUtils.dpToPx((float)3.33);
        float maxSuffixTextSize = AppUtils.dpToPx((float)2.5);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        AppUtils.textStyle(maxTextSize, false).applyTo(textPaint);

        Paint suffixPaint = new Paint();
        suffixPaint.setColor(Color.WHITE);
        suffixPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        AppUtils.textStyle(maxSuffixTextSize, false).applyTo(suffixPaint);

        Rect textSize = new Rect();
        // getTextBounds measures each string's ink rectangle at its paint's size, which the sizing
        // and centring below rely on.
        textPaint.getTextBounds(text, 0, text.length(), textSize);
        Rect suffixSize = new Rect();
        suffixPaint.getTextBounds(suffixText, 0, suffixText.length(), suffixSize);
        // Widen the icon when the text does not fit the text area.
        int padding = Math.max(Math.max(0, textSize.width() - textPos.width()), suffixSize.width() - textPos.width());
        textPos.offset(padding / 2, 0);

        // drawText takes a baseline, so the number's baseline is placed at top plus its height.
        // Subtracting its left bearing centres the ink on the text area, with a 1px nudge left.
        textSize.offsetTo(textPos.centerX() - textSize.width() / 2 - textSize.left - 1, textPos.top + textSize.height());
        // The suffix baseline sits 2px plus its own height below the number's baseline.
        suffixSize.offsetTo(textPos.centerX() - suffixSize.width() / 2 - suffixSize.left - 1, textPos.top + textSize.height() + 2 + suffixSize.height());

        Bitmap bitmap = Bitmap.createBitmap(bounds.width() + padding, bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The background is stretched to the widened width so it stays behind the text.
        backgroundDrawable.setBounds(0, 0, bounds.width() + padding, bounds.height());
        backgroundDrawable.draw(canvas);

        canvas.drawText(text, textSize.left, textSize.top, textPaint);
        if (splitType != SplitType.Interval)
            canvas.drawText(suffixText, suffixSize.left, suffixSize.top, suffixPaint);

        return bitmap;
    }

    /**
     * Cached bitmaps are returned as they are. Otherwise the extension is dropped and the prefix
     * decides whether to render a badge or load a resource; for example, "icon_mile5.png" becomes
     * "icon_mile5", the text after the prefix parses to 5, and a Mile badge reads "5" over "mi".
     */
    static Bitmap getIconBitmap(String resourceName) {
        Bitmap bitmap = bitmapCache.get(resourceName);
        if (bitmap != null) return bitmap;

        String nameCopy = resourceName.split(Pattern.quote("."))[0];

        IntPair r1 = AppUtils.findRange(nameCopy, "icon_interval");
        if (r1.first != Integer.MAX_VALUE) {
            Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r1.second));
            // A prefix with no parseable number after it yields null instead of a fallback icon.
            if (v != null) bitmap = renderIconBitmap(SplitType.Interval, v);
        } else {
            IntPair r2 = AppUtils.findRange(nameCopy, "icon_mile");
            if (r2.first != Integer.MAX_VALUE) {
                Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r2.second));
                if (v != null) bitmap = renderIconBitmap(SplitType.Mile, v);
            } else {
                IntPair r3 = AppUtils.findRange(nameCopy, "icon_kilometer");
                if (r3.first != Integer.MAX_VALUE) {
                    Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r3.second));
                    if (v != null) bitmap = renderIconBitmap(SplitType.Kilometer, v);
                } else {
                    // The resource lookup uses the full name, extension included, not the stripped
                    // one.
                    Drawable drawable = AppUtils.loadIcon(resourceName);
                    if (drawable != null)
                        bitmap = AppUtils.toBitmap(drawable);
                }
            }
        }
        // Only hits are cached, so a name that fails is tried again on every call.
        if (bitmap != null) bitmapCache.put(resourceName, bitmap);
        return bitmap;
    }

    /**
     * Does the same name dispatch as getIconBitmap but wraps a freshly rendered bitmap as a
     * drawable. It does not reuse bitmapCache, and its results go in their own cache.
     */
    static Drawable getIconDrawable(String resourceName) {
        Drawable result = drawableCache.get(resourceName);
        if (result != null) return result;

        String nameCopy = resourceName.split(Pattern.quote("."))[0];

        IntPair r1 = AppUtils.findRange(nameCopy, "icon_interval");
        if (r1.first != Integer.MAX_VALUE) {
            Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r1.second));
            if (v != null) {
                Bitmap bitmap = renderIconBitmap(SplitType.Interval, v);
                if (bitmap != null) result = AppUtils.toDrawable(bitmap);
            }
        } else {
            IntPair r2 = AppUtils.findRange(nameCopy, "icon_mile");
            if (r2.first != Integer.MAX_VALUE) {
                Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r2.second));
                if (v != null) {
                    Bitmap bitmap = renderIconBitmap(SplitType.Mile, v);
                    if (bitmap != null) result = AppUtils.toDrawable(bitmap);
                }
            } else {
                IntPair r3 = AppUtils.findRange(nameCopy, "icon_kilometer");
                if (r3.first != Integer.MAX_VALUE) {
                    Integer v = AppUtils.parseInteger(AppUtils.substringFrom(nameCopy, r3.second));
                    if (v != null) {
                        Bitmap bitmap = renderIconBitmap(SplitType.Kilometer, v);
                        if (bitmap != null) result = AppUtils.toDrawable(bitmap);
                    }
                } else
                    result = AppUtils.loadIcon(resourceName);

            }
        }
        if (result != null) drawableCache.put(resourceName, result);
        return result;
    }
}
