/*
 * A table view that shows a MeterRowList, which the subclass builds in loadRows, and fills each
 * cell with name and value pairs from getRowAt. The row list is dropped in onStop. It is rebuilt
 * on first use by the count methods, or in onResume before the table reloads.
 */
package com.lanteza.meter;

import android.content.Context;

abstract class MeterPane extends MeterBaseView {
    MeterRowList rows;

    MeterPane(Context context) {
        super(context);
    }

    @Override
    TableCell resolveItem(int column, int row, TableCell cell) {
        LabelledRowsLayout layout = null;
        if(cell == null) {
            Context context = getContext();
            if(context != null) {
                layout = new LabelledRowsLayout(context);
                cell = new TableCell(context);
                cell.setContentView(layout);
            } else {
                cell = null;
            }
        } else {
            layout = (LabelledRowsLayout)cell.getContentView();
            layout.clearRows();
        }
        if(cell != null) {
            if(rows != null) {
                StringPairList pair = getRowAt(column, row);
                layout.addRows(pair.getNames(), pair.getValues());
            }
        }
        return cell;
    }

    abstract StringPairList getRowAt(int column, int row);

    /**
     * A column's item type is the next free subIndex of that group, and the column count is the
     * last row's groupIndex plus 1.
     */
    @Override int itemTypeAt(int column) {
        if(rows == null) {
            loadRows();
        }
        return rows.getNextIndex(column);
    }

    @Override int columnCount() {
        if(rows == null) {
            loadRows();
        }
        return rows.getNextGroupIndex();
    }

    @Override int itemCount() {
        return 1;
    }

    @Override int measureSpan(int item, int column) {
        return 0;
    }

    @Override
    void onStop() {
        super.onStop();
        rows = null;
    }

    abstract void loadRows();

    @Override
    void onResume() {
        super.onResume();
        if(rows == null) loadRows();
        TableView.reloadData(getView());
    }

    MeterRowList getRows() {
        return rows;
    }
}
