/*
 * Handles the choice made in a route row's long-press popup. Picking the delete item removes a
 * real route at once when no other counted run uses it. Otherwise it shows a warning dialog whose
 * OK is handled by ConfirmDeleteCallback, which reads this listener's fragment, row and section.
 * Any other route ID gets the cannot-delete dialog.
 */
package com.lanteza.meter;

class DeleteActionListener extends PopupMenuHelper.ItemSelectionListener {

    final ListFragment listFragment;
    final int row;
    final int section;

    DeleteActionListener(ListFragment listFragment, int row, int section) {
        this.listFragment = listFragment;
        this.row = row;
        this.section = section;
    }

    @Override
    void onItemSelected(PopupMenuHelper actionSheet2, int selection) {
        // Item 0 is the delete entry added in ListFragment.onItemLongPress; the cancel option 1
        // falls through and does nothing.
        if (selection == 0) {
            ListFragment.RouteItem route = this.listFragment.routes.get(this.row);
            int routeId = route.routeId;
            if (Route.isRealRouteId(routeId)) {
                int runCount;
                // Counts the route's runs other than the active one, skipping path-only and
                // imported rows; e.g. a route whose only run is the one in progress counts 0 and
                // is deleted without asking.
                SqlStatement statement = new SqlStatement("SELECT count(routeID) FROM run WHERE routeID=? AND runID<>? AND pathOnly=0 AND import=0");
                statement.bindInt(routeId);
                statement.bindInt(RunModel.getActiveRunId());
                statement.step();
                runCount = statement.getInt();
                statement.close();
                if (runCount > 0) {
                    // The route still has runs: ask for confirmation first
                    AppAlertDialog dialog = new AppAlertDialog(this.listFragment.getActivityContext());
                    dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                    dialog.setMessage(Route.getActivityForRoute(routeId).getTypeString("RouteDeleteWarning%s"));
                    dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.setListener(new ConfirmDeleteCallback(this, route));
                    dialog.show();
                    return;
                }
                Route.deleteRoute(route.routeId);
                if (this.row < this.listFragment.routes.size()) {
                    this.listFragment.routes.remove(this.row);
                }
                this.listFragment.getContentView().deleteRow(this.section, this.row);
                return;
            }
            Route.showCannotDeleteDialog(this.listFragment.getActivityContext());
        }
    }
}
