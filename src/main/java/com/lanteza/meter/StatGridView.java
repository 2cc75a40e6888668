/*
 * Vertical layout that shows a run's stats as a grid of cells, each an icon followed by a label.
 * setColumnCount, setRowLimit and setItems configure it before bind. bind asks the run for entries
 * for the configured items, keeps those that have an icon up to the row limit, rebuilds the grid
 * and fills it row by row. The context is held weakly.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class StatGridView extends LinearLayout {
	/**
	 * Tint applied to every bound icon.
	 */
	private static final int activeColor = Colors.lightGrayColor;
	private static final int dimColor = Colors.redColor;

	private WeakReference<Context> contextRef;
	private TextStyler labelFont;
	private int columnCount;
	/**
	 * A value of zero or less means no limit on rows.
	 */
	private int rowLimit;
	private ArrayList<MetricType4> items;
	/**
	 * Parallel lists indexed by row and then column, which buildGrid replaces on every call.
	 */
	private ArrayList<ArrayList<ImageView>> iconViews;
	private ArrayList<ArrayList<StyledTextView2>> labelViews;

	private Context getHostContext() {
		if (this.contextRef != null) {
			return this.contextRef.get();
		}
		return null;
	}

	private void init(Context context) {
		this.contextRef = new WeakReference<>(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.labelFont = AppUtils.textStyle(14.0f, true);
	}

	/**
	 * Removes all existing children first, so each call starts a fresh grid.
	 */
	private void buildGrid(int rowCount, int columnCount) {
		Context context = getHostContext();
		this.removeAllViews();
		this.iconViews = new ArrayList<>();
		this.labelViews = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ArrayList<ImageView> rowIconViews = new ArrayList<>();
			ArrayList<StyledTextView2> rowLabelViews = new ArrayList<>();
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				LinearLayout cellLayout = new LinearLayout(context);
				cellLayout.setOrientation(LinearLayout.HORIZONTAL);
				// A zero width with weight 1 makes all the columns share the row width equally.
				linearLayout.addView(cellLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				ImageView iconView = new ImageView(context);
				int iconSizePx = AppUtils.dpToPx(16.0f);
				cellLayout.addView(iconView, new LinearLayout.LayoutParams(iconSizePx, iconSizePx));
				rowIconViews.add(iconView);
				StyledTextView2 styledTextView = new StyledTextView2(context);
				styledTextView.setStyle(this.labelFont);
				cellLayout.addView(styledTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				rowLabelViews.add(styledTextView);
			}
			this.iconViews.add(rowIconViews);
			this.labelViews.add(rowLabelViews);
		}
	}
	
	/**
	 * Out-of-range indices are ignored, so a call past the grid changes nothing.
	 */
	private void bindCell(Drawable icon, int tintColor, String label, int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= this.iconViews.size()) {
			return;
		}
		ArrayList<ImageView> imageViews = this.iconViews.get(rowIndex);
		ArrayList<StyledTextView2> styledTextViews = this.labelViews.get(rowIndex);
		if (columnIndex >= 0 && columnIndex < imageViews.size()) {
			ImageView imageView = imageViews.get(columnIndex);
			imageView.setImageDrawable(icon);
			imageView.setColorFilter(tintColor);
			StyledTextView2 styledTextView = styledTextViews.get(columnIndex);
			styledTextView.setText(label);
		}
	}

	StatGridView(Context context) {
		super(context);
		init(context);
	}
	
	void bind(ServerRun friend) {
		ArrayList<ServerRun.StatEntry> validEntries = new ArrayList<>();
		for (ServerRun.StatEntry entry : friend.buildStatEntries(this.items)) {
			// The limit is checked before the icon test, so with rowLimit 2 and columnCount 3 at
			// most 6 entries are kept.
			if (this.rowLimit > 0 && validEntries.size() >= this.rowLimit * this.columnCount) {
				break;
			}
			if (entry.getIcon() != null) {
				validEntries.add(entry);
			}
		}
		if (validEntries.size() > 0) {
			final int columnCount = this.columnCount;
			// columnCount must be positive here. The count rounds up: 7 entries in 3 columns give
			// 2 rows plus 1, and the last row has two empty cells.
			int numRows = validEntries.size() / columnCount;
			if (validEntries.size() % columnCount != 0) {
				numRows++;
			}
			this.buildGrid(numRows, columnCount);
			for (int i = 0; i < validEntries.size(); i++) {
				ServerRun.StatEntry entry = validEntries.get(i);
				// Fills cells row by row, so entry 4 in 3 columns goes to row 1, column 1.
				int rowIndex = i / columnCount;
				int columnIndex = i % columnCount;
				this.bindCell(entry.getIcon(), activeColor, entry.getShareText(), rowIndex, columnIndex);
			}
		} else {
			// With no entries that have icons, the grid is cleared to nothing.
			this.buildGrid(0, 0);
		}
	}
	
	void setColumnCount(int val) {
		this.columnCount = val;
	}

	void setRowLimit(int val) {
		this.rowLimit = val;
	}

	void setItems(ArrayList<MetricType4> val) {
		this.items = val;
	}
}
