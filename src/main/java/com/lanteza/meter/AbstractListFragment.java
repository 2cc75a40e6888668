/*
 * Supplies a TableView as the screen's content and routes every data-source callback from that
 * view to overridable methods on this class. A subclass must implement bindItem, getItemCount,
 * getItemType and getPosition, and may override the rest when the defaults do not fit. The view is
 * created in createContentView and released in onDestroy. Between those two calls getListView
 * returns it; before and after, it returns null.
 */
package com.lanteza.meter;

import android.view.View;

abstract class AbstractListFragment extends MeterBaseActivity {

    //region private fields

    private TableView listView;

    //endregion

    //region properties

    TableView getListView() {
        return listView;
    }

    //endregion

    //region overrides

    @Override
    protected void onDestroy() {
        // The null check makes onDestroy harmless when createContentView never ran or has already
        // been cleaned up. Clearing the field afterwards means getListView returns null from then
        // on.
        if (listView != null) {
            listView.release();
            listView = null;
        }

        super.onDestroy();
    }

    @Override
    View createContentView() {
        listView = new TableView(getActivityContext());
        // The anonymous data source keeps an implicit reference to this instance and only
        // delegates. Subclass overrides therefore take effect without TableView knowing the
        // subclass.
        listView.setDataSource(new TableView.TableDataSource() {
            @Override
            boolean canSelectItem(int section, int row) {
                return AbstractListFragment.this.canSelectItem(section, row);
            }

            @Override
            TableCell bindItem(int rowIndex, int colIndex, TableCell cell) {
                return AbstractListFragment.this.bindItem(rowIndex, colIndex, cell);
            }

            @Override
            void onItemUpdated(int rowIndex, int col, TableCell cell) {
                AbstractListFragment.this.onItemUpdated(rowIndex, col, cell);
            }

            @Override
            boolean canMoveItem(int rowIndex, int col, TableCell cell) {
                return AbstractListFragment.this.canMoveItem(rowIndex, col, cell);
            }

            @Override
            int getItemCount() {
                return AbstractListFragment.this.getItemCount();
            }

            @Override
            int getItemType(int rowIndex) {
                return AbstractListFragment.this.getItemType(rowIndex);
            }

            @Override
            int getSpanCount() {
                return AbstractListFragment.this.getSpanCount();
            }

            @Override
            boolean isSectionHeader(int rowIndex) {
                return AbstractListFragment.this.isSectionHeader(rowIndex);
            }

            @Override
            int getPosition(int viewType, int dataIndex) {
                return AbstractListFragment.this.getPosition(viewType, dataIndex);
            }

            @Override
            String getItemTitle(int rowIndex) {
                return AbstractListFragment.this.getItemTitle(rowIndex);
            }

            @Override
            String getItemSubtitle(int rowIndex) {
                return AbstractListFragment.this.getItemSubtitle(rowIndex);
            }

            @Override
            View getHeaderView(int rowIndex) {
                return AbstractListFragment.this.getHeaderView(rowIndex);
            }

            @Override
            View getFooterView(int colIndex) {
                return AbstractListFragment.this.getFooterView(colIndex);
            }
        });

        return listView;
    }

    //endregion

    //region pure virtual methods

    boolean canSelectItem(int rowIndex, int colIndex) {
        // Every cell is selectable unless a subclass overrides this.
        return true;
    }

    /**
     * Required by the data source: fill in or replace the cell for this row and column. The
     * returned cell is handed back to the TableView unchanged.
     */
    abstract TableCell bindItem(int rowIndex, int colIndex, TableCell cell);

    void onItemUpdated(int rowIndex, int colIndex, TableCell cell) {
        // default implementation
    }

    /**
     * No cell reports itself as movable unless a subclass overrides this.
     */
    boolean canMoveItem(int rowIndex, int colIndex, TableCell cell) {
        // default implementation
        return false;
    }

    /**
     * Required: the number of rows the data source reports to the TableView.
     */
    abstract int getItemCount();

    abstract int getItemType(int index);

    /**
     * One column unless overridden.
     */
    int getSpanCount() {
        return 1;
    }

    /**
     * No row is treated as a section header by default.
     */
    boolean isSectionHeader(int index) {
        return false;
    }

    abstract int getPosition(int sectionIndex, int dataIndex);

    /**
     * Title, subtitle, header and footer all default to null, so a subclass overrides only those
     * it actually uses.
     */
    String getItemTitle(int index) {
        // default implementation
        return null;
    }

    String getItemSubtitle(int index) {
        // default implementation
        return null;
    }

    View getHeaderView(int index) {
        // default implementation
        return null;
    }

    View getFooterView(int index) {
        // default implementation
        return null;
    }

    //endregion
}
