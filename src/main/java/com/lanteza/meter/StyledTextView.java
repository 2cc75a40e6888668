/*
 * Button whose text size and typeface come from a TextStyler; applyStyle keeps the styler and sets
 * the size in scaled pixels (sp).
 */
package com.lanteza.meter;

import android.content.Context;
import android.util.TypedValue;

class StyledTextView extends androidx.appcompat.widget.AppCompatButton {
	private TextStyler style;

	StyledTextView(final Context context) {
		super(context);
		init(context);
	}

	void applyStyle(final TextStyler style) {
		this.style = style;

		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getSize());
		super.setTypeface(style.getTypeface());
	}

	private void init(final Context context) {
	}
}
