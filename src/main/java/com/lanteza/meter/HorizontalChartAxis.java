/*
 * Draws a horizontal axis strip: a filled plot area with short tick marks along its top and
 * centred titles along its bottom. setAreas must run after the ticks are built. It computes each
 * label's frame and removes ticks whose labels reach the plot edges or touch the previous kept
 * label. draw then reads those frames.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

abstract class HorizontalChartAxis extends ChartAxis
{
	private final Paint strokePaint;
	private final Paint fillPaint;

	HorizontalChartAxis(Frame bounds,
                        int tickCount,
                        DistanceUnit2 scale,
                        boolean useTimeLabels)
    {
		super(bounds, tickCount, scale, useTimeLabels);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(AppUtils.dpToPx(1.0f));
	}

	@Override 
	void draw(Canvas canvas) {
		Path strokePath;

		canvas.drawRect(getPlotArea().toRectF(), fillPaint);
		
		for (ValueItem item : getTicks()) {
			
			// Tick positions map from the axis bounds into the left area; a null result skips the
			// tick, and the mark runs MEDIUM_GAP down from the plot top.
			FloatVector2 translatedHeight = OverlayRenderer.mapPoint(FloatVector2.fromDoubles(toPosition(item.getHeight()), 0.0), getBounds(), getLeftArea());
			if (translatedHeight != null) {

                translatedHeight.y = getPlotArea().getTop();
                strokePath = new SafePath();
					
					strokePath.moveTo(translatedHeight.x, translatedHeight.y);
					translatedHeight.y += GraphView2.MEDIUM_GAP;
					strokePath.lineTo(translatedHeight.x, translatedHeight.y);
					
					canvas.drawPath(strokePath, strokePaint);
					
					if (item.isEnabled()) {
						canvas.drawText(item.getTitle(), item.getStyle().getLeft(), item.getStyle().getBottom(), getPaint());
					}
				}
		}
	}

	
	@Override void setAreas(Frame plotArea, Frame leftArea, Frame rightArea, View view) {

        super.setAreas(plotArea, leftArea, rightArea, view);

		ArrayList<ValueItem> ticks = getTicks();
		for (ValueItem item : ticks) {
			FloatVector2 p = OverlayRenderer.mapPoint(FloatVector2.fromDoubles(toPosition(item.getHeight()), 0.0), getBounds(), leftArea);
			if (p != null) {
				p.y = plotArea.getCenterY();
				// Centres the label on the mapped x and rests it on the plot bottom, then shrinks
				// it by SMALL_GAP on every side.
				double left = p.x - item.getTextLayout().width / 2.0;
				float padding = GraphView2.SMALL_GAP;
				item.setStyle(Frame.fromDoubles(left + padding, plotArea.getBottom() - item.getTextLayout().height + padding, item.getTextLayout().width - padding - padding, item.getTextLayout().height - padding - padding));
			}
		}
		
		// At each end, one tick is removed if its label reaches or crosses that edge of the plot.
		if (ticks.size() > 0) {
			if (ticks.get(0).getStyle().getLeft() <= plotArea.getLeft())
				ticks.remove(0);
		}
		
		if (ticks.size() > 0) {
			if (ticks.get(ticks.size() - 1).getStyle().getRight() >= plotArea.getRight())
				ticks.remove(ticks.size() - 1);
		}
		
		// drop ticks whose labels overlap the previous one
		int index = 1;
		// Each tick is compared with the last kept one, because index only advances when a tick is
		// kept. Labels spanning 10–40, 35–60 and 70–90 drop the middle one and keep the third.
		while (index < ticks.size()) {
			ValueItem first = ticks.get(index - 1);
			ValueItem second = ticks.get(index);
			
			if (first.getStyle().getRight() >= second.getStyle().getLeft())
				ticks.remove(index);
			else
				index++;
		}
}

	@Override
	void setSelected(boolean value) {
		super.setSelected(value);

		fillPaint.setColor(value ? Colors.gray48 : Colors.gray244);
		
		strokePaint.setColor(value ? Colors.systemGray3 : Colors.systemGray4);
	}
}
