/*
 * Fills the largest circle that fits centred in the view, using a Paint set through setFillColor
 * and the size recorded by onSizeChanged.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class CircleView extends View {
	private int viewHeight;
	private int viewWidth;
	private Paint paint;

	CircleView(Context context) {
		super(context);
	}

	/**
	 * Each call replaces the Paint. Until the first call, paint is null.
	 */
	void setFillColor(int color) {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Uses integer halves of the size. For example, 200x100 gives centre (100, 50) and radius
		// 50, the smaller half.
		int centreX = viewWidth / 2;
		int centreY = viewHeight / 2;
		int radius;

		if (centreX < centreY) {
			radius = centreX;
		} else {
			radius = centreY;
		}

		canvas.drawCircle(centreX, centreY, radius, paint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldW, int oldH) {
		super.onSizeChanged(width, height, oldW, oldH);
		viewWidth = width;
		viewHeight = height;
	}
}
