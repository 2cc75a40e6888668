package ui.colors;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import theme.ThemeAttributes;

public class ThemeColors {

    /**
     * Scales a color's alpha by a factor given on a 0 – 255 scale.
     *
     * @param color        the base color
     * @param alphaPercent the scale factor (0 = fully transparent,
     *                     255 = alpha unchanged)
     * @return a new color with the alpha adjusted
     */
    public static int withAlpha(int color, int alphaPercent) {
        int alpha = Color.alpha(color);
        // Integer division rounds down; for example alpha 200 with factor 128 gives 25600 / 255 =
        // 100.
        int newAlpha = (alpha * alphaPercent) / 255;
        return ColorUtils.setAlphaComponent(color, newAlpha);
    }

    /**
     * Resolves a color from a theme attribute. If the attribute cannot be
     * resolved, returns the provided fallback color.
     *
     * @param ctx     the context
     * @param attrRes the theme attribute to look up
     * @param fallbackColor color returned when the attribute is missing
     * @return the resolved color int
     */
    public static int getThemeColor(Context ctx, int attrRes, int fallbackColor) {
        TypedValue tv = ThemeAttributes.resolve(ctx, attrRes);
        if (tv != null) {
            // A null TypedValue means the attribute did not resolve, and only then is the fallback
            // used.
            return resolveColor(ctx, tv);
        }
        return fallbackColor;
    }

    /**
     * Returns the color defined by a theme attribute.
     *
     * @param ctx        the context
     * @param attrRes     the theme attribute to resolve
     * @param debugReason description passed on to the attribute lookup
     * @return the resolved color int
     */
    public static int getColorFromAttr(Context ctx, int attrRes, String debugReason) {
        // Unlike getThemeColor, this has no fallback; the required lookup decides what happens
        // when the attribute is missing.
        TypedValue tv = ThemeAttributes.resolveRequired(ctx, attrRes, debugReason);
        return resolveColor(ctx, tv);
    }

    /**
     * Resolves a color from a theme attribute applied on the given view.
     *
     * @param view     the view whose theme is used
     * @param attrRes  the theme attribute to resolve
     * @return the resolved color int
     */
    public static int getViewThemeColor(View view, int attrRes) {
        TypedValue tv = ThemeAttributes.resolveRequired(view, attrRes);
        return resolveColor(view.getContext(), tv);
    }

    /**
     * Resolves a color from a theme attribute, or falls back to a default color
     * if the attribute is not defined.
     *
     * @param view       the view whose theme is used
     * @param attrRes    the theme attribute to try first
     * @param fallbackColor the color to return if the attribute is missing
     * @return the resolved or fallback color int
     */
    public static int getViewColorOrDefault(View view, int attrRes, int fallbackColor) {
        return getThemeColor(view.getContext(), attrRes, fallbackColor);
    }

    /**
     * Determines whether a color is "light" based on perceived luminance.
     *
     * @param color the color to check
     * @return {@code true} if the color luminance is greater than 0.5
     */
    public static boolean isColorLight(int color) {
        // Fully transparent black is never counted as light, whatever its computed luminance.
        return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /**
     * Composites a foreground color over a background color, accounting for
     * the foreground's own alpha channel.
     *
     * @param background the background color
     * @param foreground the foreground color (may have translucency)
     * @return the resulting composited color
     */
    public static int overlayColor(int background, int foreground) {
        // The foreground comes first because compositeColors takes the top layer first.
        return ColorUtils.compositeColors(
                        foreground,
                        background
                );
    }

    /**
     * Blends a foreground color over a background color, applying an opacity
     * factor to the foreground.
     *
     * @param background   the bottom layer color
     * @param foreground   the top layer color
     * @param opacity      the opacity (0.0 – 1.0) applied to the foreground alpha
     * @return the blended color
     */
    public static int blendColors(int background, int foreground, float opacity) {
        // For example foreground alpha 200 with opacity 0.5 gives alpha 100; opacity above 1 can
        // push the value past 255.
        int alpha = Math.round(Color.alpha(foreground) * opacity);
        int tempColor =
                ColorUtils.setAlphaComponent(foreground, alpha);
        return overlayColor(background, tempColor);
    }

    /**
     * Blends two theme colors resolved from a view, applying an opacity to the
     * top color.
     *
     * @param view         the view whose theme colors are resolved
     * @param bottomAttrRes the theme attribute for the bottom (background) color
     * @param topAttrRes    the theme attribute for the top (foreground) color
     * @param opacity       the opacity (0.0 – 1.0) applied to the top color alpha
     * @return the blended color
     */
    public static int blendViewColors(
            View view,
            int bottomAttrRes,
            int topAttrRes,
            float opacity
    ) {
        int bottomColor = getViewThemeColor(view, bottomAttrRes);
        int topColor = getViewThemeColor(view, topAttrRes);
        return blendColors(bottomColor, topColor, opacity);
    }

    /**
     * Resolves a color from a TypedValue, preferring a color resource over
     * a direct color data value.
     *
     * @param ctx the context
     * @param tv  the TypedValue to resolve
     * @return the resolved color int
     */
    private static int resolveColor(Context ctx, TypedValue tv) {
        // A non-zero resource id means the attribute refers to a color resource, which must be
        // looked up for the current configuration; otherwise data already holds the color.
        int resId = tv.resourceId;
        if (resId != 0) {
            int color =
                    ContextCompat.getColor(ctx, resId);
            return color;
        }
        return tv.data;
    }
}
