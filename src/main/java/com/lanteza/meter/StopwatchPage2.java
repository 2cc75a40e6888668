package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The graph page of the stopwatch: it holds the graph view for the pane's display mode, and keeps
 * it on the graph updater while it is shown, so the graph follows the current run.
 */
final class StopwatchPage2 extends FrameLayout {
	private int stopwatchIndex = -1;
	private GraphView2 graphView;

	StopwatchPage2(final Context context) {
		super(context);
	}

	/**
	 * Sets the graph shown and creates its view. The speed and pace kinds follow the active
	 * activity, as speed for speed-based activities and as pace otherwise.
	 */
	void setSettings(final MetricGraphType mode) {
		// The old view is detached before removal so the updater stops feeding a view that is no
		// longer shown.
		if (graphView != null) {
			graphView.detachFromUpdater();
			removeView(graphView);
		}
		final Activity2 activity = RunModel.getActiveActivity();
		// With no active activity the speed form is used.
		final boolean preferSpeed = (activity == null) || activity.isSpeedBased();
		graphView = GraphView2.createGraphView(GraphView2.resolveGraphKind(mode, preferSpeed), getContext());
		if (graphView != null) {
			addView(graphView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// When not yet attached, onAttachedToWindow attaches the view later, so it is attached
			// once either way.
			if (isAttachedToWindow()) {
				graphView.attachToUpdater(true);
			}
		}
	}

	/// Sets the index of the pane among the stopwatch pages
	void setStopwatchIndex(final int index) {
		stopwatchIndex = index;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (graphView != null) {
			graphView.attachToUpdater(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detached before super so the updater is released while the view is still in the window.
		if (graphView != null) {
			graphView.detachFromUpdater();
		}
		super.onDetachedFromWindow();
	}
}
