package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Deletes the route after the user confirms, then refreshes the row where the route was shown.
 */
class DeleteConfirmListener extends AppAlertDialog.AlertDialogListener {

    final RowMenuListener rowMenu;

    DeleteConfirmListener(RowMenuListener rowMenu) {
        this.rowMenu = rowMenu;
    }

    @Override
    void onPositive() {
        ArrayList<Route> routes = Route.getAll();
        // If the route is no longer in the list, row 0 is reloaded instead.
        int initRow = 0;
        for (int i = 0; i < routes.size(); i++) {
            int id = routes.get(i).getRouteId();
            if (id == rowMenu.routeId) {
                initRow = rowMenu.fragment.toListIndex(i);
                break;
            }
        }
        Route.deleteRoute(rowMenu.routeId);
        TableView.reloadRow(rowMenu.fragment.getContentView(), rowMenu.section, initRow);
    }
}
