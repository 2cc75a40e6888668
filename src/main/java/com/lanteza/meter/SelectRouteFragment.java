package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Shows a list of routes which may be selected.
 * <p>
 * Constructor arguments are captured in a {@link Bundle} using {@link RouteSelectionPrefs}
 * (accessed by {@link #getArguments()}).
 */
public final class SelectRouteFragment extends GridSelectionFragment {

    /**
     * Results are returned by merging properties into {@link SelectRouteActivity.SelectedRouteArgs}
     */
    private SelectRouteActivity.SelectedRouteArgs resultHolder;

    /**
     * The route currently selected. The row for this route will be marked with a checkmark.
     */
    int selectedRouteID;

    /**
     * If <code>true</code>, then the selection is stored as the selected route when the screen closes.
     */
    private boolean selectedRouteHasChanged;

    /**
     * If <code>true</code>, then the default route will be set to {@link #selectedRouteID}
     */
    private boolean setDefaultRoute;

    /**
     * The run that is assigned the selected route; -1 to skip.
     */
    int setRouteForRunID;

    /**
     * Opens a new route setup (add route) screen.
     */
    private void openNewRouteSettings() {
        // Route ID -2 is passed for the add-route case, the same value RouteSelectionPrefs falls
        // back to when no route was given.
        RouteSettingsActivity.RouteSettingsArgs args = new RouteSettingsActivity.RouteSettingsArgs();
        args.setRouteId(-2);
        args.setRunId(-1);
        args.setSetSelectedRoute(true);
        args.setSetRouteForRun(false);
        // Request code 0 is used for every launch from this fragment, so onActivityResult treats
        // every OK result as a route choice and does not check which screen it came from.
        args.launchFromFragment(this, 0);
    }

    /**
     * Updates the visual components of the route row.
     *
     * @param cell
     *            The table view cell with views.
     * @param section
     *            The table view section.
     * @param row
     *            The table view row.
     */
    private void bindRouteRow(TableCell cell, int section, int row) {

        // Row 0 is always the "new route" row, and it is checked when the selection is route ID 0.
        // Every other row maps to Route.getAll() through toPosition, so row 1 is list index 0.
        if (row == 0) {
            cell.setText(AppUtils.localize("SelectRouteNewRoute"));
            cell.setTextFont(AppUtils.textStyle(16, true));
            cell.setAccessoryType(
                selectedRouteID == 0 ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
        } else {
            // The route list is fetched again for each bind, so rows follow whatever is stored at
            // bind time. A row past the end of the list would throw.
            ArrayList<Route> routes = Route.getAll();
            Route route = routes.get(toPosition(row));

            cell.setText(Route.getRouteName(route.getRouteId()));
            cell.setTextFont(AppUtils.textStyle(16, true));
            cell.setAccessoryType(route.getRouteId() == selectedRouteID ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
        }
    }

    /**
     * Sends a result to the caller.
     */
    private void finishWithResult() {
        // A result is only delivered when the fragment is modal and still attached to an activity.
        // Otherwise the selection is only saved through Route.setSelectedRoute.
        if (isModal()) {
            Activity activity = getActivity();
            if (activity != null) {
                // Pack the results and close the activity
                activity.setResult(Activity.RESULT_OK, resultHolder.getIntent3());
                activity.finish();
            }
        }
    }

    /**
     * If needed, changes the selected route and notifies the caller of the current selection.
     * <p>
     * Calls {@link #finishWithResult()}.
     */
    private void saveAndFinish() {
        // The global selection changes only when the caller asked for it, and it refreshes the
        // ready state only while a run is Ready.
        if (selectedRouteHasChanged) {
            boolean updateReadyState = RunModel.getRunState() == RunState.Ready;
            Route.setSelectedRoute(selectedRouteID, updateReadyState);
        }
        finishWithResult();
    }

    @Override
    void onResumeHook() {
        // Saving happens on resume, on stop and after a tap, so every path out of the screen
        // reports the current selection.
        saveAndFinish();
    }

    @Override
    void onStopHook() {
        saveAndFinish();
    }

    @Override
    void markResumed() {
        super.markResumed();

        // Scroll to the current route, if it is a real route
        if (!Route.isRealRouteId(selectedRouteID)) {
            return;
        }
        int routeIndex = -1;
        ArrayList<Route> routes = Route.getAll();
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getRouteId() == selectedRouteID) {
                routeIndex = toListIndex(i);
                break;
            }
        }
        // The selected ID may not be in the list any more, for example after a deletion, and then
        // no scroll happens.
        if (routeIndex < 0) {
            return;
        }
        getContentView().scrollToRow(0, routeIndex, true);
    }

    @Override
    void markPaused() {
        super.markPaused();

        // Rows are rebound on pause so the checkmarks match the selection when the screen comes
        // back.
        TableView.reloadData(getContentView());
    }

    @Override
    TableCell getItemAt(int section, int row, TableCell cellObj) {
        TableCell cell = cellObj;
        if (cell == null) {
            cell = new TableCell(getActivityContext());
        }
        bindRouteRow(cell, section, row);
        return cell;
    }

    @Override
    void setItemAt(final int section, final int row, TableCell cellObj) {
        ArrayList<Route> routes = Route.getAll();
        TableCell cell;
        // The previous selection is kept so that its row can be rebound without its checkmark
        // after the new row is checked.
        int initRouteId = selectedRouteID;
        if (row == 0) {
            setSelectedRouteID(0);
        } else {
            setSelectedRouteID(routes.get(toPosition(row)).getRouteId());
        }
        bindRouteRow(cellObj, section, row);
        // If the previous route is no longer listed, no old row is cleared. TableView.cellAt
        // returns null for rows that are not on screen, and those rows are skipped here.
        if (initRouteId != 0) {
            for (int i = 0; i < routes.size(); i++) {
                if (routes.get(i).getRouteId() == initRouteId) {
                    int initRow = toListIndex(i);
                    cell = TableView.cellAt(this.getContentView(), 0, initRow);
                    if (cell != null) {
                        bindRouteRow(cell, 0, initRow);
                    }
                    break;
                }
            }
        } else {
            cell = TableView.cellAt(this.getContentView(), 0, 0);
            if (cell != null) {
                bindRouteRow(cell, 0, 0);
            }
        }
        // The run is moved only when both the route ID and the run ID are valid, so the default
        // run ID -1 skips the move.
        if (Route.isValidRouteId(selectedRouteID) && RunStore.isValidRunId(setRouteForRunID)) {
            RunStore.updateRouteId(selectedRouteID, setRouteForRunID);
            // Run has changed
            NotificationCenter.post("RunUpdateRunNotification", setRouteForRunID);
        }
        // The default route is set to whatever is selected, including 0 when the new-route row was
        // tapped.
        if (setDefaultRoute) {
            Route.setDefaultRoute(selectedRouteID);
        }
        // Tapping a row both saves and closes the screen, so the choice is committed right away.
        saveAndFinish();
    }

    @Override
    boolean onItemLongPress(int section, int row, TableCell cell) {
        // The new-route row has no edit or delete menu.
        if (row == 0) {
            return false;
        }
        ArrayList<Route> routes = Route.getAll();
        int selectedRoute = routes.get(toPosition(row)).getRouteId();

        // Show a menu

        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
        menu.addItem(0, AppUtils.localize("Edit"));
        menu.addItem(1, AppUtils.localize("DeleteRunButton"));
        menu.addOption(2, AppUtils.localize("Cancel"));
        menu.setListener(new RowMenuListener(this, selectedRoute, section, row));
        menu.show();

        return true;
    }

    @Override
    int getSectionCount(int section) {
        // The row count is one more than the number of routes because of the "new route" row at
        // the top.
        return Route.getRouteCount() + 1;
    }

    @Override
    String getTitleAt(int section) {
        return AppUtils.localize("SelectRouteFooter");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result, whether from adding or editing a route, selects the returned route ID and
        // may move the pending run to it.
        if (resultCode == Activity.RESULT_OK) {
            RouteSettingsActivity.RouteIdExtras extras = new RouteSettingsActivity.RouteIdExtras(data);
            setSelectedRouteID(extras.getRouteId());
            if (Route.isValidRouteId(selectedRouteID) && RunStore.isValidRunId(setRouteForRunID)) {
                RunStore.updateRouteId(selectedRouteID, setRouteForRunID);
                // Run has changed
                NotificationCenter.post("RunUpdateRunNotification", setRouteForRunID);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // resultHolder must exist before setSelectedRouteID is called, because that method writes
        // into it.
        resultHolder = new SelectRouteActivity.SelectedRouteArgs();
        RouteSelectionPrefs prefs = new RouteSelectionPrefs(getArguments());
        setSelectedRouteID(prefs.getSelectedRouteID());
        // selectedRouteHasChanged starts as the caller's setSelectedRoute flag, and it decides
        // whether saveAndFinish stores the selection.
        selectedRouteHasChanged = prefs.getSetSelectedRoute();
        setDefaultRoute = prefs.getSetDefaultRoute();
        setRouteForRunID = prefs.getRouteForRunID();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add button that opens the new route screen

        MenuItem newItem = menu.add(AppUtils.localize("Add"));
        newItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        newItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openNewRouteSettings();
                return true;
            }
        });
    }

    /**
     * Changes the current selection.
     *
     * @param routeId
     *            The route ID.
     */
    void setSelectedRouteID(int routeId) {
        // The field and the result holder are kept in step, so the returned result always matches
        // the checkmark.
        selectedRouteID = routeId;
        resultHolder.setSelectedRouteID(routeId);
    }

    /**
     * Converts a list row to a route position, skipping the "new route" row.
     *
     * @param row
     *            The index.
     * @return The position.
     */
    private int toPosition(int row) {
        // Example: row 3 is route position 2. Row 0 gives -1 and must not be used to index the
        // list.
        return row - 1;
    }

    /**
     * Converts a position to a list index.
     *
     * @param index
     *            The position.
     * @return The list index.
     */
    final int toListIndex(int index) {
        // This is the inverse of toPosition. Example: position 2 is row 3.
        return index + 1;
    }

    @Override
    int getItemCount() {
        return 1;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getItemViewType(int section, int column) {
        return 0;
    }

    /**
     * Preferences for selecting a route.
     */
    static final class RouteSelectionPrefs extends ObservingFragment.DialogArgs {
        /**
         * Instantiates a default instance.
         */
        RouteSelectionPrefs() {
            super();
        }

        /**
         * Gets the selected route.
         *
         * @return The route ID.
         */
        int getSelectedRouteID() {
            // A missing key gives -2, the same "no route" value used when adding a new route.
            return bundle.getInt(key("selectedRouteID"), -2);
        }

        /**
         * Checks to see whether or not the new selection will be set as the default route.
         *
         * @return The result.
         */
        boolean getSetDefaultRoute() {
            return bundle.getBoolean(key("setDefaultRoute"));
        }

        /**
         * Gets the ID of the run to update with the new route.
         *
         * @return The run ID.
         */
        int getRouteForRunID() {
            // This key is read without key(), while setRouteForRunID writes it through key(). The
            // two match only if key() returns its argument unchanged.
            return bundle.getInt("setRouteForRunID", -1);
        }

        /**
         * Checks to see whether or not to set this route as selected.
         *
         * @return The result.
         */
        boolean getSetSelectedRoute() {
            return bundle.getBoolean(key("setSelectedRoute"));
        }

        /**
         * Sets the selected route.
         *
         * @param routeId
         *            The route ID.
         */
        void setSelectedRouteID(int routeId) {
            bundle.putInt(key("selectedRouteID"), routeId);
        }

        /**
         * Checks to specify that the new selection will be set as the default route.
         *
         * @param value
         *            The result.
         */
        void setSetDefaultRoute(boolean value) {
            bundle.putBoolean(key("setDefaultRoute"), value);
        }

        /**
         * Assigns the new route to this run.
         *
         * @param runId
         *            The run ID.
         */
        void setRouteForRunID(int runId) {
            bundle.putInt(key("setRouteForRunID"), runId);
        }

        /**
         * Checks to specify that the new selection will be set as the selected route.
         *
         * @param value
         *            The result.
         */
        void setSetSelectedRoute(boolean value) {
            bundle.putBoolean(key("setSelectedRoute"), value);
        }

        /**
         * Instantiates a new wrapper around the given arguments.
         *
         * @param arguments
         *            The arguments.
         */
        RouteSelectionPrefs(Bundle arguments) {
            super(arguments);
        }
    }
}
