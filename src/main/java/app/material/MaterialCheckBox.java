package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.u_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.r_2;

import styling.StyledResources;

import ads.resources.FontSpec;
import ads.resources.GattCharacteristic;
import ads.resources.MessageDialog;

import app.theme.ThemeResolver;

import ui.colors.ThemeColors;

/**
 * Checkbox that can tint its button from theme colors instead of a tint given in attributes.
 */
public class MaterialCheckBox extends u_2 {
    private static final int DEF_STYLE_RES = FontSpec.t;
    /**
     * Row order must match the indices filled in checkboxColors below.
     */
    private static final int[][] ENABLED_CHECKED_STATES =
            new int[][]{
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, MessageDialog.D);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay-wrapped context goes to super, so getContext() below returns the wrapped one
        // and styled attributes resolve against the overlay.
        super(ThemeResolver.wrapWithOverlay(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        Context context2 = getContext();

        TypedArray a =
                r_2.i(
                        context2,
                        attrs,
                        GattCharacteristic.r3,
                        defStyleAttr,
                        DEF_STYLE_RES
                );

        // The explicit tint is applied only when the attribute is present.
        if (a.hasValue(GattCharacteristic.s3)) {
            d_2.d(
                    this,
                    StyledResources.getColorStateList(
                            context2,
                            a,
                            GattCharacteristic.s3
                    )
            );
        }

        useMaterialThemeColors = a.getBoolean(GattCharacteristic.t3, false);

        // Recycled after the last read; the array must not be used past this point.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the theme tint only when d_2.b returns null, so a tint already set from
        // attributes is kept.
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * The flag is stored even when false, so a later attach does not reapply the theme tint.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            d_2.d(this, getMaterialThemeColorsTintList());
        } else {
            d_2.d(this, null);
        }
    }

    @NonNull
    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once per view and cached; later theme changes are not picked up.
        if (materialThemeColorsTintList == null) {

            int colorPrimary = ThemeColors.getViewThemeColor(this, MessageDialog.f);
            int colorControlActivated = ThemeColors.getViewThemeColor(this, MessageDialog.i);
            int colorOnSurface = ThemeColors.getViewThemeColor(this, MessageDialog.l);

            int[][] checkboxStates = ENABLED_CHECKED_STATES;
            int[] checkboxColors = new int[checkboxStates.length];
            // Enabled checked checkbox.
            checkboxColors[0] = ThemeColors.blendColors(colorOnSurface, colorPrimary, 1f);
            // Enabled unchecked checkbox.
            checkboxColors[1] = ThemeColors.blendColors(colorOnSurface, colorControlActivated, 0.54f);
            // Disabled checked checkbox.
            checkboxColors[2] = ThemeColors.blendColors(colorOnSurface, colorControlActivated, 0.38f);
            // Disabled unchecked checkbox.
            checkboxColors[3] = ThemeColors.blendColors(colorOnSurface, colorControlActivated, 0.38f);

            materialThemeColorsTintList = new ColorStateList(checkboxStates, checkboxColors);
        }
        return materialThemeColorsTintList;
    }


}
