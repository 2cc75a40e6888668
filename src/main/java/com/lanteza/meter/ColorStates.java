/*
 * Builds a two-state button tint: a disabled color taken from the theme, and the caller's color
 * for every other state.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.lanteza.meter.cycle.R;

final class ColorStates {
	@SuppressLint("ObsoleteSdkInt")
	static ColorStateList createButtonTint(Context context, int normalColor) {
		// ColorStateList takes the first state set that matches, so the negated enabled set must
		// come before the empty set, which matches any state and serves as the fallback.
		int[][] states = new int[2][];
		states[0] = disabledState;
		states[1] = emptyState;

		int[] colors = new int[2];
		colors[0] = disabledColor(context);
		colors[1] = normalColor;

		return new ColorStateList(states, colors);
	}

	private static int disabledColor(Context context) {
		TypedValue alphaValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alphaValue, true);
		float alpha = alphaValue.getFloat();
		int baseColor = getThemeColor(context, R.attr.colorButtonNormal);
		// The theme's disabled alpha scales the base color's own alpha. For example, 0.5 on an
		// opaque 255 gives round(127.5) = 128.
		int alphaValueByte = Math.round(alpha * Color.alpha(baseColor));
		return ColorUtils.setAlphaComponent(baseColor, alphaValueByte);
	}

	private static int getThemeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
		try {
			// This yields 0 when the attribute has no color. recycle runs in finally, so the
			// TypedArray is returned even if reading throws.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	private static final int[] disabledState = new int[]{-android.R.attr.state_enabled};
	private static final int[] pressedState = new int[]{android.R.attr.state_pressed};
	private static final int[] focusedState = new int[]{android.R.attr.state_focused};
	private static final int[] emptyState = new int[]{};
}
