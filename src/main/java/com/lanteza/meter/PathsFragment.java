/*
 * Shows every stored path as a row in a one-section table, used for browsing or, in select mode,
 * for choosing a path. A browse tap opens the run details, while a select tap checks the row,
 * applies the side effects requested at launch and returns the choice. onCreate copies the launch
 * arguments into fields that the later taps read. markResumed re-selects the chosen row and
 * markPaused clears it. Rows are matched by position to RunPath.getPaths, which is re-read on
 * every bind and tap.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public final class PathsFragment extends GridSelectionFragment {
    private boolean selectMode;
    private int selectedPathId;
    /**
     * setSelectedPath and setOfficial are read only on the select-mode tap path.
     */
    private boolean setSelectedPath;
    private boolean setOfficial;
    private int routeRunId;
    private int routeIdForRun;
    private PathsActivity.PathSelectionResult resultBuilder;

    /**
     * Typed getters and setters over the fragment's argument Bundle, each tied to one key name.
     */
    static final class PathsArguments extends ObservingFragment.DialogArgs {
        PathsArguments() {
        }

        PathsArguments(Bundle bundle) {
            super(bundle);
        }

        boolean isSelectPath() {
            return bundle.getBoolean(key("selectPath"));
        }

        int getSelectedPathId() {
            // Defaults to -1 when absent, which markResumed treats as no selection.
            return bundle.getInt(key("selectedPathID"), -1);
        }

        boolean isSetDefault() {
            return bundle.getBoolean(key("setDefaultPath"));
        }

        int getSetOfficialForRouteId() {
            // Defaults to 0 when absent; saveAndFinish acts on it only when Route.isRealRouteId
            // accepts it.
            return bundle.getInt(key("setOfficialForRouteID"));
        }

        int getSetRouteForRunId() {
            // Defaults to -1 when absent; setItemAt acts on it only when RunStore.isValidRunId
            // accepts it.
            return bundle.getInt(key("setRouteForRunID"), -1);
        }

        boolean isSetSelectedPath() {
            return bundle.getBoolean("setSelectedPath");
        }

        void setSelectPath(boolean selectPath) {
            bundle.putBoolean(key("selectPath"), selectPath);
        }

        void setSelectedPathId(int selectedPathId) {
            bundle.putInt(key("selectedPathID"), selectedPathId);
        }

        void setSetDefault(boolean setDefault) {
            bundle.putBoolean(key("setDefaultPath"), setDefault);
        }

        void setSetOfficialForRouteId(int routeId) {
            bundle.putInt(key("setOfficialForRouteID"), routeId);
        }

        void setSetRouteForRunId(int runId) {
            bundle.putInt(key("setRouteForRunID"), runId);
        }

        void setSetSelectedPath(boolean setSelectedPath) {
            bundle.putBoolean(key("setSelectedPath"), setSelectedPath);
        }
    }

    @Override
    void markResumed() {
        int pathId;
        ArrayList<RunPath> paths;
        TableView table;
        int i;
        RunPath path;
        super.markResumed();
        pathId = selectedPathId;
        int currentRow = -1;
        // Finds the row whose path id equals selectedPathId and selects it. With -1 or no match,
        // nothing is selected.
        if (pathId != -1) {
            paths = RunPath.getPaths();
            for (i = 0; i < paths.size(); i++) {
                path = paths.get(i);
                if (path.getId() == selectedPathId) {
                    currentRow = i;
                    break;
                }
            }
            if (currentRow >= 0) {
                table = this.getContentView();
                table.selectRow(0, currentRow, true);
            }
            return;
        }
    }

    @Override
    void markPaused() {
        super.markPaused();
        // Clears whatever markResumed selected, so no row stays highlighted while paused.
        TableView.clearSelection(this.getContentView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PathsArguments arguments;
        super.onCreate(savedInstanceState);
        arguments = new PathsArguments(this.getArguments());
        selectMode = arguments.isSelectPath();
        selectedPathId = arguments.getSelectedPathId();
        setSelectedPath = arguments.isSetSelectedPath();
        setOfficial = arguments.isSetDefault();
        // routeRunId comes from the setRouteForRunID key and names the run whose route setItemAt
        // rewrites. routeIdForRun comes from setOfficialForRouteID and is the route saveAndFinish
        // updates.
        routeRunId = arguments.getSetRouteForRunId();
        routeIdForRun = arguments.getSetOfficialForRouteId();
        // setItemAt fills this builder before finishWithResult reads its intent.
        resultBuilder = new PathsActivity.PathSelectionResult();
        this.setHasOptionsMenu(true);
    }

    @Override
    int getItemCount() {
        // Together with getSectionCount, this yields one section holding RunPath.getCount() rows.
        return 1;
    }

    @Override
    int getSectionCount(int section) {
        return RunPath.getCount();
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getItemViewType(int section, int row) {
        return 0;
    }

    private void bindPathRow(TableCell cell, int section, int row) {
        // Rows map to RunPath.getPaths by index, so row must stay below that list's size.
        ArrayList<RunPath> paths = RunPath.getPaths();
        RunPath path = paths.get(row);
        cell.setText(path.getName());
        cell.setDetailText(path.getFormattedDetails());
        // The checkmark shows only in select mode, on the row whose id equals selectedPathId.
        // Every other row is set back to None because cells are reused.
        if (selectMode && path.getId() == selectedPathId) {
            cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
        } else {
            cell.setAccessoryType(TableCell.AccessoryType.None);
        }
    }

    @Override
    TableCell getItemAt(int section, int row, TableCell cell) {
        TableCell out;
        // Reuses a passed cell and otherwise creates a Subtitle cell; either way the cell is
        // rebound.
        if (cell == null) {
            out = new TableCell(this.getActivityContext());
            out.setStyle(TableCell.CellStyle.Subtitle);
        } else {
            out = cell;
        }
        this.bindPathRow(out, section, row);
        return out;
    }

    /**
     * Only a modal fragment hands a result back and closes its activity.
     */
    private void finishWithResult() {
        Activity activity;
        if (this.isModal()) {
            activity = this.getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, resultBuilder.getIntent3());
                activity.finish();
            }
        }
    }

    private void saveAndFinish() {
        // Persists the selection first, then the official run for the route, and only then may the
        // activity close.
        if (setSelectedPath) {
            RunPath.selectPath(selectedPathId);
        }
        if (Route.isRealRouteId(routeIdForRun)) {
            Route.setOfficialRunId(selectedPathId, routeIdForRun);
        }
        finishWithResult();
    }

    @Override
    void setItemAt(int section, int row, TableCell tableViewCell) {
        ArrayList<RunPath> paths = RunPath.getPaths();
        RunPath path = paths.get(row);
        if (selectMode) {
            // previousId keeps the old choice so its row can be rebound without the checkmark. For
            // example, picking path 7 while 3 was checked rebinds the tapped row as checked and
            // the row of 3 as unchecked.
            int previousId = selectedPathId;
            selectedPathId = path.getId();
            this.bindPathRow(tableViewCell, section, row);
            for (int j = 0; j < paths.size(); j++) {
                RunPath item = paths.get(j);
                if (item.getId() == previousId) {
                    // cellAt may return null for a row that has no cell now; getItemAt binds such
                    // rows with the new state when they are requested.
                    TableCell cell = TableView.cellAt(this.getContentView(), 0, j);
                    if (cell != null) {
                        this.bindPathRow(cell, 0, j);
                    }
                }
            }
            resultBuilder.setSelectedPathId(selectedPathId);
            // When the arguments named a valid run, updateRouteId is called with 0 and that run,
            // and RunUpdateRunNotification is posted with the run id.
            if (RunStore.isValidRunId(routeRunId)) {
                RunStore.updateRouteId(0, routeRunId);
                NotificationCenter.post("RunUpdateRunNotification", routeRunId);
            }
            if (setOfficial) {
                RunPath.setDefault(selectedPathId);
            }
            saveAndFinish();
            return;
        }
        // Outside select mode, the tap opens the run details for this one path at index 0.
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(path.getId());
        RunInfoActivity.RunIntentBuilder builder = new RunInfoActivity.RunIntentBuilder();
        builder.setRunIndex(0);
        builder.setRunIds(ids);
        builder.launch(this.getActivityContext());
    }

    @Override
    boolean onItemLongPress(final int section, final int row, TableCell cell) {
        // Items 0 and 1 are edit and delete. Item 2 is added through addOption, and the listener
        // does nothing for it.
        final PopupMenuHelper popup = new PopupMenuHelper(this.getActivityContext(), cell);
        popup.addItem(0, AppUtils.localize("Edit"));
        popup.addItem(1, AppUtils.localize("DeleteRunButton"));
        popup.addOption(2, AppUtils.localize("Cancel"));
        popup.setListener(new PopupMenuHelper.ItemSelectionListener() {
            @Override
            void onItemSelected(PopupMenuHelper popupMenuHelper, int selectedRowIndex) {
                // Edit opens the same details screen as a normal tap, re-reading the paths for the
                // pressed row.
                if (selectedRowIndex == 0) {
                    ArrayList<RunPath> pathsList = RunPath.getPaths();
                    RunPath selectedPath = pathsList.get(row);
                    ArrayList<Integer> runIds = new ArrayList<>();
                    runIds.add(selectedPath.getId());
                    RunInfoActivity.RunIntentBuilder runIntent = new RunInfoActivity.RunIntentBuilder();
                    runIntent.setRunIndex(0);
                    runIntent.setRunIds(runIds);
                    runIntent.launch(getActivityContext());
                    return;
                }
                if (selectedRowIndex == 1) {
                    ArrayList<RunPath> pathsList2 = RunPath.getPaths();
                    // Re-reads the paths and bounds-checks the row before use. The run is deleted
                    // from the store before its table row is removed.
                    int pathCount = AppUtils.sizeOf(pathsList2);
                    if (row < pathCount) {
                        RunStore.deleteRun(
                                pathsList2.get(row).getId(),
                                "pathsFragment"
                        );
                        PathsFragment.this.getContentView().deleteRow(section, row);
                    }
                }
            }
        });
        popup.show();
        return true;
    }
}
