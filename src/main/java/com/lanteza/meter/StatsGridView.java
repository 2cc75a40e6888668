/*
 * Shows label/value pairs in a grid built from nested LinearLayouts, with a row of small labels
 * above a row of larger values for each grid row. Callers set items, itemsPerRow and maxRows, then
 * call populate. populate asks a ServerRun for entries, trims them to the row limit, sizes the
 * grid, rebuilds every child view and fills the cells in reading order. The setters only store
 * values, so nothing changes on screen until the next populate.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Composite view for displaying statistics in one or more rows.
 */
final class StatsGridView extends LinearLayout {
	/**
	 * Number of grid rows from the last populate; 0 when it had no entries.
	 */
	private int rowCount;

	private ArrayList<ArrayList<StyledTextView2>> labelViews;

	private ArrayList<ArrayList<StyledTextView2>> valueViews;

	private ArrayList<MetricType4> items;

	private int itemsPerRow;

	private int maxRows;

	private int verticalSpacing;

	private int horizontalSpacing;

	private int columnCount;

	private TextStyler smallFont;

	private TextStyler largeFont;

	/**
	 * Held weakly so the view does not keep the context alive; rebuildGrid reads it each time it
	 * creates child views.
	 */
	private WeakReference<Context> contextRef;

	int getRowCount() {
		return rowCount;
	}

	void setItemsPerRow(int value) {
		itemsPerRow = value;
	}

	void setMaxRows(int value) {
		maxRows = value;
	}

	private Context getHostContext() {
		return contextRef != null ? contextRef.get() : null;
	}

	private void initialize(Context context) {
		contextRef = new WeakReference<Context>(context);
		setOrientation(LinearLayout.VERTICAL);
		verticalSpacing = AppUtils.dpToPx(4f);
		horizontalSpacing = AppUtils.dpToPx(2f);
		smallFont = AppUtils.textStyle(14f, false);
		largeFont = AppUtils.textStyle(16f, true);
	}

	/**
	 * Writes one cell, silently ignoring row or column indexes outside the current grid.
	 */
	private void setCellText(String label, String value, int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && rowIndex < AppUtils.sizeOf(labelViews)) {
			ArrayList<StyledTextView2> labelRow = labelViews.get(rowIndex);
			ArrayList<StyledTextView2> valueRow = valueViews.get(rowIndex);
			if (columnIndex >= 0 && columnIndex < AppUtils.sizeOf(labelRow)) {
				labelRow.get(columnIndex).setText(label);
				valueRow.get(columnIndex).setText(value);
			}
		}
	}

	/**
	 * Discards all children and both view lists, then creates rowCount rows of columnCount
	 * equal-weight cells; with rowCount 0 it leaves the grid empty.
	 */
	private void rebuildGrid() {
		Context context = getHostContext();
		removeAllViews();
		labelViews = new ArrayList<ArrayList<StyledTextView2>>();
		valueViews = new ArrayList<ArrayList<StyledTextView2>>();

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			ArrayList<StyledTextView2> labelRow = new ArrayList<StyledTextView2>();
			ArrayList<StyledTextView2> valueRow = new ArrayList<StyledTextView2>();

			LinearLayout labelLayout = new LinearLayout(context);
			labelLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			labelParams.setMargins(0, verticalSpacing, 0, 0);
			rowLayout.addView(labelLayout, labelParams);

			LinearLayout valueLayout = new LinearLayout(context);
			valueLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every label row gets top spacing but only the last value row gets bottom spacing, so
			// rows are separated by a single gap.
			if (rowIndex == rowCount - 1) {
				valueParams.setMargins(0, 0, 0, verticalSpacing);
			}
			rowLayout.addView(valueLayout, valueParams);

			for (int colIndex = 0; colIndex < columnCount; colIndex++) {
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.MATCH_PARENT, 1f);
				// Inner edges get the horizontal gap and outer edges none; a single column takes
				// the first branch and keeps only a right margin.
				if (colIndex == 0) {
					cellParams.setMargins(0, 0, horizontalSpacing, 0);
				} else if (colIndex == columnCount - 1) {
					cellParams.setMargins(horizontalSpacing, 0, 0, 0);
				} else {
					cellParams.setMargins(horizontalSpacing, 0, horizontalSpacing, 0);
				}

				StyledTextView2 labelView = new StyledTextView2(context);
				labelView.setStyle(smallFont);
				labelView.setTextColor(AppUtils.defaultTextColor());
				labelView.setGravity(Gravity.BOTTOM);
				labelLayout.addView(labelView, cellParams);
				labelRow.add(labelView);

				StyledTextView2 valueView = new StyledTextView2(context);
				valueView.setStyle(largeFont);
				valueView.setGravity(Gravity.TOP);
				valueLayout.addView(valueView, cellParams);
				valueRow.add(valueView);
			}

			labelViews.add(labelRow);
			valueViews.add(valueRow);
		}
	}

	void populate(ServerRun friend) {
		ArrayList<ServerRun.StatEntry> entries = friend.buildStatEntries(items);
		ArrayList<ServerRun.StatEntry> visibleItems = new ArrayList<ServerRun.StatEntry>();

		for (ServerRun.StatEntry entry : entries) {
			// With maxRows above 0, at most maxRows * itemsPerRow entries are kept; maxRows 0
			// means no limit.
			if (maxRows > 0 && visibleItems.size() >= maxRows * itemsPerRow) {
				break;
			}
			visibleItems.add(entry);
		}

		if (visibleItems.size() > 0) {
			columnCount = itemsPerRow;
			// Rounds up: 7 entries at 3 per row give 7/3 = 2, plus one for the remainder, so 3
			// rows, with the last holding one filled cell and two cells left unset. itemsPerRow
			// must be above 0 here, or the division throws ArithmeticException.
			rowCount = visibleItems.size() / columnCount;
			if (visibleItems.size() % columnCount != 0) {
				rowCount++;
			}

			rebuildGrid();

			for (int i = 0; i < visibleItems.size(); i++) {
				ServerRun.StatEntry entry = visibleItems.get(i);
				int rowIndex = i / columnCount;
				int colIndex = i % columnCount;
				setCellText(entry.getLabel(), entry.getValue(), rowIndex, colIndex);
			}
		} else {
			rowCount = 0;
			columnCount = 0;
			rebuildGrid();
		}
	}

	void setItems(ArrayList<MetricType4> value) {
		items = value;
	}

	/**
	 * Creates the stats grid view.
	 */
	StatsGridView(Context context) {
		super(context);
		initialize(context);
	}
}
