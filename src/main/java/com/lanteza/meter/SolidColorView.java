/*
 * Fills its whole bounds with one colour, using a Paint from setFillColor and the size stored by
 * onSizeChanged.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class SolidColorView extends View {
	private int viewHeight;
	private int viewWidth;
	private Paint paint;

	SolidColorView(Context context) {
		super(context);
	}

	/**
	 * Replaces the Paint on each call. Until the first call, paint is null.
	 */
	void setFillColor(int color) {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The size is 0x0 until onSizeChanged first runs, so nothing shows before layout.
		canvas.drawRect(0.0f, 0.0f, viewWidth, viewHeight, paint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldW, int oldH) {
		super.onSizeChanged(width, height, oldW, oldH);
		viewWidth = width;
		viewHeight = height;
	}
}
