/*
 * Shows a single-column table whose rows come from a CheckableListSource, with a checkmark on rows
 * the source reports as checked. resolveItem creates or reuses a cell, and bindCell copies text,
 * font, colours and check state into it. bindItem passes a row to the source's setSelected and
 * then recomputes the checkmark of every cell. onResume applies the style, reloads the table and
 * selects the first checked row. setDataSource must be called before any of these because each
 * reads the source without a null check, and release clears it.
 */
package com.lanteza.meter;

import android.content.Context;

final class CheckableListView extends MeterBaseView
{
    private CheckableListSource dataSource;
    private TableView.TableStyle style;

    CheckableListView(final Context context) {
        super(context);
        this.style = TableView.TableStyle.Plain;
    }

    /**
     * A null from a source getter leaves that property of the cell as it was, so a reused cell
     * keeps the earlier row's value for it.
     */
    private void bindCell(final TableCell tableViewCell, final int section, final int row) {
        tableViewCell.setText(this.dataSource.getText(this, row));

        TextStyler textStyler = this.dataSource.getTextFont(this, row);

        if (textStyler != null) {
            tableViewCell.setTextFont(textStyler);
        }

        Integer textColor = this.dataSource.getTextColor(this, row);

        if (textColor != null) {
            tableViewCell.setTextColor(textColor);
        }

        Integer backgroundColor = this.dataSource.getBackgroundColor(this, row);

        if (backgroundColor != null) {
            tableViewCell.setBackgroundColor(backgroundColor);
        }

        Boolean checked = this.dataSource.isChecked(this, row);

        if (checked != null) {
            TableCell.AccessoryType accessoryType;
            if (checked) {
                accessoryType = TableCell.AccessoryType.Checkmark;
            }
            else {
                accessoryType = TableCell.AccessoryType.None;
            }

            tableViewCell.setAccessoryType(accessoryType);
        }
    }

    @Override
    int columnCount() {
        return 1;
    }

    @Override
    void bindItem(final int section, final int row, final TableCell tableViewCell) {
        // The source records the selection first, so the loop below reads the updated check
        // states. It always uses section 0, and rows for which cellAt returns null are skipped.
        this.dataSource.setSelected(this, row);

        final int count = this.dataSource.getCount(this);

        for (int i = 0; i < count; ++i) {
            final TableCell cell = TableView.cellAt(this.getView(), 0, i);

            if (cell != null) {
                TableCell.AccessoryType accessoryType;
                if (this.dataSource.isChecked(this, i)) {
                    accessoryType = TableCell.AccessoryType.Checkmark;
                }
                else {
                    accessoryType = TableCell.AccessoryType.None;
                }

                cell.setAccessoryType(accessoryType);
            }
        }
    }

    @Override
    int measureSpan(final int section, final int row) {
        return 0;
    }

    @Override
    void onResume() {
        super.onResume();

        // The style is applied before reloadData so the rebuilt rows use it. It stays Plain unless
        // setStyle changed it.
        this.getView().setStyle(this.style);

        TableView.reloadData(this.getView());

        final int count = this.dataSource.getCount(this);

        // Only the first checked row, if any, is selected; later checked rows still get a
        // checkmark from bindCell but are not selected.
        for (int i = 0; i < count; ++i) {
            if (this.dataSource.isChecked(this, i)) {
                this.getView().selectRow(0, i, false);
                break;
            }
        }
    }

    @Override
    TableCell resolveItem(final int section, final int row, TableCell tableViewCell) {
        final Context context = this.getContext();

        // Without a context no cell can be created, so null is returned and nothing is bound.
        if (context != null) {
            if (tableViewCell == null) {
                tableViewCell = new TableCell(context);
            }
            this.bindCell(tableViewCell, section, row);
            return tableViewCell;
        }
        return null;
    }

    @Override
    void release() {
        // Local references are cleared before the base class releases its own; any later call that
        // reads dataSource would then fail.
        this.dataSource = null;
        this.style = null;
        super.release();
    }

    void setDataSource(final CheckableListSource dataSource) {
        this.dataSource = dataSource;
    }

    void setStyle(final TableView.TableStyle style) {
        this.style = style;
    }

    @Override
    int itemCount() {
        return 1;
    }

    /**
     * Returns the source's row count, whatever section is passed.
     */
    @Override
    int itemTypeAt(final int section) {
        return this.dataSource.getCount(this);
    }

    abstract static class CheckableListSource
    {
        abstract Integer getBackgroundColor(final CheckableListView p0, final int p1);

        abstract int getCount(final CheckableListView p0);

        abstract TextStyler getTextFont(final CheckableListView p0, final int p1);

        abstract Integer getTextColor(final CheckableListView p0, final int p1);

        abstract CharSequence getText(final CheckableListView p0, final int p1);

        abstract boolean isChecked(final CheckableListView p0, final int p1);

        abstract void setSelected(final CheckableListView p0, final int p1);
    }
}
