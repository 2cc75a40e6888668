package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for grid screens: subclasses supply cells and layout counts, and this class bridges them
 * into the table view's data source.
 */
abstract class GridSelectionFragment extends ObservingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = new TableUtils(getActivityContext());
		// Each data source call forwards to the overridable method of this fragment, so subclasses
		// override those methods rather than the data source.
		contentView.setDataSource(new TableUtils.TableDataSource() {
			@Override
			boolean isItemSelectable(int row, int col) {
				return GridSelectionFragment.this.isItemSelectable(row, col);
			}

			@Override
			TableViewCell getItemAt(int row, int col, TableViewCell view) {
				return GridSelectionFragment.this.getItemAt(row, col, view);
			}

			@Override
			void setItemAt(int row, int col, TableViewCell view) {
				GridSelectionFragment.this.setItemAt(row, col, view);
			}

			@Override
			boolean onItemLongPress(int row, int col, TableViewCell view) {
				return GridSelectionFragment.this.onItemLongPress(row, col, view);
			}

			@Override
			int getItemCount() {
				return GridSelectionFragment.this.getItemCount();
			}

			@Override
			int getSectionCount(int section) {
				return GridSelectionFragment.this.getSectionCount(section);
			}

			@Override
			int getColumnCount() {
				return GridSelectionFragment.this.getColumnCount();
			}

			@Override
			boolean isHeaderAt(int row) {
				return GridSelectionFragment.this.isHeaderAt(row);
			}

			@Override
			int getItemViewType(int row, int col) {
				return GridSelectionFragment.this.getItemViewType(row, col);
			}

			@Override
			String getTitleAt(int section) {
				return GridSelectionFragment.this.getTitleAt(section);
			}

			@Override
			String getSubtitleAt(int section) {
				return GridSelectionFragment.this.getSubtitleAt(section);
			}

			@Override
			View getHeaderViewAt(int section) {
				return GridSelectionFragment.this.getHeaderViewAt(section);
			}

			@Override
			View getFooterViewAt(int section) {
				return GridSelectionFragment.this.getFooterViewAt(section);
			}
		});

		return contentView;
	}

	@Override
	public void onDestroy() {
		// The table is destroyed and dropped before the base teardown; getContentView returns null
		// afterwards.
		if (contentView != null) {
			contentView.destroy();
			contentView = null;
		}

		super.onDestroy();
	}

	// Properties ////////////////////////////////////////////////////////////

	TableUtils getContentView() {
		return contentView;
	}

	// Abstract ///////////////////////////////////////////////////////////////

	boolean isItemSelectable(int row, int col) {
		return true;
	}

	abstract TableViewCell getItemAt(int row, int col, TableViewCell view);

	abstract void setItemAt(int row, int col, TableViewCell view);

	boolean onItemLongPress(int row, int col, TableViewCell view)
	{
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

	private TableUtils contentView;
}
