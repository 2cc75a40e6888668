/*
 * Base fragment whose whole content is a TableView, with each of the table's data-source queries
 * forwarded to an overridable hook on the fragment. Subclasses must supply item binding, updates,
 * counts, column count and view types. Selection, long press, headers, titles, subtitles and
 * header or footer views have defaults: selectable, false, no header, and null. The table lives
 * from onCreateView until onDestroy, which releases it.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class GridSelectionFragment extends ObservingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = new TableView(getActivityContext());
		// The anonymous data source calls back through GridSelectionFragment.this, so every answer
		// reflects the subclass's state at query time. Several callbacks forward to hooks with
		// other names, such as getItemType to getSectionCount, getPosition to getItemViewType and
		// canMoveItem to onItemLongPress.
		contentView.setDataSource(new TableView.TableDataSource() {
			@Override
			boolean canSelectItem(int row, int col) {
				return GridSelectionFragment.this.isItemSelectable(row, col);
			}

			@Override
			TableCell bindItem(int row, int col, TableCell view) {
				return GridSelectionFragment.this.getItemAt(row, col, view);
			}

			@Override
			void onItemUpdated(int row, int col, TableCell view) {
				GridSelectionFragment.this.setItemAt(row, col, view);
			}

			@Override
			boolean canMoveItem(int row, int col, TableCell view) {
				return GridSelectionFragment.this.onItemLongPress(row, col, view);
			}

			@Override
			int getItemCount() {
				return GridSelectionFragment.this.getItemCount();
			}

			@Override
			int getItemType(int section) {
				return GridSelectionFragment.this.getSectionCount(section);
			}

			@Override
			int getSpanCount() {
				return GridSelectionFragment.this.getColumnCount();
			}

			@Override
			boolean isSectionHeader(int row) {
				return GridSelectionFragment.this.isHeaderAt(row);
			}

			@Override
			int getPosition(int row, int col) {
				return GridSelectionFragment.this.getItemViewType(row, col);
			}

			@Override
			String getItemTitle(int section) {
				return GridSelectionFragment.this.getTitleAt(section);
			}

			@Override
			String getItemSubtitle(int section) {
				return GridSelectionFragment.this.getSubtitleAt(section);
			}

			@Override
			View getHeaderView(int section) {
				return GridSelectionFragment.this.getHeaderViewAt(section);
			}

			@Override
			View getFooterView(int section) {
				return GridSelectionFragment.this.getFooterViewAt(section);
			}
		});

		return contentView;
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment whose view was never created or was already released;
		// release() runs before the reference is dropped.
		if (contentView != null) {
			contentView.release();
			contentView = null;
		}

		super.onDestroy();
	}

	// Properties ////////////////////////////////////////////////////////////

	TableView getContentView() {
		// Null before onCreateView and after onDestroy.
		return contentView;
	}

	// Abstract ///////////////////////////////////////////////////////////////

	boolean isItemSelectable(int row, int col) {
		// By default every cell can be selected; override to refuse some.
		return true;
	}

	abstract TableCell getItemAt(int row, int col, TableCell view);

	abstract void setItemAt(int row, int col, TableCell view);

	boolean onItemLongPress(int row, int col, TableCell view)
	{
		// Returns false by default, so the table's canMoveItem answers false unless a subclass
		// overrides this.
		return false;
	}

	abstract int getItemCount();

	abstract int getSectionCount(int section);

	abstract int getColumnCount();

	boolean isHeaderAt(int row) {
		return false;
	}

	abstract int getItemViewType(int row, int col);

	String getTitleAt(int section) {
		return null;
	}

	String getSubtitleAt(int section) {
		return null;
	}

	View getHeaderViewAt(int section) {
		return null;
	}

	View getFooterViewAt(int section) {
		return null;
	}

	// Data ///////////////////////////////////////////////////////////////////

	private TableView contentView;
}
