/*
 * Shows a list of options inside an alert dialog, taking every row's data from a ListDialogItems
 * object and reporting picks back to it. show builds a new CheckableListView whose data source
 * passes each query to the callbacks, puts it in a frame with margins, and sets the buttons. With
 * dismissOnSelect, the default, a pick closes the dialog; without it a Done button is added.
 * setCallbacks has to be called before show, because the data source calls the callbacks without a
 * null check, and clearState drops the callbacks and releases the list view.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class OptionListDialog extends AppAlertDialog {
    private CheckableListView listView;
    private ListDialogItems callbacks;
    private TableView.TableStyle style;
    private boolean dismissOnSelect;

    /**
     * Defaults are a plain list style and closing the dialog on a pick.
     */
    private void initDefaults() {
        style = TableView.TableStyle.Plain;
        dismissOnSelect = true;
    }

    void setCallbacks(ListDialogItems callbacks) {
        this.callbacks = callbacks;
    }

    void setDismissOnSelect(boolean dismissOnSelect) {
        this.dismissOnSelect = dismissOnSelect;
    }

    void setStyle(TableView.TableStyle style) {
        this.style = style;
    }

    OptionListDialog(Context context) {
        super(context);
        initDefaults();
    }

    @Override
    public void show() {
        Context context = getOwnerContext();
        // Without an owner context nothing is built or shown.
        if (context == null) {
            return;
        }
        listView = new CheckableListView(context);
        listView.setStyle(style);
        // Each source method calls one callbacks method with the same index: the background color
        // comes from getItemId, the text color from getItemIcon and the font from getItemDetail.
        listView.setDataSource(new CheckableListView.CheckableListSource() {
            @Override
            Integer getBackgroundColor(CheckableListView listView, int index) {
                return callbacks.getItemId(index);
            }

            @Override
            boolean isChecked(CheckableListView listView, int index) {
                return callbacks.isItemChecked(index);
            }

            @Override
            CharSequence getText(CheckableListView listView, int index) {
                return callbacks.getItemTitle(index);
            }

            @Override
            int getCount(CheckableListView listView) {
                return callbacks.getItemCount();
            }

            @Override
            void setSelected(CheckableListView listView, int index) {
                // The pick is reported first; the dialog then closes only when dismissOnSelect is
                // set, and otherwise the user ends it with Done or Cancel.
                callbacks.onItemSelected(index);
                if (dismissOnSelect) {
                    dismiss();
                }
            }

            @Override
            Integer getTextColor(CheckableListView listView, int index) {
                return callbacks.getItemIcon(index);
            }

            @Override
            TextStyler getTextFont(CheckableListView listView, int index) {
                return callbacks.getItemDetail(index);
            }
        });
        listView.onResume();
        View listView2 = listView.getView();
        // -1 is MATCH_PARENT for both width and height; the side and bottom margins come from
        // AppUtils.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.setMargins(AppUtils.dialogSideMargin, 0, AppUtils.dialogSideMargin, AppUtils.dialogBottomMargin);
        SafeFrameLayout contentFrame = new SafeFrameLayout(context);
        contentFrame.addView(listView2, params);
        setView(contentFrame);
        setNegativeLabel(AppUtils.localize("Cancel"));
        if (!dismissOnSelect) {
            setPositiveLabel(AppUtils.localize("Done"));
        }
        // Both dismissal and Done call onDone, and the null check covers callbacks already cleared
        // by clearState.
        setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onDismiss2() {
                if (callbacks != null) {
                    callbacks.onDone();
                }
            }

            @Override
            void onPositive() {
                if (callbacks != null) {
                    callbacks.onDone();
                }
            }
        });
        super.show();
    }


    @Override
    void clearState() {
        // Drops the callbacks, the listener and the list view so that none of them outlive the
        // dialog's state.
        callbacks = null;
        setListener(null);
        if (listView != null) {
            listView.release();
            listView = null;
        }
        super.clearState();
    }

    /**
     * Subclasses supply the rows by index, from 0 to getItemCount() minus one, and receive the
     * picked index.
     */
    static abstract class ListDialogItems {

        abstract Integer getItemId(int index);

        abstract CharSequence getItemTitle(int index);

        abstract TextStyler getItemDetail(int index);

        abstract Integer getItemIcon(int index);

        abstract boolean isItemChecked(int index);

        abstract int getItemCount();

        abstract void onItemSelected(int index);

        /**
         * Optional hook, empty by default, called when the dialog is dismissed or Done is pressed.
         */
        void onDone() {

        }

    }

}
