/*
 * Shows a dialog for editing three bad GPS time settings: an on/off toggle, a time limit and a
 * percentage. The constructor fills an EventLog with three entries whose ids 0, 1 and 2 decide,
 * inside the table's data source, how each row's cell is built and what a tap does. Each edit
 * first updates the matching static field in AppUtils and then writes that value to the settings
 * row with key 1, so the reloaded row and any later readers see the new value. The Done button
 * runs the optional DoneCallback, and clearState drops the table, the model and the callback.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class BadGpsTimeSettingsScreen extends AppAlertDialog {

    /**
     * Created on each show and released in clearState; the picker listeners reload single rows of
     * it after a change.
     */
    private TableView tableView;
    /**
     * Supplies the sections, the row labels and the entry id for each row; it is built once, in
     * the constructor.
     */
    private EventLog model;
    /**
     * Optional; when null, pressing Done runs no callback.
     */
    private DoneCallback doneCallback;

    BadGpsTimeSettingsScreen(Context context) {
        super(context);
        initItems();
    }

    private void initItems() {
        model = new EventLog();
        // The ids 0, 1 and 2 given here are the values that bindItem and onItemUpdated switch on
        // after findIdByPair.
        model.startMarker();
        model.addEntry(0, AppUtils.localize("SettingsBadGPSTimeEnabled"));
        model.addEntry(1, AppUtils.localize("SettingsBadGPSTimeTimeLimit"));
        model.addEntry(2, AppUtils.localize("SettingsBadGPSTimePercentTime"));
    }

    void setDoneCallback(DoneCallback doneCallback) {
        this.doneCallback = doneCallback;
    }

    @Override
    public void show() {
        Context activity;

        activity = getContext();
        // Without a context no views can be built, so the dialog is not shown at all.
        if (activity == null) {
            return;
        }
        setTitle(AppUtils.localize("SettingsBadGPSTimeEnabled"));
        tableView = new TableView(activity);
        tableView.setStyle(TableView.TableStyle.Grouped);
        tableView.setDataSource(new TableView.TableDataSource() {
            @Override
            int getSpanCount() {
                // Sections and their row counts come from the model, so an entry added in
                // initItems also adds a row here.
                return model.markerCount();
            }

            @Override
            int getItemCount() {
                return 1;
            }

            @Override
            int getItemType(int section) {
                return model.countInMarker(section);
            }

            @Override
            int getRowHeight(int section, int row) {
                return 0;
            }

            @Override
            TableCell bindItem(int section, int row, TableCell cell) {
                Context activity;
                int index;

                // Rows are handled by entry id rather than by position, so reordering the entries
                // in initItems keeps each row's behaviour.
                index = model.findIdByPair(section, row);
                // A cell passed in is reused without restyling; styling happens only when a new
                // cell is built here.
                if (cell == null) {
                    switch (index) {
                        default:
                            activity = getContext();
                            cell = activity == null
                                    ? null
                                    : new TableCell(activity);
                            break;

                        // Ids 1 and 2 open a picker on tap, so their cells get the Value1 style
                        // for a detail value and a disclosure indicator; id 0 gets a plain cell.
                        case 1:
                        case 2:
                            activity = getContext();
                            if (activity == null) {
                                cell = null;
                            } else {
                                cell = new TableCell(activity);
                                cell.setStyle(TableCell.CellStyle.Value1);
                                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                            }
                            break;
                    }
                }
                // Without a context no cell could be made, and null is handed back to the table.
                if (cell == null) {
                    return cell;
                }
                cell.setText(model.textAt(section, row));
                switch (index) {
                    case 0:
                        // The toggle writes straight through: the static flag first, then the
                        // settings row with key 1, and the listener then returns true.
                        cell.createAccessory(AppUtils.badGpsTimeEnabled, new ToggleCheckBox.CheckedChangeListener() {
                            @Override
                            boolean onCheckedChange(ToggleCheckBox switchCell, boolean newValue) {
                                AppUtils.badGpsTimeEnabled = newValue;
                                SqlStatement query = new SqlStatement("UPDATE settings SET badGPSTimeEnabled=? WHERE key=1");
                                query.bindBoolean(newValue);
                                query.step();
                                query.close();
                                return true;
                            }
                        });
                        break;

                    case 1:
                        // Detail texts read the current static values, which is why the pickers
                        // update those fields before reloading the row.
                        cell.setDetailText(TimeFormat.formatDuration(AppUtils.badGpsTimeLimit, false));
                        break;

                    case 2:
                        // %d%% prints the integer followed by a literal percent sign, so 25
                        // becomes 25%.
                        cell.setDetailText(AppUtils.format("%d%%", AppUtils.badGpsTimePercent));
                        break;
                }
                return cell;
            }

            @Override
            void onItemUpdated(int section, int row, TableCell cell) {
                DistanceInputDialog picker;
                DurationPickerDialog picker2;
                Context activity;
                int index;

                index = model.findIdByPair(section, row);
                switch (index) {
                    // A tap on the toggle row does nothing here; its accessory listener handles
                    // the change.
                    case 0:
                        break;

                    case 1:
                        activity = getContext();
                        if (activity != null) {
                            picker2 = new DurationPickerDialog(activity);
                            picker2.setTitle(AppUtils.localize("SettingsBadGPSTimeTimeLimit"));
                            picker2.setListener(new DurationPickerDialog.DurationListener() {
                                @Override
                                void onValueSet(DurationPickerDialog picker, boolean selected) {
                                    SqlStatement query;

                                    // A cancelled picker leaves both the setting and the database
                                    // untouched.
                                    if (!selected) {
                                        return;
                                    }
                                    AppUtils.badGpsTimeLimit = picker.getDuration();
                                    query = new SqlStatement("UPDATE settings SET badGPSTimeTimeLimit=? WHERE key=1");
                                    query.bindDouble(AppUtils.badGpsTimeLimit);
                                    query.step();
                                    query.close();
                                    // The section and row come from the enclosing onItemUpdated
                                    // call, so only the tapped row is rebound and shows the new
                                    // duration.
                                    TableView.reloadRow(tableView, section, row);
                                }

                                @Override
                                void onShowing(DurationPickerDialog picker) {
                                    // Seeds the picker with the stored limit each time it is
                                    // shown.
                                    picker.setDuration(AppUtils.badGpsTimeLimit);
                                }
                            });
                            picker2.show();
                        }
                        break;

                    case 2:
                        activity = getContext();
                        if (activity != null) {
                            picker = new DistanceInputDialog(activity);
                            picker.setTitle(AppUtils.localize("SettingsBadGPSTimePercentTime"));
                            // Two places before the point and none after; the value is read back
                            // with getIntValue and stored as an int.
                            picker.setLeftPlaces(2);
                            picker.setRightPlaces(0);
                            picker.setListener(new DistanceInputDialog.ValueListener() {
                                @Override
                                void onValueSet(DistanceInputDialog picker, boolean selected) {
                                    SqlStatement query;

                                    // Only a confirmed value is saved, in the same order as the
                                    // time limit: static field, database row, then row reload.
                                    if (selected) {
                                        AppUtils.badGpsTimePercent = picker.getIntValue();
                                        query = new SqlStatement("UPDATE settings SET badGPSTimePercentTime=? WHERE key=1");
                                        query.bindInt(AppUtils.badGpsTimePercent);
                                        query.step();
                                        query.close();
                                        TableView.reloadRow(tableView, section, row);
                                    }
                                }

                                @Override
                                void onShowing(DistanceInputDialog picker) {
                                    picker.setIntValue(AppUtils.badGpsTimePercent);
                                }
                            });
                            picker.show();
                        }
                        break;
                }
            }
        });
        // Loads the rows from the data source before the table is placed in the panel.
        TableView.reloadData(tableView);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int hmargin = AppUtils.sideMargin;
        int vmargin = 0;
        // Equal side margins on both sides, none on top, and the app's bottom margin below the
        // table.
        layout.setMargins(hmargin, vmargin, hmargin, AppUtils.bottomMargin);
        ViewGroup panel = new SafeFrameLayout(activity);
        panel.addView(tableView, layout);
        setView(panel);
        setPositiveLabel(AppUtils.localize("Done"));
        // The listener only handles the positive button; other ways of closing the dialog do not
        // run doneCallback.
        setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onPositive() {
                if (doneCallback != null) {
                    doneCallback.onDone();
                }
            }
        });
        // Runs only after the view, the button label and the listener have been set.
        super.show();
    }

    @Override
    void clearState() {
        doneCallback = null;
        // tableView is still null if show never ran or returned early for lack of a context.
        if (tableView != null) {
            tableView.release();
            tableView = null;
        }
        model = null;
        super.clearState();
    }

    abstract static class DoneCallback {
        abstract void onDone();
    }
}
