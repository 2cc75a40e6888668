package com.lanteza.meter;

import android.content.Context;
import android.view.View;

/**
 * A view that draws its own content; the content bounds are the whole view, from its origin.
 */
class BaseView extends View {
	/**
	 * The view is built from code only; no attribute set is passed to the superclass.
	 */
	BaseView(final Context context) {
		super(context);
	}

	/// Returns the area to draw in: the view's size, at the origin
	Frame getContentBounds() {
		// Always from the origin, so the bounds are in the view's own coordinates, not its
		// parent's.
		return Frame.of(0, 0, getWidth(), getHeight());
	}

	/// Asks for the view to be drawn again
	void redraw() {
		// This only marks the view; drawing happens on a later pass on the UI thread.
		invalidate();
	}
}
