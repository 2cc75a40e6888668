/*
 * Three icon ids held as compile-time constants, inlined into any caller.
 */
package ui.res;

public final class DrawableIds {
    public static final int iconPrimary = 2131230907;
    public static final int iconSecondary = 2131231087;
    public static final int iconTertiary = 2131231167;
}
