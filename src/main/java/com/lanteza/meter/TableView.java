package com.lanteza.meter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Sectioned table of TableCell rows. The data source gives the sections, their rows, headers and
 * footers; each row keeps its cell, which the data source is handed back to refill on reload.
 */
class TableView extends ListView {
	enum TableStyle {Plain, Grouped}

	/**
	 * Sections and rows are counted from 0. getSpanCount gives the number of sections and
	 * getItemType(section) the rows in one; getItemCount and getPosition give the number of cell
	 * kinds and the kind of a row. getItemSubtitle is a section's header text, getItemTitle its
	 * footer text.
	 */
	abstract static class TableDataSource {
		/**
		 * The cell may be null for a row that has none yet. Returning null makes the table use a
		 * plain TableCell.
		 */
		abstract TableCell bindItem(int section, int row, TableCell cell);

		abstract int getItemType(int section);

		int getSpanCount() {
			return 1;
		}

		int getItemCount() {
			return 1;
		}

		int getPosition(int section, int row) {
			return 0;
		}

		/**
		 * Row height in pixels; 0 keeps the cell's own height.
		 */
		int getRowHeight(int section, int row) {
			return 0;
		}

		boolean canSelectItem(int section, int row) {
			return true;
		}

		void onItemUpdated(int section, int row, TableCell cell) {
		}

		/**
		 * Long press on a row; true when it was handled.
		 */
		boolean canMoveItem(int section, int row, TableCell cell) {
			return false;
		}

		boolean isSectionHeader(int section) {
			return false;
		}

		String getItemTitle(int section) {
			return null;
		}

		String getItemSubtitle(int section) {
			return null;
		}

		View getHeaderView(int section) {
			return null;
		}

		View getFooterView(int section) {
			return null;
		}
	}

	/**
	 * A sample line with an optional count of remaining characters, shown under a section.
	 */
	static final class FooterView extends LinearLayout {
		private final TextView sampleView;
		private final TextView remainingView;

		FooterView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			int margin = AppUtils.dpToPx(15);
			setPadding(margin, AppUtils.dpToPx(8), margin, AppUtils.dpToPx(8));
			sampleView = new TextView(context);
			addView(sampleView);
			remainingView = new TextView(context);
			remainingView.setVisibility(GONE);
			addView(remainingView);
		}

		void setText(CharSequence text) {
			sampleView.setText(text);
		}

		/**
		 * 0 is transparent and 255 opaque.
		 */
		void setOpacity(int opacity) {
			// The value is clamped before scaling, so 128 gives about 0.5, 300 gives 1.0, and -5
			// gives 0.
			sampleView.setAlpha(Math.max(0, Math.min(255, opacity)) / 255.0f);
		}

