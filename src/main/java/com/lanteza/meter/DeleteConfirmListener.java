package com.lanteza.meter;

/**
 * Deletes the route after the user confirms, then reloads the whole table, since the rows below
 * the deleted route shift up by one.
 */
class DeleteConfirmListener extends AppAlertDialog.AlertDialogListener {

    final RowMenuListener rowMenu;

    DeleteConfirmListener(RowMenuListener rowMenu) {
        this.rowMenu = rowMenu;
    }

    @Override
    void onPositive() {
        Route.deleteRoute(rowMenu.routeId);
        TableView.reloadData(rowMenu.fragment.getContentView());
    }
}
