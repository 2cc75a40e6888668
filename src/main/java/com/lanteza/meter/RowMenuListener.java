package com.lanteza.meter;

/**
 * Handles the long-press menu for one route row: item 0 edits the route and item 1 deletes it.
 */
class RowMenuListener extends PopupMenuHelper.ItemSelectionListener {

    final SelectRouteFragment fragment;

    final int routeId;

    final int section;

    final int row;

    /**
     * Instantiates a menu listener.
     *
     * @param fragment
     *            The fragment.
     * @param routeId
     *            The route ID.
     * @param section
     *            The grid section.
     * @param row
     *            The row.
     */
    RowMenuListener(SelectRouteFragment fragment, int routeId, int section, int row) {
        super();
        this.fragment = fragment;
        this.routeId = routeId;
        this.section = section;
        this.row = row;
    }

    @Override
    void onItemSelected(PopupMenuHelper menu, int position) {
        if (position == 0) {
            RouteSettingsActivity.RouteSettingsArgs args = new RouteSettingsActivity.RouteSettingsArgs();
            args.setRouteId(routeId);
            args.setRunId(-1);
            // Editing does not change the selection or move the run; the OK result still passes
            // through the fragment's onActivityResult.
            args.setSetSelectedRoute(false);
            args.setSetRouteForRun(false);
            args.setModal(true);
            args.launchFromFragment(fragment, 0);
        } else if (position == 1) {
            // The route that will receive the pending run cannot be deleted. The reload clears any
            // row state the long press left behind.
            if (RunStore.isValidRunId(fragment.setRouteForRunID) && routeId == fragment.selectedRouteID) {
                // Assigning a run to the selected (i.e. current) route
                Route.showCannotDeleteDialog(fragment.getActivityContext());
                TableView.reloadData(fragment.getContentView());
            } else if (!Route.isEmpty(routeId)) {
                AppAlertDialog dialog = new AppAlertDialog(fragment.getActivityContext());
                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setMessage(
                    Route.getActivityForRoute(routeId).getTypeString("RouteDeleteWarning%s"));
                dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                dialog.setPositiveLabel(AppUtils.localize("OK"));
                dialog.setListener(new DeleteConfirmListener(this));
                dialog.show();
            } else {
                Route.deleteRoute(routeId);
                // The whole table is reloaded, since the rows below it shift up by one
                // after the deletion.
                TableView.reloadData(fragment.getContentView());
            }
        }
    }
}
