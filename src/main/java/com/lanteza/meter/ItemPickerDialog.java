/*
 * Builds a checklist dialog from keyed text items. addItem collects the items in a SortedItemList,
 * and show turns them into CheckListAdapter rows, wraps the list in a margin frame and adds a Done
 * button. Checked state is not stored here: the adapter asks the PickerListener through
 * isItemChecked and reports taps through onItemChanged, and Done calls onConfirm, each skipped
 * when no listener is set. refresh makes the adapter read those states again after show.
 * clearState releases the adapter and drops the items and the listener.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ItemPickerDialog extends AppAlertDialog {

    private CheckListAdapter choiceList;
    private SortedItemList items;
    private PickerListener pickerListener;

    ItemPickerDialog(Context context) {
        super(context);
        initItems();
    }

    private void initItems() {
        items = SortedItemList.create();
    }

    void addItem(int key, CharSequence text) {
        items.addText(key, text);
    }

    void setListener(PickerListener listener) {
        pickerListener = listener;
    }

    @Override
    public void show() {
        Context context = getContext();
        // Without a context nothing is built and the dialog is not shown.
        if (context == null) return;

        choiceList = new CheckListAdapter(context);
        int m = items.size();
        // Rows follow the sorted list's order, and each row carries its item key.
        for (int i = 0; i < m; i++) {
            choiceList.setItemText(items.getKeyByOrder(i), items.getTextByOrder(i));
        }
        choiceList.setListener(new CheckListAdapter.CheckSelection() {
            @Override
            boolean isChecked(int index) {
                return pickerListener != null && pickerListener.isItemChecked(index);
            }

            @Override
            void setChecked(int index) {
                if (pickerListener != null) {
                    pickerListener.onItemChanged(index);
                }
            }
        });
        // Loads the rows' first checks from the listener before the dialog appears.
        choiceList.onResume();

        View view = choiceList.getView();
        // -1 is MATCH_PARENT, so the list fills the frame, inset by the side and bottom margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        int horizontalMargin = AppUtils.sideMargin;
        params.setMargins(horizontalMargin, 0, horizontalMargin, AppUtils.bottomMargin);

        ViewGroup container = new SafeFrameLayout(context);
        container.addView(view, params);
        setView(container);
        setPositiveLabel(AppUtils.localize("Done"));
        setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onPositive() {
                if (pickerListener != null) {
                    pickerListener.onConfirm();
                }
            }
        });
        super.show();
    }

    /**
     * Shows the rows' checks again, as the listener now reports them.
     */
    void refresh() {
        if (choiceList != null) {
            choiceList.onResume();
        }
    }

    @Override
    void clearState() {
        pickerListener = null;
        items = null;
        if (choiceList != null) {
            choiceList.release();
            choiceList = null;
        }
        setView(null);
        super.clearState();
    }

    static abstract class PickerListener {

        abstract boolean isItemChecked(int index);

        abstract void onItemChanged(int index);

        abstract void onConfirm();
    }
}
