/*
 * FrameLayout whose onMeasure catches NullPointerException and IllegalStateException from the
 * framework measure. When both specs are bounded, it falls back to the sizes the specs carry;
 * otherwise it rethrows as FrameLayoutException, naming the owner and describing the specs.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class SafeFrameLayout extends FrameLayout {
	private final String owner;

	SafeFrameLayout(Context context) {
		super(context);
		// The simple class name of the context, used only in the rethrown message.
		this.owner = context.getClass().getSimpleName();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (NullPointerException | IllegalStateException ex) {
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

			// Fall back to the given sizes only when both specs are EXACTLY or AT_MOST
			if ((widthMode == View.MeasureSpec.EXACTLY ||
					widthMode == View.MeasureSpec.AT_MOST) && (heightMode == View.MeasureSpec.EXACTLY ||
					heightMode == View.MeasureSpec.AT_MOST)) {
				// For example, width EXACTLY 300 and height AT_MOST 500 measure as 300x500. If
				// either spec is UNSPECIFIED, the error is rethrown instead.
				setMeasuredDimension(
						View.MeasureSpec.getSize(widthMeasureSpec),
						View.MeasureSpec.getSize(heightMeasureSpec)
				);
			} else {
				throw new FrameLayoutException(AppUtils.format("ABFrameLayout.onMeasure, exception %s, owner %s, measureSpecs %s",
						ex.toString(),
						this.owner,
						AppUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec)
				), ex);
			}
		}
	}
}
