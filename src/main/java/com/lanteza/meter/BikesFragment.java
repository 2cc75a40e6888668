/*
 * Shows a grouped, selectable list of bikes and lets the user pick one, either as the app-wide
 * selected bike or as a result returned to the calling activity. reloadRows builds an EventLog
 * model of sections and rows tagged with a kind, and the table callbacks (getItemAt, setItemAt,
 * onItemLongPress and the count methods) read that model by section and row. The setSelectedBikeId
 * flag, read from the fragment arguments in onCreate, decides whether a pick goes to BikeStore's
 * global selection or to the local selectedBikeId field. Each change to the bikes or the selection
 * is followed by reloadRows and a table reload, so the model and the screen stay in step.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public final class BikesFragment extends GridSelectionFragment {
    /**
     * Rebuilt from scratch by reloadRows; every count and row lookup reads it, so it has to be
     * built before the table asks for items.
     */
    private EventLog listModel;
    /**
     * When true, picks write BikeStore's global selection and the screen stays open; when false,
     * picks go to selectedBikeId and are returned through finishWithResult.
     */
    private boolean setSelectedBikeId;
    private boolean allowAppSetting;
    /**
     * Local selection, used only when setSelectedBikeId is false; it starts from the argument
     * value, or -2 if that argument is absent.
     */
    private int selectedBikeId;


    /**
     * Scans only the first section, which holds the selection rows, and returns the first row
     * whose mapped id equals the current selection, or null when no row matches.
     */
    private PackedPair findSelectedItem() {
        int marker = 0;
        // Resolves marker key 0, the section that reloadRows opens with startKeyedMarker(0), to
        // its section index.
        int markerIndex = listModel.markerOrdinal(marker);
        for (int r = 0, count = listModel.countInMarker(markerIndex); r < count; r++) {
            PackedPair target = new PackedPair(markerIndex, r);
            if (isSelected(target)) {
                return target;
            }
        }
        return null;
    }

    /**
     * True when there is no positive selected id, when that id has no stored bike, or when that
     * bike's wheel size is not above zero; reloadRows then adds the row backed by the app-wide
     * wheel settings.
     */
    private boolean isSelectedBikeUnused() {
        int bikeId = BikeStore.getSelectedIdOrDefault();
        if (BikeStore.isPositiveId(bikeId)) {
            BikeStore bikeStore = BikeStore.getBikeById(bikeId);
            return (bikeStore == null || bikeStore.getWheelSizeValue().getValue() <= 0);
        }
        return true;
    }

    // Row kinds: 0 = app setting, 1 = no bike, 2 = a stored bike.
    private int getBikeId(PackedPair target) {
        // Gives the id that is compared against the selection: -1 for the app setting, 0 for no
        // bike, the stored id for a bike row, and -2 for anything else, including a bike row whose
        // value is null.
        int key = listModel.findIdByPackedPair(target);
        if (key == 0) {
            return -1;
        } else if (key == 1) {
            return 0;
        } else if (key == 2) {
            BikeStore bikeStore = (BikeStore) listModel.valueOfPair(target);
            if (bikeStore != null) {
                return bikeStore.getId();
            }
        }
        return -2;
    }

    /**
     * For example, with a selection of 0 only the "none" row matches.
     */
    private boolean isSelected(PackedPair target) {
        return getSelectedId() == getBikeId(target);
    }

    /**
     * Appends lines with a newline separator: run count and total distance always, the date only
     * when it is non-empty, and the wheel size only when it is above zero, labelled as a
     * circumference when metric and as a diameter otherwise.
     */
    private String subtitleForBikeStore(BikeStore bikeStore) {
        String subtitle = "";
        subtitle = AppUtils.appendFormat(subtitle, "\n", "%s: %d", AppUtils.localize("CSVHeaderCount"), bikeStore.countRuns());
        subtitle = AppUtils.appendFormat(subtitle, "\n", "%s: %s", AppUtils.localize("SettingsTotalDistance"), AppUtils.formatDistance(AppUtils.distanceMeasure, bikeStore.getTotalDistance(), false, true, true));
        String dateText = bikeStore.getDateText();
        if (dateText != null && dateText.length() > 0) {
            subtitle = AppUtils.appendFormat(subtitle, "\n", "%s: %s", AppUtils.localize("PlanDate"), dateText);
        }
        if (bikeStore.getWheelSizeValue().getValue() > 0) {
            subtitle = AppUtils.appendFormat(subtitle, "\n", "%s: %s", AppUtils.localize(bikeStore.getWheelSizeValue().isMetric() ? "WheelCircumference" : "WheelDiameter"), bikeStore.getWheelSizeValue().format());
        }
        return subtitle;
    }

    private void finishWithResult() {
        // Only a modal instance returns a result; otherwise the pick just stays in selectedBikeId.
        if (isModal()) {
            BikesListActivity.BikeSelectionExtras extras = new BikesListActivity.BikeSelectionExtras();
            extras.setSelectedBikeId(selectedBikeId);
            Activity activity = getActivity();
            // getActivity() is null while the fragment is detached, and then nothing is returned.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, extras.getIntent3());
                activity.finish();
            }
        }
    }

    private int getSelectedId() {
        // In global mode the selection is read from BikeStore on every call, so the list follows
        // changes made to it elsewhere once the rows are reloaded.
        if (setSelectedBikeId) {
            return BikeStore.getSelectedIdOrDefault();
        }
        return selectedBikeId;
    }

    private void reloadRows() {
        // Section 0 holds kinds 0 to 2, an optional titled section holds kind 3, and a last
        // untitled section holds kind 4. A fresh model drops deleted bikes and the wheel row once
        // it is no longer needed.
        listModel = EventLog.create();
        listModel.startKeyedMarker(0);
        // The app-setting row (kind 0, id -1) appears only when the arguments allow it.
        if (allowAppSetting) {
            listModel.addEntry(0, AppUtils.localize("SAEAppSetting"));
        }
        listModel.addEntry(1, AppUtils.localize("StatsItemNone"));
        for (BikeStore bikeStore : BikeStore.getBikes()) {
            listModel.addEntry(2, bikeStore);
        }
        // This section depends on the current selection, which is why a pick in global mode
        // rebuilds the rows.
        if (isSelectedBikeUnused()) {
            listModel.startValueMarker(AppUtils.localize("CalendarDisplayNameDefault"));
            listModel.addKey(3);
        }
        listModel.startMarker();
        listModel.addEntry(4, AppUtils.localize("SettingsSpeedSensorFailover"));
    }

    /**
     * Writes to the same place that getSelectedId reads from, chosen by setSelectedBikeId.
     */
    private void setSelectedId(int bikeId) {
        if (setSelectedBikeId) {
            BikeStore.setSelectedBikeId(bikeId);
        } else {
            selectedBikeId = bikeId;
        }
    }

    @Override
    void markPaused() {
        // Rebuilds the model after the superclass step and reloads the whole table, so the rows
        // match the current bikes and settings.
        super.markPaused();
        reloadRows();
        TableView tableView = getContentView();
        TableView.reloadData(tableView);
    }

    @Override
    TableCell getItemAt(int section, int row, TableCell reuseCell) {
        // The kind tagged in reloadRows decides both the cell's style and its content.
        int index = listModel.findIdByPair(section, row);
        TableCell cell = reuseCell;
        PackedPair target = new PackedPair(section, row);
        // Styles are set only on a newly created cell; a reused cell keeps the style it was built
        // with.
        if (cell == null) {
            switch (index) {
                // Bike rows use the subtitle style to hold the multi-line details from
                // subtitleForBikeStore.
                case 2:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Subtitle);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    break;
                // The wheel-size row shows its value on the right and a disclosure arrow, because
                // tapping it opens a dialog in setItemAt.
                case 3:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    break;
            }
        }

        switch (index) {
            case 0:
            case 1: {
                String text = listModel.textAt(section, row);
                cell.setText(text);
                break;
            }
            case 2: {
                BikeStore store = (BikeStore) listModel.valueAtPair(section, row);
                if (store != null) {
                    cell.setText(store.getName());
                    String subtitle = subtitleForBikeStore(store);
                    cell.setDetailText(subtitle);
                    cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                }
                break;
            }
            case 3: {
                // The label and the value come from the app-wide wheel settings, not from any
                // bike.
                boolean useMetric = AppUtils.wheelCircumference;
                cell.setText(AppUtils.localize(useMetric ? "WheelCircumference" : "WheelDiameter"));
                WheelSize wheelSize = createWheelSettings();
                cell.setDetailText(wheelSize.format());
                break;
            }
            case 4:
                cell.setText(listModel.textAt(section, row));
                // The switch starts from the in-memory flag; each toggle updates the flag and
                // writes it to the settings row with key 1.
                cell.createAccessory(AppUtils.speedSensorFailover, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox switchCell, boolean isChecked) {
                        AppUtils.speedSensorFailover = isChecked;
                        SqlStatement stmt = new SqlStatement("UPDATE settings SET speedSensorFailover=? WHERE key=1");
                        stmt.bindBoolean(AppUtils.speedSensorFailover);
                        stmt.step();
                        stmt.close();
                        return true;
                    }
                });
                break;
        }
        // Only selection rows get a checkmark, and the selected row also gets no selection
        // highlight.
        if (index == 0 || index == 1 || index == 2) {
            boolean selected = isSelected(target);
            cell.setAccessoryType(selected ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
            boolean selected2 = target.equals(findSelectedItem());
            cell.setSelectionStyle(selected2 ? TableCell.SelectionStyle.None : TableCell.SelectionStyle.Blue);
        }
        return cell;
    }

    @Override
    void setItemAt(int section, int row, TableCell cell) {
        int id = listModel.findIdByPair(section, row);
        PackedPair target = new PackedPair(section, row);
        if (id == 0 || id == 1 || id == 2) {
            // In global mode, while Activity2 reports a selected bike id other than -1, the pick
            // is refused with an alert and nothing changes.
            boolean showAlert = setSelectedBikeId && Activity2.getSelectedBikeId() != -1;
            if (showAlert) {
                AppAlertDialog alertDialog = new AppAlertDialog(getActivityContext());
                alertDialog.setTitle(AppUtils.localize("BikeSng"));
                alertDialog.setMessage(AppUtils.localize("SettingsOverrideBikeMessage"));
                alertDialog.setPositiveLabel(AppUtils.localize("OK"));
                alertDialog.show();
            } else {
                int bikeId = getBikeId(target);
                setSelectedId(bikeId);
                // Global mode stays on screen: it rebuilds the rows, because the wheel-size
                // section depends on the selection, and then shows BikeStore's wheel-size warning.
                // Local mode returns the pick and closes instead.
                if (setSelectedBikeId) {
                    reloadRows();
                    TableView tableView = getContentView();
                    TableView.reloadData(tableView);
                    BikeStore.showWheelSizeWarning(getActivityContext());
                } else {
                    finishWithResult();
                }
            }
        } else if (id == 3) {
            WheelSizeSettingsDialog settingsDialog = new WheelSizeSettingsDialog(getActivityContext());
            // The dialog starts from the current app-wide wheel settings.
            settingsDialog.setConfig(createWheelSettings());
            settingsDialog.setListener(new WheelSizeSettingsDialog.WheelSizeListener() {
                @Override
                void onResult(WheelSize size) {
                    // Only a changed size is applied: the three globals are updated, saved to
                    // settings row key 1 with the unit stored as its code, BikeStore is notified,
                    // and only this row is redrawn.
                    if (size.isDirty()) {
                        AppUtils.wheelCircumference = size.isMetric();
                        AppUtils.wheelSize = size.getValue();
                        AppUtils.wheelUnit = size.getUnit();
                        SqlStatement stmt = new SqlStatement("UPDATE settings SET wheelSizeShowCircumference=?, wheelSize=?, wheelSizeUnits=? WHERE key=1");
                        stmt.bindBoolean(AppUtils.wheelCircumference);
                        stmt.bindDouble(AppUtils.wheelSize);
                        stmt.bindInt(AppUtils.wheelUnit.getCode());
                        stmt.step();
                        stmt.close();
                        BikeStore.notifyWheelSizeChanged();

                        TableView tableView = getContentView();
                        TableView.reloadRow(tableView, section, row);
                    }
                }
            });
            settingsDialog.show();
        }
    }

    @Override
    boolean onItemLongPress(int section, int row, final TableCell cell) {
        // Only bike rows (kind 2) have a long-press menu; other kinds return false to report the
        // press as unhandled.
        int index = listModel.findIdByPair(section, row);
        boolean handled = true;
        switch (index) {
            case 2: {
                PopupMenuHelper actionSheet2 = new PopupMenuHelper(getActivityContext(), cell);
                actionSheet2.addItem(0, AppUtils.localize("Edit"));
                actionSheet2.addItem(1, AppUtils.localize("DeleteRunButton"));
                // Cancel is added with id 2, which the listener ignores.
                actionSheet2.addOption(2, AppUtils.localize("Cancel"));
                actionSheet2.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper actionSheet2, int index) {
                        if (index == 0) {
                            // The bike is looked up again by section and row at the moment the
                            // item is chosen.
                            BikeStore bikeStore = (BikeStore) listModel.valueAtPair(section, row);
                            if (bikeStore != null) {
                                BikeActivity.BikeIdExtras extras = new BikeActivity.BikeIdExtras();
                                extras.setBikeId(bikeStore.getId());
                                extras.launch(getActivityContext());
                            }
                        } else if (index == 1) {
                            BikeStore bikeStore = (BikeStore) listModel.valueAtPair(section, row);
                            if (bikeStore != null) {
                                // The bike is deleted only when canDelete allows it, and the rows
                                // are then rebuilt so it leaves the list; otherwise an alert
                                // explains that it cannot be deleted.
                                if (bikeStore.canDelete()) {
                                    bikeStore.deleteIfUnused();
                                    reloadRows();
                                    TableView tableView = getContentView();
                                    TableView.reloadData(tableView);
                                } else {
                                    AppAlertDialog alertDialog = new AppAlertDialog(getActivityContext());
                                    alertDialog.setTitle(AppUtils.localize("BikeSng"));
                                    alertDialog.setMessage(AppUtils.localize("CannotDeleteBike"));
                                    alertDialog.setPositiveLabel(AppUtils.localize("OK"));
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                });
                actionSheet2.show();
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private WheelSize createWheelSettings() {
        return new WheelSize(AppUtils.wheelCircumference, AppUtils.wheelSize, AppUtils.wheelUnit);
    }

    @Override
    int getItemCount() {
        return listModel.markerCount();
    }

    @Override
    int getSectionCount(int section) {
        return listModel.countInMarker(section);
    }

    @Override
    int getColumnCount() {
        return listModel.sizeHint();
    }

    @Override
    int getItemViewType(int section, int row) {
        // The view type is the row kind (0 to 4) tagged in reloadRows.
        return listModel.findIdByPair(section, row);
    }

    @Override
    String getSubtitleAt(int section) {
        // The header text is the marker's value; in reloadRows only the wheel-size section is
        // opened with a text value.
        return (String) listModel.markerValue(section);
    }

    /**
     * Typed accessors over the fragment's argument bundle, each reading or writing one entry under
     * a name built by key().
     */
    static final class BikesPrefs extends ObservingFragment.DialogArgs {

        BikesPrefs(Bundle bundle) {
            super(bundle);
        }

        BikesPrefs() {
            super();
        }

        static String title() {
            return AppUtils.localize("BikePlu");
        }

        boolean isAllowAppSetting() {
            // A missing boolean reads as false, so by default there is no app-setting row and the
            // selection stays local.
            return bundle.getBoolean(key("allowAppSetting"));
        }

        int getSelectedBikeId() {
            // Defaults to -2 when the argument is missing, the same value getBikeId gives for
            // unmatched rows.
            return bundle.getInt(key("selectedBikeID"), -2);
        }

        boolean isSetSelectedBikeId() {
            return bundle.getBoolean(key("setSelectedBikeID"));
        }

        void setAllowAppSetting(boolean allow) {
            bundle.putBoolean(key("allowAppSetting"), allow);
        }

        void setSelectedBikeId(int bikeId) {
            bundle.putInt(key("selectedBikeID"), bikeId);
        }

        void setSetSelectedBikeId(boolean set) {
            bundle.putBoolean(key("setSelectedBikeID"), set);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are copied into fields here, because reloadRows and the selection helpers
        // read those fields.
        BikesPrefs prefs = new BikesPrefs(getArguments());
        setSelectedBikeId = prefs.isSetSelectedBikeId();
        allowAppSetting = prefs.isAllowAppSetting();
        selectedBikeId = prefs.getSelectedBikeId();
        // Without this, onCreateOptionsMenu is not called and the Add item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A new bike starts with the app-wide wheel settings and is saved first, so it has
                // an id to select and to pass to the editor.
                BikeStore bikeStore = new BikeStore();
                bikeStore.getWheelSizeValue().setMetric(AppUtils.wheelCircumference);
                bikeStore.getWheelSizeValue().setValue(AppUtils.wheelSize);
                bikeStore.getWheelSizeValue().setUnit(AppUtils.wheelUnit);
                bikeStore.saveBike();
                // In local mode this only updates selectedBikeId; no result is returned until a
                // row is tapped.
                setSelectedId(bikeStore.getId());
                BikeActivity.BikeIdExtras extras = new BikeActivity.BikeIdExtras();
                extras.setBikeId(bikeStore.getId());
                extras.launch(getActivityContext());
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        TableView tableView = getContentView();
        // Grouped style shows the sections built by reloadRows as separate groups.
        tableView.setStyle(TableView.TableStyle.Grouped);
        return view;
    }
}
