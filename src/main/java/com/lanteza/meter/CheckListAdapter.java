/*
 * Shows a one-column list of texts kept in a SortedItemList, with a checkmark on each row whose
 * key the CheckSelection listener reports as checked. Rows are addressed by sorted position and
 * turned into keys through the model. Binding a row tells the listener to check that key and then
 * refreshes every row's checkmark.
 */
package com.lanteza.meter;

import android.content.Context;

final class CheckListAdapter extends MeterBaseView
{
    abstract static class CheckSelection
    {
        abstract boolean isChecked(int key);

        abstract void setChecked(int key);
    }

    CheckListAdapter(Context context)
    {
        super(context);
        this.model = SortedItemList.create();
    }

    @Override
    TableCell resolveItem(int globalSection, int globalRow, TableCell cell)
    {
        TableCell result = cell;
        if (result==null)
        {
            Context context = getContext();
            // Without a context no cell can be built, and null is returned.
            result = (context!=null ? new TableCell(context) : null);
        }
        if (result!=null)
        {
            result.setText(this.model.getTextByOrder(globalRow));
            CheckSelection listener = this.listener;
            // With no listener, no row shows a checkmark.
            boolean checked = (listener!=null && listener.isChecked(this.model.getKeyByOrder(globalRow)));
            result.setAccessoryType(checked ? TableCell.AccessoryType.Checkmark:TableCell.AccessoryType.None);
        }
        return result;
    }

    @Override
    void bindItem(int globalSection, int globalRow, TableCell cell)
    {
        CheckSelection listener = this.listener;
        if (listener!=null)
        {
            listener.setChecked(this.model.getKeyByOrder(globalRow));
        }
        int count = this.model.size();
        // Refreshes every row, not only the bound one, so any key whose state setChecked changed
        // shows it; rows with no cell are skipped.
        for (int i = 0; i<count; ++i)
        {
            TableCell checkCell = TableView.cellAt(getView(),0,i);
            if (checkCell!=null)
            {
                checkCell.setAccessoryType((listener!=null && listener.isChecked(this.model.getKeyByOrder(i)))?TableCell.AccessoryType.Checkmark:TableCell.AccessoryType.None);
            }
        }
    }

    @Override
    int measureSpan(int sectionIndex, int index)
    {
        return 0;
    }

    @Override
    int itemTypeAt(int index)
    {
        return this.model.size();
    }

    @Override
    void release()
    {
        // Drops the listener and the model before the base release.
        this.listener = null;
        this.model = null;
        super.release();
    }

    @Override
    void onResume()
    {
        // Reloads the table so texts added with setItemText appear.
        TableView.reloadData(getView());
    }

    void setItemText(int key, CharSequence text)
    {
        this.model.addText(key,text);
    }

    void setListener(CheckSelection listener)
    {
        this.listener = listener;
    }

    @Override
    int itemCount()
    {
        return 1;
    }

    @Override
    int columnCount()
    {
        return 1;
    }

    private CheckSelection listener;
    private SortedItemList model;
}
