package theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Looks up theme attributes of a context's theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {}

    /**
     * Returns the attribute's value, or null when the theme does not define it.
     */
    public static TypedValue resolve(Context context, int attributeResId) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references to the final value.
        if (context.getTheme().resolveAttribute(attributeResId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Returns the attribute's value, and throws IllegalArgumentException naming the caller when the
     * theme does not define it.
     */
    public static TypedValue resolveRequired(Context context, int attributeResId, String errorMessageComponent) {
        TypedValue typedValue = resolve(context, attributeResId);
        if (typedValue == null) {
            // getResourceName throws Resources.NotFoundException for an id that names no resource.
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme.",
                    errorMessageComponent, context.getResources().getResourceName(attributeResId)));
        }
        return typedValue;
    }

    public static TypedValue resolveRequired(View componentView, int attributeResId) {
        // getCanonicalName is null for anonymous and local classes, so the message then reads
        // "null".
        return resolveRequired(componentView.getContext(), attributeResId, componentView.getClass().getCanonicalName());
    }
}
