/*
 * Finishes a confirmed route deletion: deletes the route from storage, drops its list entry and
 * table row, then rebinds row 0.
 */
package com.lanteza.meter;

class ConfirmDeleteCallback extends AppAlertDialog.AlertDialogListener {

    final DeleteActionListener deleteListener;
    final ListFragment.RouteItem route;

    ConfirmDeleteCallback(DeleteActionListener deleteListener, ListFragment.RouteItem route) {
        this.deleteListener = deleteListener;
        this.route = route;
    }

    @Override
    void onPositive() {
        Route.deleteRoute(this.route.routeId);
        // Row and section are the ones the listener captured at the long press; the size check
        // skips the list removal when that index is already past the end.
        if (this.deleteListener.row < this.deleteListener.listFragment.routes.size()) {
            this.deleteListener.listFragment.routes.remove(this.deleteListener.row);
        }
        TableView table = this.deleteListener.listFragment.getContentView();
        table.deleteRow(this.deleteListener.section, this.deleteListener.row);
        // Refresh the first row, whose totals include the deleted route's runs
        TableCell cell = TableView.cellAt(this.deleteListener.listFragment.getContentView(), 0, 0);
        if (cell != null) {
            this.deleteListener.listFragment.bindRouteCell(cell, 0, 0);
        }
    }
}
