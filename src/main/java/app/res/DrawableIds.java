/*
 * Holds one mutable static drawable resource id shared by all callers.
 */
package app.res;

public final class DrawableIds {
    public static int drawableResId = 2130837504;
}
