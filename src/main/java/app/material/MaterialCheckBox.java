/*
 * A checkbox that applies a theme overlay before construction, takes an explicit button tint from
 * its attributes, and can instead tint itself from theme colors. The constructor reads the
 * attributes and records whether theme colors are wanted. The theme tint is applied when the view
 * is attached, and only if no tint is set by then. setUseMaterialThemeColors switches the tint on
 * demand, using a color list that each view builds once and caches.
 */
package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;

import app.theme.ThemeResolver;

import ui.colors.ThemeColors;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Row order matters: a ColorStateList uses the first row whose states all match, and row i
     * pairs with color i in getMaterialThemeColorsTintList. A negative attribute means that state
     * must be absent.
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
        // Defaults the style attribute to the theme's checkboxStyle.
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeResolver.wrapWithOverlay(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // getContext returns the context handed to super, which carries the overlay, so the
        // attributes below resolve against it.
        Context context2 = getContext();

        TypedArray a =
                ThemeEnforcement.obtainStyledAttributes(
                        context2,
                        attrs,
                        R.styleable.MaterialCheckBox,
                        defStyleAttr,
                        DEF_STYLE_RES
                );

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(
                            context2,
                            a,
                            R.styleable.MaterialCheckBox_buttonTint
                    )
            );
        }

        // Only remembered here; onAttachedToWindow applies it.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the theme tint only when getButtonTintList returns null, so a tint already set from
        // attributes is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Turning theme colors off clears the tint entirely, including one that came from the
            // buttonTint attribute.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    @NonNull
    private ColorStateList getMaterialThemeColorsTintList() {
        // Theme colors are resolved on the first call only; later calls return the cached list
        // even if the theme has since changed.
        if (materialThemeColorsTintList == null) {

            int colorPrimary = ThemeColors.getViewThemeColor(this, R.attr.colorPrimary);
            int colorControlActivated = ThemeColors.getViewThemeColor(this, R.attr.colorControlActivated);
            int colorOnSurface = ThemeColors.getViewThemeColor(this, R.attr.colorOnSurface);

            int[][] checkboxStates = ENABLED_CHECKED_STATES;
            // Sized from the state table so each of the four rows gets exactly one color.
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
