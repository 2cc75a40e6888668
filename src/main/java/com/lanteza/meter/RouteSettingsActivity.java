/*
 * Edits an existing route's settings or creates a new route, shown as a grouped table. buildRows
 * describes the sections and row ids in an EventLog. bindItem turns each row id into a cell, and
 * onItemUpdated turns a tap on it into a toggle, dialog or picker. onContentReady reads the launch
 * extras through RouteSettingsArgs and fills the fields from the stored route or from defaults; it
 * must run before the rows are built, because buildRows reads those fields. Toggles, dialogs and
 * picker results change the fields only in memory. Back and home both go through confirmSave,
 * which writes through Route and RunStore and returns the route id in a RouteIdExtras result
 * intent.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;

public final class RouteSettingsActivity extends AbstractListFragment {

    /**
     * Route being edited. When Route.isRealRouteId rejects it, the screen acts as a "new route"
     * editor and saveRoute inserts instead of updating. Change it only through setRouteId so the
     * result intent carries the same value.
     */
    private int routeId;
    /**
     * Run from the launch extras (-1 when absent). A newly inserted route is assigned to it only
     * when setRouteForRun is true and the id passes RunStore.isValidRunId.
     */
    private int runId;
    /**
     * When true, a newly inserted route is made the selected route, provided
     * Route.isSelectableRouteId accepts its id.
     */
    private boolean setSelectedRoute;
    private boolean setRouteForRun;

    /**
     * The fields from here to pathId are the editable settings: copied from the stored route or
     * set to defaults in onContentReady, changed by cells and dialogs, and persisted only by
     * saveRoute.
     */
    private String routeName;
    private boolean showBestMedianWorst;
    private boolean showCompetitors;
    private boolean showOfficial;
    private boolean showMapIcons;
    private boolean showGraphIcons;
    /**
     * Kept in stored units; bindItem and the distance dialog convert it to and from
     * AppUtils.distanceMeasure for display.
     */
    private double officialDistance;
    private double officialRunTime;
    private boolean useOfficialDistance;
    /**
     * Holds either a run id or a path id, and RunStore.isPathOnly tells which. It is -1 on a new
     * route, and a picker result replaces it in onActivityResult.
     */
    private int pathId;

    /**
     * Maps (section, item) pairs to the fixed row ids 0 to 11 and carries section titles; rebuilt
     * by buildRows on every markStarted.
     */
    private EventLog rowModel;
    /**
     * Badge for the chosen official run, created in buildRows only when pathId is a valid run that
     * is not path-only; bindItem skips it while null.
     */
    private RouteBadge bestStats;
    /**
     * Result intent for the caller; created in onContentReady before the first setRouteId call,
     * because that call writes into it.
     */
    private RouteIdExtras routeExtras;


    private void finishWithResult() {
        // Returns RESULT_OK with the route id extra even on the blank-name path in confirmSave,
        // where nothing was saved.
        setResult(RESULT_OK, routeExtras.getIntent3());
        finish();
    }

    /**
     * Case-sensitive scan of every route, skipping the one being edited. One alert is shown per
     * matching route, and the result is true if any other route already uses the name. name must
     * not be null.
     */
    private boolean routeNameExists(String name) {
        boolean result = false;
        for (Route route : Route.getAll()) {
            if (name.equals(Route.getRouteName(route.getRouteId())) && (route.getRouteId() != routeId)) {
                AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                alert.setTitle(AppUtils.localize("SelectRouteNameExistsTitle"));
                alert.setMessageText(AppUtils.localize("SelectRouteNameExistsMessage"));
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.show();
                result = true;
            }
        }
        return result;
    }

    private void buildRows() {
        boolean isPath = false;
        // pathId is checked as a run id before isPathOnly tells whether it really names a path.
        if (RunStore.isValidRunId(pathId)) {
            isPath = RunStore.isPathOnly(pathId);
            if (!isPath) {
                bestStats = new RouteBadge(ViewMode.Best, pathId);
                bestStats.setIcon(RouteBadge.cachedIcon(RankLevel.Official));
            }
        }

        // Layout: a name section (row 0), an optional official-workout section (row 1, 2 or 3),
        // then keyed marker 0 with display toggles (rows 4-7) and keyed marker 1 with official
        // settings (rows 8-11).
        rowModel = EventLog.create();
        rowModel.startMarker();
        rowModel.addKey(0);
        // The official workout section only appears when there is a run or path to pick from
        if (showOfficial) {
            // The path count is global, not per route, so any stored path is enough to show this
            // section even when the route has no runs.
            boolean hasRuns = SelectRunFragment.countRunsForRoute(routeId) > 0 || RunPath.getCount() > 0;
            if (hasRuns) {
                String heading = AppUtils.localize(RunPath.getCount() > 0 ? "RouteOfficialWorkoutPath" : "RouteOfficialWorkout");
                rowModel.startValueMarker(heading);
                if (RunStore.isValidRunId(pathId)) {
                    // Row 2 shows a path and row 1 shows a run with its badge; row 1 is added in
                    // exactly the case where bestStats was just created.
                    rowModel.addKey(isPath ? 2 : 1);
                } else {
                    // Placeholder row that opens the pickers without preselecting anything.
                    rowModel.addEntry(3, AppUtils.localize("StatsItemNone"));
                }
            }
        }
        rowModel.startKeyedMarker(0);
        rowModel.addEntry(4, AppUtils.localize("BestMedianWorst"));
        rowModel.addEntry(5, AppUtils.localize("TabCompetitors"));
        rowModel.addEntry(6, AppUtils.localize("RouteShowMapIcons"));
        rowModel.addEntry(7, AppUtils.localize("RouteShowGraphsIcons"));
        rowModel.startKeyedMarker(1);
        rowModel.addEntry(8, AppUtils.localize("Official"));
        rowModel.addEntry(9, AppUtils.localize("RouteOfficialDistance"));
        rowModel.addEntry(10, AppUtils.localize("RouteOfficialRunTime"));
        rowModel.addEntry(11, AppUtils.localize("RouteUseOfficialDistance"));
    }

    private void saveRoute() {
        // An existing route is updated in place; the else branch inserts a new one.
        if (Route.isRealRouteId(routeId)) {
            Route.updateRoute(routeId, routeName, showBestMedianWorst, showCompetitors, showMapIcons, showGraphIcons,
                    showOfficial, officialDistance, officialRunTime, useOfficialDistance);
            // When showOfficial is false, the stored official run id is left as it was.
            if (showOfficial) {
                final int official = Route.resolveOfficialRunId(routeId);
                // Writes only on change: if resolveOfficialRunId gives 12 and pathId is 12,
                // nothing is written.
                if (pathId != official) {
                    Route.setOfficialRunId(pathId, routeId);
                }
            }
        } else {
            // The id returned by the insert goes through setRouteId, so both later calls and the
            // result intent use the new id.
            setRouteId(Route.insertRoute(routeName, showBestMedianWorst, showCompetitors, showMapIcons, showGraphIcons,
                    showOfficial, officialDistance, officialRunTime, useOfficialDistance));
            if (Route.isSelectableRouteId(routeId) && setSelectedRoute) {
                Route.setSelectedRoute(routeId, false);
            }
            if (Route.isValidRouteId(routeId) && RunStore.isValidRunId(runId) && setRouteForRun) {
                RunStore.updateRouteId(routeId, runId);
            }
            if (showOfficial) {
                // Writes the official id even when pathId is still -1, as it is when no run or
                // path was picked.
                Route.setOfficialRunId(pathId, routeId);
            }
        }
    }

    private void confirmSave() {
        // A blank name leaves without saving: a new route is dropped and an existing one keeps its
        // stored values.
        if (AppUtils.isBlank(routeName)) {
            finishWithResult();
        } else if (!routeNameExists(routeName)) {
            saveRoute();
            finishWithResult();
        }
    }

    private void setRouteId(int value) {
        routeId = value;
        routeExtras.setRouteId(value);
    }

    @Override
    void markStarted() {
        // Rebuilds the row model from the current fields before reloading, so the official section
        // matches pathId and showOfficial as they are now.
        super.markStarted();
        buildRows();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int item, TableCell recycled) {
        // Both the cell style chosen on creation and the configuration below are keyed by this row
        // id.
        final int id = rowModel.findIdByPair(section, item);
        // Only a newly created cell gets a style by row id; a recycled cell keeps the style it was
        // built with.
        if (recycled == null) {
            switch (id) {
                case 1:
                    recycled = new RouteSettingsDialog(getActivityContext());
                    break;
                case 2:
                    recycled = new TableCell(getActivityContext());
                    recycled.setStyle(TableCell.CellStyle.Subtitle);
                    break;
                case 3:
                case 9:
                case 10:
                    recycled = new TableCell(getActivityContext());
                    recycled.setStyle(TableCell.CellStyle.Value1);
                    break;
                default:
                    recycled = new TableCell(getActivityContext());
                    break;
            }
        }

        // Generic label from the row model; cases 0 and 2 overwrite it.
        recycled.setText((String) rowModel.valueAtPair(section, item));
        switch (id) {
            case 0:
                // The text comes from the field rather than the row model, so after a rename only
                // this row needs reloading.
                recycled.setText(routeName);
                recycled.setTextHint(AppUtils.localize("RouteRouteName"));
                break;
            case 1:
                if (bestStats != null) {
                    ((RouteSettingsDialog) recycled).setRouteData(bestStats);
                }
                break;
            case 2:
                // Row 2 only exists when pathId is a valid, path-only id, so the lookup is given a
                // path id.
                RunPath path = RunPath.getById(pathId);
                recycled.setText(path.getName());
                recycled.setDetailText(path.getFormattedDetails());
                recycled.setImage(RouteBadge.cachedIcon(RankLevel.Official));
                break;
            case 3:
                recycled.applyBoldDetailFont();
                recycled.setImage(RouteBadge.cachedIcon(RankLevel.Official));
                break;
            case 4:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                // Each toggle writes its field as soon as it changes and returns true to accept
                // the change; nothing is persisted until confirmSave.
                recycled.createAccessory(showBestMedianWorst, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        showBestMedianWorst = value;
                        return true;
                    }
                });
                break;
            case 5:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                recycled.createAccessory(showCompetitors, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        showCompetitors = value;
                        return true;
                    }
                });
                break;
            case 6:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                recycled.createAccessory(showMapIcons, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        showMapIcons = value;
                        return true;
                    }
                });
                break;
            case 7:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                recycled.createAccessory(showGraphIcons, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        showGraphIcons = value;
                        return true;
                    }
                });
                break;
            case 8:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                recycled.createAccessory(showOfficial, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        showOfficial = value;
                        return true;
                    }
                });
                break;
            case 9:
                recycled.setDetailText(AppUtils.formatDistance(AppUtils.distanceMeasure, officialDistance, false, true, true));
                break;
            case 10:
                recycled.setDetailText(TimeFormat.formatDuration(officialRunTime, true));
                break;
            case 11:
                recycled.setSelectionStyle(TableCell.SelectionStyle.None);
                recycled.createAccessory(useOfficialDistance, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox checkBox, boolean value) {
                        useOfficialDistance = value;
                        return true;
                    }
                });
                break;
        }
        return recycled;
    }

    @Override
    void onItemUpdated(int section, int item, TableCell view) {
        // Handles a tap on a row, dispatching on the same row ids as bindItem.
        final int id = rowModel.findIdByPair(section, item);
        switch (id) {
            case 0:
                final TextEditDialog renameDialog = new TextEditDialog(getActivityContext(), InputType.Title);
                renameDialog.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    boolean canSave(String value) {
                        // Rejects blank names and names used by another route; a duplicate also
                        // makes routeNameExists show its alert while typing.
                        return AppUtils.isNotBlank(value) && !routeNameExists(value);
                    }

                    @Override
                    String getValue() {
                        return routeName;
                    }

                    @Override
                    void save(String value, boolean accepted) {
                        if (accepted) {
                            routeName = value;
                            // Only the name row is reloaded, because bindItem reads routeName
                            // directly.
                            TableView.reloadRow(getListView(), section, item);
                        }
                    }
                });
                renameDialog.show();
                break;
            case 1:
            case 2:
            case 3:
                // Chooses a picker. With runs and paths it uses the combined picker; with runs
                // only, the run picker; with paths only, the paths picker; with neither, nothing
                // opens. All use request code 0.
                final int runCount = SelectRunFragment.countRunsForRoute(routeId);
                final int pathCount = RunPath.getCount();
                if (runCount > 0 && pathCount > 0) {
                    SelectRunPathActivity.RunPathArgs pathArgs = new SelectRunPathActivity.RunPathArgs();
                    // Tapping the "None" row (id 3) opens the picker with nothing preselected.
                    if (id != 3) {
                        if (RunStore.isPathOnly(pathId)) {
                            pathArgs.setSelectedPathID(pathId);
                        } else {
                            pathArgs.setSelectedRunID(pathId);
                        }
                    }
                    pathArgs.setSelectRunsFromRouteID(routeId);
                    pathArgs.setModal(true);
                    pathArgs.launchForResult(this, 0);
                } else {
                    if (runCount > 0) {
                        SelectRunActivity.RunSelectArgs runArgs = new SelectRunActivity.RunSelectArgs();
                        // Preselects the stored official run first; the line below overrides that
                        // with the current run choice when one applies.
                        runArgs.setSelectedRunID(Route.resolveOfficialRunId(routeId));
                        if (id != 3 && !RunStore.isPathOnly(pathId)) {
                            runArgs.setSelectedRunID(pathId);
                        }
                        runArgs.setSelectRunsFromRouteID(routeId);
                        runArgs.setModal(true);
                        runArgs.launchForResult(this, 0);
                    } else if (pathCount > 0) {
                        PathsActivity.PathsIntentArgs pathArgs = new PathsActivity.PathsIntentArgs();
                        pathArgs.setSelectPath(true);
                        if (id != 3 && RunStore.isPathOnly(pathId)) {
                            pathArgs.setSelectedPathID(pathId);
                        }
                        pathArgs.setModal(true);
                        pathArgs.launchForResult(this, 0);
                    }
                }
                break;
            case 9:
                final DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("RouteOfficialDistance"));
                // Three integer digits and two decimal places in the display unit.
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(2);
                distanceDialog.setListener(new DistanceInputDialog.ValueListener() {
                    @Override
                    void onShowing(DistanceInputDialog dialog) {
                        dialog.setValue2(AppUtils.convertDistance(AppUtils.distanceMeasure, officialDistance));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog dialog, boolean accepted) {
                        if (accepted) {
                            // Convert the entered value back from display units
                            double distance = dialog.getValue2() / AppUtils.convertDistance(AppUtils.distanceMeasure, 1.0);
                            // Changes under 1.0 stored unit are ignored: going from 5000 to 5000.4
                            // keeps the old value and skips the reload.
                            if (Math.abs(distance - officialDistance) >= 1.0) {
                                officialDistance = distance;
                                TableView.reloadRow(getListView(), section, item);
                            }
                        }
                    }
                });
                distanceDialog.show();
                break;
            case 10:
                final DurationPickerDialog durationDialog = new DurationPickerDialog(getActivityContext());
                durationDialog.setTitle(AppUtils.localize("RouteOfficialRunTime"));
                durationDialog.setListener(new DurationPickerDialog.DurationListener() {
                    @Override
                    void onShowing(DurationPickerDialog dialog) {
                        dialog.setDuration(officialRunTime);
                    }

                    @Override
                    void onValueSet(DurationPickerDialog dialog, boolean accepted) {
                        if (accepted) {
                            double duration = dialog.getDuration();
                            // Same threshold for time: a change of less than 1.0 leaves
                            // officialRunTime and the row as they are.
                            if (Math.abs(duration - officialRunTime) >= 1.0) {
                                officialRunTime = duration;
                                TableView.reloadRow(getListView(), section, item);
                            }
                        }
                    }
                });
                durationDialog.show();
                break;
        }
    }

    @Override
    int getItemCount() {
        // The adapter methods below delegate to the row model built in buildRows.
        return rowModel.sizeHint();
    }

    @Override
    int getItemType(int position) {
        return rowModel.countInMarker(position);
    }

    @Override
    int getSpanCount() {
        return rowModel.markerCount();
    }

    @Override
    int getPosition(int section, int item) {
        // Returns the row id for the pair, not a flat position.
        return rowModel.findIdByPair(section, item);
    }

    @Override
    String getItemSubtitle(int position) {
        return (String) rowModel.markerValue(position);
    }

    @Override
    boolean canMoveItem(int section, int item, TableCell view) {
        // The rows are fixed, so none can be reordered.
        return false;
    }

    @Override
    View getHeaderView(int markerNum) {
        // Marker 0 gets a header labelled with the route's activity type, marker 1 gets the
        // default header, and any other marker gets none.
        switch (rowModel.markerIdAt(markerNum)) {
            case 0:
                return AppUtils.createHeaderLabel(Route.getActivityTypeForRoute(routeId), getActivityContext());
            case 1:
                return AppUtils.createDefaultHeader(getActivityContext());
            default:
                return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves pathId unchanged. All pickers share request code 0, so the
        // result is decoded by trying the run extra first, then the path extra.
        if (resultCode == RESULT_OK) {
            int selectedRun = new SelectRunActivity.SelectedRunArgs(data).getSelectedRunID();
            if (RunStore.isValidRunId(selectedRun)) {
                pathId = selectedRun;
            } else {
                int selectedPath = new PathsActivity.PathSelectionResult(data).getSelectedPathId();
                // -1 means the result carried no path, so pathId is kept.
                if (selectedPath != -1) {
                    pathId = selectedPath;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back and home both go through confirmSave, so a duplicate name blocks leaving either
        // way.
        confirmSave();
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        // Must exist before setRouteId is called below, because setRouteId writes into it.
        routeExtras = new RouteIdExtras();

        RouteSettingsArgs settings = new RouteSettingsArgs(getIntent());
        setRouteId(settings.getRouteId());
        runId = settings.getRunId();
        setSelectedRoute = settings.isSetSelectedRoute();
        setRouteForRun = settings.isSetRouteForRun();

        if (Route.isRealRouteId(routeId)) {
            setTitle(AppUtils.localize("RouteEditRoute"));
        } else {
            setTitle(AppUtils.localize("RouteNewRoute"));
        }

        Route routeData = null;
        if (Route.isRealRouteId(routeId)) {
            routeData = Route.getById(routeId);
        }
        // A real id whose lookup returns null also falls through to the new-route defaults.
        if (routeData != null) {
            routeName = routeData.getName();
            showBestMedianWorst = routeData.isBmwEnabled();
            showCompetitors = routeData.isCompetitorsEnabled();
            showOfficial = routeData.isOfficialEnabled();
            showMapIcons = routeData.isShowMapIcons();
            showGraphIcons = routeData.isShowGraphsIcons();
            officialDistance = routeData.getOfficialDistance();
            officialRunTime = routeData.getOfficialTime();
            useOfficialDistance = routeData.isUseOfficialDistance();
            // Starts from the run or path currently stored as official for this route.
            pathId = Route.resolveOfficialRunId(routeId);
        } else {
            // An empty name means that leaving without naming the route saves nothing.
            routeName = "";
            showBestMedianWorst = true;
            showCompetitors = true;
            showOfficial = true;
            showMapIcons = true;
            showGraphIcons = true;
            officialDistance = 0;
            officialRunTime = 0;
            useOfficialDistance = false;
            pathId = -1;
        }
    }

    @Override
    void onHomeSelected() {
        confirmSave();
    }

    /**
     * Result intent carrying the saved route id under a prefixed "routeID" key; the reader gets -2
     * when the key is absent.
     */
    static final class RouteIdExtras extends MeterBaseActivity.AppIntentHelper {

        RouteIdExtras() {
            super();
        }

        RouteIdExtras(Intent intent) {
            super(intent);
        }

        int getRouteId() {
            return getIntent3().getIntExtra(prefixedKey("routeID"), -2);
        }

        void setRouteId(int value) {
            getIntent3().putExtra(prefixedKey("routeID"), value);
        }

    }

    /**
     * Launch extras for this screen: callers fill one built with the no-argument constructor, and
     * onContentReady reads one built from the incoming intent. Missing values default to -2 for
     * the route, -1 for the run and false for both flags.
     */
    static final class RouteSettingsArgs extends MeterBaseActivity.ActivityIntentExtras {

        RouteSettingsArgs() {
            super(RouteSettingsActivity.class);
        }

        RouteSettingsArgs(Intent intent) {
            super(intent);
        }

        int getRouteId() {
            return getIntent2().getIntExtra(prefixedKey("routeID"), -2);
        }

        int getRunId() {
            return getIntent2().getIntExtra(prefixedKey("runID"), -1);
        }

        boolean isSetRouteForRun() {
            return getIntent2().getBooleanExtra(prefixedKey("setRouteForRun"), false);
        }

        boolean isSetSelectedRoute() {
            return getIntent2().getBooleanExtra(prefixedKey("setSelectedRoute"), false);
        }

        void setRouteId(int value) {
            getIntent2().putExtra(prefixedKey("routeID"), value);
        }

        void setRunId(int value) {
            getIntent2().putExtra(prefixedKey("runID"), value);
        }

        void setSetRouteForRun(boolean value) {
            getIntent2().putExtra(prefixedKey("setRouteForRun"), value);
        }

        void setSetSelectedRoute(boolean value) {
            getIntent2().putExtra(prefixedKey("setSelectedRoute"), value);
        }

    }

}
