/*
 * View that draws one Frame through a ChartPaths renderer inside its content bounds. setData()
 * swaps both and requests a redraw, and onDraw paints nothing until both are non-null.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;

final class GraphView extends BaseView {

    private Frame data;
    private ChartPaths renderer;

    GraphView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        data = null;
        renderer = null;
    }

    void setData(Frame theFrame, ChartPaths theRenderer) {
        data = theFrame;
        renderer = theRenderer;
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer != null && data != null) {
            renderer.drawSeries(canvas, data, getContentBounds());
        }
    }

}
