/*
 * Draws a chart axis as a filled plot-area background, with a thin bar for each tick and an
 * optional text label beside it. setAreas has to run before draw, because it places each tick's
 * label frame (stored as its style) and drops ticks whose labels would touch the left area's edges
 * or crowd a neighbour. setSelected sets the colours of both the fill and the bar paint.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart axis with a shaded background, horizontal tick lines and tick labels.
 */
abstract class ShadedSeriesLayer extends ChartAxis {
    private final Paint fillPaint;
    private final Paint barPaint;

    ShadedSeriesLayer(Frame bounds, int minimumStep, DistanceUnit2 step, boolean elevationAxis) {
        super(bounds, minimumStep, step, elevationAxis);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Renders the tick lines and tick labels.
     *
     * @param canvas Canvas to draw on.
     */
    @Override
    void draw(Canvas canvas) {

        /*
         * Draw background
         */
        canvas.drawRect(getPlotArea().toRectF(), fillPaint);

        /*
         * Draw Y axis tick lines and heights.
         */
        ArrayList<ValueItem> ticks = getTicks();
        for (ValueItem tick : ticks) {
            // toPosition converts the tick value to chart coordinates and mapPoint maps them into
            // the left area; a tick that cannot be mapped is skipped.
            FloatVector2 tickLoc = FloatVector2.fromDoubles(0, toPosition(tick.getHeight()));
            tickLoc = OverlayRenderer.mapPoint(tickLoc, getBounds(), getLeftArea());
            if (tickLoc == null) {
                continue;
            }

            float delta = AppUtils.dpToPx(10);
            // The bar starts 10 dp inside the right area, spans the rest of that area's width, and
            // is 0.5 dp tall at the rounded tick y.
            Frame tickFrame = Frame.of(getRightArea().getLeft() + delta,
                    Math.round(tickLoc.y),
                    getRightArea().getWidth() - delta, AppUtils.dpToPx(0.5f));
            canvas.drawRect(tickFrame.toRectF(), barPaint);

            // Disabled ticks keep their bar but draw no label, and the frame's bottom is used as
            // the text baseline.
            if (tick.isEnabled()) {
                float left = tick.getStyle().getLeft();
                float bottom = tick.getStyle().getBottom();
                canvas.drawText(tick.getTitle(), left, bottom, getPaint());
            }
        }
    }

    /**
     * Lays out the tick label frames, then drops labels at the edges and labels that are too close together.
     */
    @Override
    void setAreas(Frame leftArea, Frame rightArea, Frame bounds, View view) {

        super.setAreas(leftArea, rightArea, bounds, view);

        /*
         * Update tick frames
         */
        ArrayList<ValueItem> ticks = getTicks();
        for (ValueItem tick : ticks) {
            FloatVector2 tickLoc = FloatVector2.fromDoubles(0, toPosition(tick.getHeight()));
            tickLoc = OverlayRenderer.mapPoint(tickLoc, getBounds(), rightArea);
            if (tickLoc == null) {
                continue;
            }
            // The label is right-aligned to the left area's right edge, centred on the tick y,
            // then inset by MEDIUM_GAP on every side. Example: width 40, height 20, gap 2, edge
            // 100 and y 50 give a frame at 62, 42 sized 36 by 16.
            float left = leftArea.getRight() - tick.getTextLayout().width;
            double top = tickLoc.y - tick.getTextLayout().height / 2.0;
            float delta = GraphView2.MEDIUM_GAP;
            tick.setStyle(Frame.fromDoubles(left + delta, top + delta, tick.getTextLayout().width - delta - delta, tick.getTextLayout().height - delta - delta));
        }

        /*
         * Remove ticks too close to edge.
         */
        if (ticks.size() > 0) {
            // Index 0 is treated as the lowest tick and is dropped if its label reaches the left
            // area's bottom. The last tick is dropped in the same way at the top, so at most one
            // tick is removed at each end.
            final Frame bottomMost  = ticks.get(0).getStyle();
            if (bottomMost.getBottom() >= leftArea.getBottom()) {
                ticks.remove(0);
            }
        }
        if (ticks.size() > 0) {
            final Frame topMost  = ticks.get(ticks.size() - 1).getStyle();
            if (topMost.getTop() <= leftArea.getTop()) {
                ticks.remove(ticks.size() - 1);
            }
        }

        /*
         * Remove ticks too close together.
         */
        boolean nextPass = true;
        while (nextPass) {
            nextPass = false;
            for (int i = 1; i < ticks.size(); i++) {
                ValueItem tick0 = ticks.get(i);
                ValueItem tick1 = ticks.get(i -  1);
                // A positive value means tick i's label bottom lies below tick i-1's label top.
                // Above 4 px tick i is removed and the scan restarts: a bottom of 106 against a
                // top of 100 removes it, while 103 keeps it. Each pass removes one tick, so the
                // loop ends.
                double overlap = tick0.getStyle().getBottom() - tick1.getStyle().getTop();
                if (overlap > 4) {
                    ticks.remove(i);
                    nextPass = true;
                    break;
                }
            }
        }
    }

    @Override
    void setSelected(boolean selected) {
        super.setSelected(selected);
        fillPaint.setColor(selected ? Colors.blackOpaque : Colors.whiteOpaque2);
        barPaint.setColor(selected ? Colors.systemGray3 : Colors.systemGray4);
    }
}
