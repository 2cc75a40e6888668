/*
 * Lays out graph rows in a vertical LinearLayout, giving each non-null row an equal share of the
 * height and putting a thin separator view between neighbours. The row and item lists exist only
 * while the view is attached: onAttachedToWindow creates them with slotCount null entries and
 * onDetachedFromWindow drops them. So setSlotCount must come before attachment, and setRow,
 * insertItem and the bulk methods take effect only in between. A weakly held listener is told of
 * each attach and detach.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A vertically stacked column of {@link GraphView2} rows with 1-pixel
 * separators between neighbours. Empty slots are skipped when the
 * children are rebuilt.
 */
final class PanelStack extends LinearLayout {
	private int slotCount;
	private static final int separatorHeight =
			AppUtils.dpToPx(1.0f);
	/**
	 * Held weakly so that this view does not keep its context or listener reachable.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<PanelListener> listenerRef;
	private ArrayList<GraphView2> rows;
	private ArrayList<MapStyles> pendingItems;

	PanelStack(Context context) {
		super(context);
		this.storeContext(context);
	}

	private Context currentContext() {
		Context context;
		
		if (contextRef != null) {
			context = this.contextRef.get();
		} else {
			context = null;
		}
		
		return context;
	}

	private void storeContext(Context context) {
		this.contextRef = new WeakReference<>(context);
	}

	private void rebuildChildren() {
		// Null slots are dropped first, so rows [A, null, B] lay out as A, separator, B with no
		// gap left for the empty slot.
		ArrayList<GraphView2> compactRows = new ArrayList<>();
		
		for (GraphView2 row : rows) {
			if (row != null) {
				compactRows.add(row);
			}
		}
			
		this.removeAllViews();
		
		int rowCount = compactRows.size();
		
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			GraphView2 row = compactRows.get(rowIndex);
			// Height 0 with weight 1 makes the rows split the height left after the fixed-height
			// separators equally.
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1.0f
			);
			this.addView(row, params);

			if (rowIndex < rowCount - 1) {
				Context context = this.currentContext();
				
				// If the context has been collected, rows are still added but without separators.
				if (context != null) {
					View separator = new View(context);
					int separatorColor = Colors.systemGray4;
				
					separator.setBackgroundColor(separatorColor);
				
					this.addView(
							separator,
							new LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									PanelStack.separatorHeight
							)
					);
				}
			}
		}
	}

	int getSlotCount() {
		return this.slotCount;
	}

	GraphView2 getRow(int index) {
		GraphView2 row;
		
		if (this.rows != null) {
			row = this.rows.get(index);
		} else {
			row = null;
		}
			
		return row;
	}

	void setSlotCount(int slotCount) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.slotCount = slotCount;
	}

	void setListener(PanelListener listener) {
		this.listenerRef = new WeakReference<>(listener);
	}

	/**
	 * @param newValue May be null.
	 */
	void setRow(GraphView2 newValue, int index) {
		if (rows == null) {
			return;
		}
			
		// An index outside the slot range is ignored rather than thrown.
		if ((index < 0) || (index >= rows.size())) {
			return;
		}
			
		rows.set(index, newValue);
		rebuildChildren();
	}

	void setTitleForAll(String value) {
		int rowCount = 0;
		
		if (this.rows != null) {
			rowCount = this.rows.size();
		}
			
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			GraphView2 view = this.rows.get(rowIndex);
			if (view != null) {
				view.setSeriesKey(value);
			}
		}
	}

	/**
	 * Enable/disable graph updates.
	 */
	void setEnabledForAll(boolean value) {
		if (rows == null) {
			return;
		}
			
		int rowCount = rows.size();
		
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			GraphView2 view = rows.get(rowIndex);
			
			if (view != null) {
				if (value) {
					view.attachToUpdater(true);
				} else {
					view.detachFromUpdater();
				}
			}
		}
	}

	/**
	 * Refreshes every row.
	 */
	void refreshAll() {
		if (rows == null) {
			return;
		}

		int rowCount = rows.size();

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			GraphView2 row = rows.get(rowIndex);

			if (row != null) {
				row.redraw();
			}
		}
	}

	void insertItem(MapStyles item, int index) {
		// Inserts rather than replaces, so later entries shift and the list grows by one; the
		// overlay goes to whichever row is at index. Both lists are non-null only while the view
		// is attached.
		pendingItems.add(index, item);
		GraphView2 graph = rows.get(index);
		
		if (graph != null) {
			graph.applyOverlay(item);
		}
	}

	abstract static class PanelListener {
		@SuppressWarnings("unused") void onAttached(PanelStack sender) { }
		@SuppressWarnings("unused") void onDetached(PanelStack sender) { }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		int backColor = Colors.whiteOpaque2;
		this.setBackgroundColor(backColor);

		// Lists are rebuilt on each attach, so rows set before a detach are not carried over.
		this.rows = new ArrayList<>();
		this.pendingItems = new ArrayList<>();
		
		for (int index = 0; index < slotCount; index++) {
			this.rows.add(null);
			this.pendingItems.add(null);
		}
			
		if (this.listenerRef != null) {
			PanelListener listener = this.listenerRef.get();
		
			if (listener != null) {
				listener.onAttached(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (this.listenerRef != null) {
			PanelListener listener = this.listenerRef.get();

			if (listener != null) {
				listener.onDetached(this);
			}
		}

		// Rows are redrawn before the views are removed and the lists dropped; the listener has
		// already been told of the detach.
		this.refreshAll();
		this.removeAllViews();
		
		this.rows = null;
		this.pendingItems = null;

		super.onDetachedFromWindow();
	}
}
