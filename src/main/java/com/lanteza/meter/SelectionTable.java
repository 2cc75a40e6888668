package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A single-column list of selectable rows. The currently selected row
 * shows a check mark, and rows can carry their own text colour and image.
 * A {@link SelectionSource} provides the selection and receives the
 * user's choice.
 */
final class SelectionTable extends MeterBaseView {

	abstract static class SelectionSource {
		abstract void select(int stringId);

		/// @return Key of the selected row. Null means nothing selected.
		abstract Integer getSelectedValue();

		// Color of the item text. Null means to use default color.
		abstract Integer getTextColor(int stringId);

		// Image shown in the row. Null means no image.
		abstract Drawable getAccessoryImage(int stringId);
	}

	SelectionTable(final Context context) {
		super(context);
		rows = SortedItemList.create();
	}

	/**
	 * Returns the sorted position of the source's selected key, or -1 when there is no source or
	 * no selection.
	 */
	private int selectedIndex() {
		int result = -1;
		
		if (source != null) {
			Integer selectedStringId = source.getSelectedValue();
			
			if (selectedStringId != null) {
				result = rows.getOrderByKey(selectedStringId);
			}
		}
			
		return result;
	}

	@Override
	TableCell resolveItem(final int sectionIndex, final int itemIndex, TableCell cell) {
		int stringId;
		boolean isChecked;
		Integer textColor = null;
		Drawable accessoryImage = null;
		
		// Create a new cell when none is given for reuse
		if (cell == null) {
			Context context = this.getContext();
			
			if (context != null) {
				cell = new TableCell(context);
			} else {
				cell = null;
			}
		}
			
		if (cell != null) {
			stringId = rows.getKeyByOrder(itemIndex);
			cell.setText(rows.getTextByOrder(itemIndex));

			if (source != null) {
				Integer selectedStringId = source.getSelectedValue();
				// The comparison unboxes selectedStringId, so it compares values rather than
				// references.
				isChecked = (selectedStringId != null) && (rows.getKeyByOrder(itemIndex) == selectedStringId);
				textColor = source.getTextColor(stringId);
				accessoryImage = source.getAccessoryImage(stringId);
			} else {
				isChecked = false;
			}
			
			TableCell.AccessoryType accessoryType = (isChecked ?
					TableCell.AccessoryType.Checkmark :
					TableCell.AccessoryType.None
					);
			cell.setAccessoryType(accessoryType);

			// Colour and image are only set when they are non-null. A reused cell therefore keeps
			// any colour or image it had before.
			if (textColor != null) {
				cell.setTextColor(textColor);
			}
			
			if (accessoryImage != null) {
				cell.setImage(accessoryImage);
			}
		}
			
		return cell;
	}

	@Override
	void bindItem(final int sectionIndex, final int itemIndex, final TableCell cell) {
		int selectedIndex = this.selectedIndex();

		// Remove checkmark on the current selection
		if (selectedIndex >= 0) {
			TableView tableView = this.getView();
			int sectionNumber = 0;
			TableCell selectedCell = TableView.cellAt(tableView, sectionNumber, selectedIndex);
			
			if (selectedCell != null) {
				selectedCell.setAccessoryType(TableCell.AccessoryType.None);
			}
		}
			
		// Show the checkmark on new selection
		cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
		
		if (this.source != null) {
			int stringId = rows.getKeyByOrder(itemIndex);
			source.select(stringId);
		}
	}

	@Override
	int columnCount() {
		return 1;
	}

	@Override
	int itemTypeAt(final int columnIndex) {
		int typeCount = rows.size();
		return typeCount;
	}

	@Override
	int measureSpan(final int groupIndex, final int columnIndex) {
		return 0;
	}

	/**
	 * rows is null after this call, so setRowTitle and the resolve calls must not be used
	 * afterwards.
	 */
	@Override
	void release() {
		this.source = null;

		rows = null;

		super.release();
	}

	void setRowTitle(final int stringId, final CharSequence title) {
		this.rows.addText(stringId, title);
	}

	void setSource(final SelectionSource source) {
		this.source = source;
	}

	@Override
	int itemCount() {
		return 1;
	}

	@Override
	void onResume() {
		TableView tableView = this.getView();
		
		// Cancel previous current selections, if any
		TableView.clearSelection(tableView);
		
		int current = this.selectedIndex();
		if (current >= 0) {
			int sectionIndex = 0;
			tableView.selectRow(sectionIndex, current, true);
		}
	}

	private SortedItemList rows;

	private SelectionSource source;
}