		void setRemaining(int remaining) {
			remainingView.setText(String.valueOf(remaining));
			// The count stays visible once set. Nothing here hides it again.
			remainingView.setVisibility(VISIBLE);
		}
	}

	/**
	 * One list entry: a section header, a row or a section footer.
	 */
	private static final class Entry {
		static final int HEADER = 0;
		static final int ROW = 1;
		static final int FOOTER = 2;
		final int kind;
		final int section;
		/**
		 * Headers and footers carry row -1.
		 */
		final int row;

		Entry(int kind, int section, int row) {
			this.kind = kind;
			this.section = section;
			this.row = row;
		}
	}

	/**
	 * The item type of a plain row.
	 */
	static final int defaultType = Entry.ROW;
	private TableDataSource dataSource;
	private TableStyle style = TableStyle.Plain;
	private final ArrayList<Entry> entries = new ArrayList<>();
	/**
	 * Keyed by IntPacking.pack(section, row). A row whose view was never built has no key.
	 */
	private final SparseArray<TableCell> cells = new SparseArray<>();
	/**
	 * The kind (data source getPosition) each cell was made for; a cell is reused only for its kind.
	 * Weak keys: a cell that the table drops leaves this map with it.
	 */
	private final java.util.Map<TableCell, Integer> cellKinds = new java.util.WeakHashMap<>();
	private FooterView footerView;
	private final Adapter adapter = new Adapter();
	/** The data source is first asked for its rows at the first measure, as its owner sets them up after setting it. */
	private boolean rebuildPending;

	TableView(Context context) {
		super(context);
		setDividerHeight(1);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Entry entry = entryAt(position);
				// The cell may still be null when the row's view has not been built.
				if (entry != null && entry.kind == Entry.ROW && dataSource != null
						&& dataSource.canSelectItem(entry.section, entry.row)) {
					dataSource.onItemUpdated(entry.section, entry.row, cellFor(entry));
				}
			}
		});
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Entry entry = entryAt(position);
				// The long press is consumed only when canMoveItem returns true. Otherwise the
				// list treats it as unhandled.
				return entry != null && entry.kind == Entry.ROW && dataSource != null
						&& dataSource.canMoveItem(entry.section, entry.row, cellFor(entry));
			}
		});
	}

	void setDataSource(TableDataSource dataSource) {
		this.dataSource = dataSource;
		// The rebuild waits for the next measure, which requestLayout brings about.
		rebuildPending = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rebuildPending) {
			// The flag is cleared before rebuilding. If the adapter change leads to another
			// measure, that measure does not rebuild again.
			rebuildPending = false;
			rebuild();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	TableStyle getStyle() {
		return style;
	}

	/**
	 * Grouped tables set their sections apart on a gray background.
	 */
	void setStyle(TableStyle style) {
		this.style = style;
		setBackgroundColor(style == TableStyle.Grouped ? Colors.lightGrayColor : Colors.whiteColor);
		// Existing cells are restyled here; cells made later get the style in bindCell.
		for (int i = 0; i < cells.size(); i++) {
			cells.valueAt(i).setTableViewStyle(style);
		}
	}

	/**
	 * Drops the data source and the cells; the table shows nothing afterwards.
	 */
	void release() {
		dataSource = null;
		entries.clear();
		cells.clear();
		footerView = null;
		adapter.notifyDataSetChanged();
	}

	FooterView obtainFooterView() {
		if (footerView == null) {
			footerView = new FooterView(getContext());
		}
		return footerView;
	}

	void selectRow(int section, int row, boolean animated) {
		int position = positionOf(section, row);
		if (position >= 0) {
			// Selecting a row switches the list to single choice, and it stays that way.
			setChoiceMode(CHOICE_MODE_SINGLE);
			setItemChecked(position, true);
			scrollTo(position, animated);
		}
	}

	void scrollToRow(int section, int row, boolean animated) {
		int position = positionOf(section, row);
		if (position >= 0) {
			scrollTo(position, animated);
		}
	}

	private void scrollTo(int position, boolean animated) {
		if (animated) {
			smoothScrollToPosition(position);
		} else {
			setSelection(position);
		}
	}

	/**
	 * The data source must already have dropped the row; the cells after it move up by one.
	 */
	void deleteRow(int section, int row) {
		// Example: deleting row 2 of section 1 keeps rows 0 and 1 and drops row 2's cell. Row 3's
		// cell moves to row 2's key. Other sections are untouched.
		SparseArray<TableCell> kept = new SparseArray<>();
		for (int i = 0; i < cells.size(); i++) {
			int key = cells.keyAt(i);
			int s = IntPacking.highWord(key);
			int r = IntPacking.lowWord(key);
			if (s != section || r < row) {
				kept.put(key, cells.valueAt(i));
			} else if (r > row) {
				kept.put(IntPacking.pack(s, r - 1), cells.valueAt(i));
			}
		}
		// Copied back into the same array because the field is final.
		cells.clear();
		for (int i = 0; i < kept.size(); i++) {
			cells.put(kept.keyAt(i), kept.valueAt(i));
		}
		// The rebuild refills the moved cells, but only those whose kind still matches.
		rebuild();
	}

	/**
	 * Asks the data source again for every section, row and cell.
	 */
	static void reloadData(TableView table) {
		if (table != null) {
			table.rebuild();
		}
	}

	/**
	 * The whole table is reloaded; the section is not used.
	 */
	static void reloadSection(TableView table, int section) {
		reloadData(table);
	}

	/**
	 * Refills one row's cell in place.
	 */
	static void reloadRow(TableView table, int section, int row) {
		if (table != null && table.dataSource != null) {
			// Only a cell that already exists is refilled. Other rows get their cell when getView
			// asks for it.
			TableCell cell = table.cells.get(IntPacking.pack(section, row));
			if (cell != null) {
				table.bindCell(section, row, cell);
			}
			// The adapter is notified even when the row had no cell.
			table.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The row's cell, or null when the row has none yet.
	 */
	/**
	 * The cells made so far, one per row that has been shown.
	 */
	ArrayList<TableCell> getCells() {
		ArrayList<TableCell> list = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			list.add(cells.valueAt(i));
		}
		return list;
	}

	static TableCell cellAt(TableView table, int section, int row) {
		return (table != null) ? table.cells.get(IntPacking.pack(section, row)) : null;
	}

	static void clearSelection(TableView table) {
		if (table != null) {
			table.clearChoices();
			table.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Always section 0, without animation.
	 */
	static void scrollToRow(TableView table, int row) {
		if (table != null) {
			table.scrollToRow(0, row, false);
		}
	}

	/**
	 * Cells of rows that still exist are refilled; the others are dropped.
	 */
	private void rebuild() {
		entries.clear();
		// Cloned before clearing so the old cells can still be found by key.
		SparseArray<TableCell> previous = cells.clone();
		cells.clear();
		if (dataSource != null) {
			int sectionCount = dataSource.getSpanCount();
			for (int section = 0; section < sectionCount; section++) {
				// A header entry exists only when a view or text is given; footers follow the same
				// rule.
				if (dataSource.getHeaderView(section) != null || dataSource.getItemSubtitle(section) != null) {
					entries.add(new Entry(Entry.HEADER, section, -1));
				}
				int rowCount = dataSource.getItemType(section);
				for (int row = 0; row < rowCount; row++) {
					entries.add(new Entry(Entry.ROW, section, row));
					TableCell cell = previous.get(IntPacking.pack(section, row));
					// A cell not in cellKinds gives null and never matches, so it is dropped.
					// getView then builds a new one.
					if (cell != null && Integer.valueOf(dataSource.getPosition(section, row)).equals(cellKinds.get(cell))) {
						bindCell(section, row, cell);
					}
				}
				if (dataSource.getFooterView(section) != null || dataSource.getItemTitle(section) != null) {
					entries.add(new Entry(Entry.FOOTER, section, -1));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private Entry entryAt(int position) {
		// Out-of-range positions give null rather than throwing.
		return (position >= 0 && position < entries.size()) ? entries.get(position) : null;
	}

	private int positionOf(int section, int row) {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.kind == Entry.ROW && entry.section == section && entry.row == row) {
				return i;
			}
		}
		return -1;
	}

	private TableCell cellFor(Entry entry) {
		return cells.get(IntPacking.pack(entry.section, entry.row));
	}

	/**
	 * The data source gets the row's previous cell, if any, and may return it refilled or a new
	 * one, which then replaces it.
	 */
	private TableCell bindCell(int section, int row, TableCell reuse) {
		int key = IntPacking.pack(section, row);
		TableCell cell = dataSource.bindItem(section, row, reuse);
		// A null result becomes a plain cell, so getView always has a view to return.
		if (cell == null) {
			cell = new TableCell(getContext());
		}
		cell.setTableViewStyle(style);
		// The recorded kind is what rebuild checks before reusing this cell.
		cellKinds.put(cell, dataSource.getPosition(section, row));
		int height = dataSource.getRowHeight(section, row);
		// Zero or negative heights leave the cell's own height.
		if (height > 0) {
			cell.setMinimumHeight(height);
		}
		cells.put(key, cell);
		return cell;
	}

	private View sectionText(String text, boolean header) {
		TextView view = new TextView(getContext());
		int margin = AppUtils.dpToPx(15);
		// Headers get more space above, footers more below, so each sits next to its section.
		view.setPadding(margin, AppUtils.dpToPx(header ? 16 : 6), margin, AppUtils.dpToPx(header ? 6 : 16));
		view.setText(text);
		return view;
	}

	private final class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only rows are enabled, so headers and footers take no clicks or long presses.
			return entries.get(position).kind == Entry.ROW;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Views are kept per row rather than recycled by the list, so the list gets no
		 * convertView to reuse.
		 */
		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entry entry = entries.get(position);
			View view;
			if (entry.kind == Entry.ROW) {
				TableCell cell = cellFor(entry);
				view = (cell != null) ? cell : bindCell(entry.section, entry.row, null);
			} else if (entry.kind == Entry.HEADER) {
				// The data source is asked each time the view is built. Without a header view, a
				// new text view is made on every call.
				view = dataSource.getHeaderView(entry.section);
				if (view == null) {
					view = sectionText(dataSource.getItemSubtitle(entry.section), true);
				}
			} else {
				view = dataSource.getFooterView(entry.section);
				if (view == null) {
					view = sectionText(dataSource.getItemTitle(entry.section), false);
				}
			}
			// A kept cell can still belong to another parent, and adding a view that has a parent
			// throws IllegalStateException. It is detached first.
			if (view.getParent() instanceof ViewGroup && view.getParent() != parent) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return view;
		}
	}
}
