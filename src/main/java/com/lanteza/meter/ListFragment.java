/*
 * Shows the routes as a table whose row 0 is an all-routes entry, followed by one row per stored
 * route. The routes list is loaded on markPaused and dropped on markStopped, and each row callback
 * indexes it by row number. Tapping opens the all-routes or route-info screen, a long press offers
 * deletion through DeleteActionListener, and the Add menu item opens route settings.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public final class ListFragment extends GridSelectionFragment {

    /**
     * Display snapshot of one route; hasDistance and hasTime record whether an official value
     * above zero was found.
     */
    static final class RouteItem {
        int routeId;
        private String name;
        private int fileId;
        private double distance;
        private boolean hasDistance;
        private double totalTime;
        private boolean hasTime;

        private RouteItem() {
        }
    }

    /**
     * Index 0 is always the all-routes item with routeId -1; null until the first markPaused and
     * again after markStopped.
     */
    ArrayList<RouteItem> routes;

    /**
     * Fills one row's cell, which must be a ContainerCell because the run count is set through
     * that type; with routes null only the style and indicator are set.
     */
    final void bindRouteCell(TableCell cell, int section, int row) {
        cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        if (this.routes != null) {
            RouteItem route = this.routes.get(row);
            String name = route.name;
            if (AppUtils.debugMode) {
                name = name.concat(AppUtils.format(" (%d)", route.routeId));
            }
            cell.setText(name);
            // -3 and false are passed through to Route.countRuns as they stand.
            int runCount = Route.countRuns(route.routeId, -3, false);
            ((ContainerCell) cell).setTotalCellCount(runCount);
            cell.setDetailText(null);
            // Detail text appears only for real route IDs with an official value, as distance then
            // duration joined by a comma.
            if (Route.isRealRouteId(route.routeId) && (route.hasDistance || route.hasTime)) {
                String stats = "";
                if (route.hasDistance) {
                    Activity2 a = Activity2.getById(route.fileId);
                    DistanceUnit2 unit = a.getDistanceUnit();
                    stats = AppUtils.formatDistance(unit, route.distance, false, true, false);
                }
                if (route.hasTime) {
                    if (stats.length() > 0) {
                        stats = stats.concat(", ");
                    }
                    stats = stats.concat(TimeFormat.formatDuration(route.totalTime, false));
                }
                if (stats.length() > 0) {
                    cell.setDetailText(stats);
                }
            }
            if (route.routeId == -1) {
                cell.applyBoldTextFont();
            } else {
                cell.applyTextFontDefault();
            }
            cell.applyDetailFont();
        }
    }

    /**
     * Rebuilds the whole list from storage each time, so added or deleted routes appear on the
     * next markPaused.
     */
    private void loadRoutes() {
        this.routes = new ArrayList<>();
        for (Route route : Route.getAll()) {
            RouteItem item = new RouteItem();
            item.routeId = route.getRouteId();
            item.name = Route.getRouteName(item.routeId);
            item.fileId = Route.getDefaultActivityId(item.routeId);
            Double officialDistance = Route.getOfficialDistanceOrDefault(item.routeId);
            if (officialDistance != null && officialDistance > 0.0d) {
                item.distance = officialDistance;
                item.hasDistance = true;
            }
            Double officialTime = Route.getOfficialTimeOrDefault(item.routeId);
            if (officialTime != null && officialTime > 0.0d) {
                item.totalTime = officialTime;
                item.hasTime = true;
            }
            this.routes.add(item);
        }
        // The "all routes" entry always comes first
        RouteItem allRoutesItem = new RouteItem();
        allRoutesItem.routeId = -1;
        allRoutesItem.name = Route.getRouteName(allRoutesItem.routeId);
        this.routes.add(0, allRoutesItem);
    }

    @Override
    void markStopped() {
        super.markStopped();
        this.routes = null;
    }

    /**
     * Reloads routes before asking the table to reload, so row callbacks see the fresh list.
     */
    @Override
    void markPaused() {
        super.markPaused();
        loadRoutes();
        TableView.reloadData(getContentView());
    }

    @Override
    TableCell getItemAt(int section, int item, TableCell cellToReuse) {
        // New cells are created only when the table has none to reuse, and always use the subtitle
        // style.
        if (cellToReuse == null) {
            cellToReuse = new ContainerCell(getActivityContext());
            cellToReuse.setStyle(TableCell.CellStyle.Subtitle);
        }
        bindRouteCell(cellToReuse, section, item);
        return cellToReuse;
    }

    @Override
    void setItemAt(int section, int item, TableCell cell) {
        // Row 0 is the all-routes entry, so it opens the all-routes screen without touching
        // routes.
        if (item == 0) {
            MeterBaseActivity.ActivityIntentExtras launch = new RoutesAllActivity.RoutesAllIntentBuilder();
            launch.setModal(true);
            launch.launch(getActivityContext());
        } else if (this.routes != null) {
            RouteItem route = this.routes.get(item);
            RouteInfoActivity.RouteInfoIntent intent = new RouteInfoActivity.RouteInfoIntent();
            intent.setRouteId(route.routeId);
            intent.setModal(true);
            intent.launch(getActivityContext());
        }
    }

    @Override
    boolean onItemLongPress(int section, int item, TableCell cell) {
        // Row 0 cannot be deleted, and rows beyond the loaded list are ignored; returning false
        // leaves the long press unhandled.
        if (item != 0 && item < this.routes.size()) {
            PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
            sheet.addItem(0, AppUtils.localize("DeleteRunButton"));
            sheet.addOption(1, AppUtils.localize("Cancel"));
            sheet.setListener(new DeleteActionListener(this, item, section));
            sheet.show();
            return true;
        }
        return false;
    }

    @Override
    int getItemCount() {
        return 1;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    /**
     * Returns the row count including the all-routes entry, matching the row indexes used
     * elsewhere, so routes must be loaded before the table asks.
     */
    @Override
    int getSectionCount(int section) {
        return this.routes.size();
    }

    @Override
    int getItemViewType(int section, int item) {
        return 0;
    }

    @Override
    String getTitleAt(int section) {
        return AppUtils.localize("RoutesTabFooter");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, so the Add item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, placing the Add icon in the action bar when it
        // fits.
        item.setShowAsAction(1);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RouteSettingsActivity.RouteSettingsArgs settingsIntent = new RouteSettingsActivity.RouteSettingsArgs();
                // Route ID -2 and run ID -1 are passed as they stand; both false flags stop the
                // screen selecting the route or assigning it to a run.
                settingsIntent.setRouteId(-2);
                settingsIntent.setRunId(-1);
                settingsIntent.setSetSelectedRoute(false);
                settingsIntent.setSetRouteForRun(false);
                settingsIntent.setModal(true);
                settingsIntent.start(ListFragment.this.getActivityContext());
                return true;
            }
        });
    }
}
