/*
 * Edits the settings of one registered sensor chosen by the deviceIndex intent extra.
 * onContentReady looks the sensor up in SensorRegistry and builds a row model in two groups, name
 * first and then the measurement rows the sensor supports, plus the choice lists the dialogs use.
 * bindItem shows each row's current value, and onItemUpdated opens a text, choice or number dialog
 * for the tapped row. Each edit follows one order: snapshotEnabled records whether the sensor is
 * active, the setter runs, applyEnabledChange saves all devices and resets the sensor or starts a
 * connect scan if that state flipped, and only the changed row is reloaded.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class DeviceSettingsActivity extends AbstractListFragment
{
    /**
     * Intent extras carrying the sensor's index in SensorRegistry.getDevices(); the no-argument
     * constructor targets this activity and the Intent constructor reads an incoming intent.
     */
    static final class DeviceSettingsKey extends MeterBaseActivity.ActivityIntentExtras
    {
        DeviceSettingsKey()
        {
            super(DeviceSettingsActivity.class);
        }

        DeviceSettingsKey(Intent intent)
        {
            super(intent);
        }

        int getDeviceIndex()
        {
            // Returns -1 when the extra is missing; onContentReady uses the value directly as a
            // list index, so the caller must set a valid index with setDeviceIndex.
            return getIntent2().getIntExtra(prefixedKey("deviceIndex"), -1);
        }

        void setDeviceIndex(int index)
        {
            // Writes under the same prefixed key that getDeviceIndex reads.
            getIntent2().putExtra(prefixedKey("deviceIndex"), index);
        }
    }

    /**
     * The sensor being edited, shared by every dialog callback; set in onContentReady and nulled
     * in onDestroy.
     */
    private Sensor2 sensorConfig;
    /**
     * Row model mapping each (section, row) pair to a row id from 0 to 6 and its title; the id,
     * not the row index, drives both switches in bindItem and the one in onItemUpdated.
     */
    private EventLog settingsModel;
    /**
     * Choice lists keyed by the value stored on the sensor, so a dialog's chosen key maps straight
     * back through fromValue; speedChoices instead uses the mode numbers of currentSpeedMode.
     */
    private SortedItemList heartRateChoices;
    private SortedItemList speedChoices;
    private SortedItemList cadenceChoices;
    private SortedItemList powerChoices;
    private SortedItemList powerSideChoices;
    /**
     * Whether hasActiveSensor was true just before the current edit; applyEnabledChange compares
     * it with the new value.
     */
    private boolean previouslyEnabled;

    /**
     * Must run before the setter of each edit; taken afterwards it would equal the new state and
     * applyEnabledChange would never see a flip.
     */
    private void snapshotEnabled()
    {
        this.previouslyEnabled = this.sensorConfig.hasActiveSensor();
    }

    // Speed modes: 0 = off, 1 = indoors only, 2 = on, 3 = hidden.
    private int currentSpeedMode()
    {
        // For example, speed state On with isUseCalibration true returns 1, which speedChoices
        // shows as the indoors-only text; any state other than On or Hide falls to 0.
        switch (this.sensorConfig.getSpeedState()) {
            case On:
                if (this.sensorConfig.isUseCalibration()) {
                    return 1;
                } else {
                    return 2;
                }
            case Hide:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Devices are saved on every edit, whether or not the active state changed. A sensor that went
     * from active to inactive is reset, one that went from inactive to active starts a connect
     * scan, and an unchanged state triggers neither.
     */
    private void applyEnabledChange()
    {
        // Saving comes first, so resetSensor or startConnectScan runs after the new settings are
        // stored.
        SensorRegistry.saveDevices();
        boolean enabled = this.sensorConfig.hasActiveSensor();
        if (this.previouslyEnabled && !enabled) {
            this.sensorConfig.resetSensor();
        } else if (!this.previouslyEnabled && enabled) {
            BluetoothManager2.startConnectScan();
        }
    }

    /**
     * Inverse of currentSpeedMode: each mode sets both the speed state and the calibration flag,
     * so mode 1 gives On with calibration and the other modes clear the flag. A mode outside 0 to
     * 3 changes nothing, yet the devices are still saved.
     */
    private void applySpeedMode(int mode)
    {
        snapshotEnabled();
        switch (mode) {
            case 0:
                this.sensorConfig.setSpeedState(Sensor2.VisibilityState.Off);
                this.sensorConfig.setUseCalibration(false);
                break;
            case 1:
                this.sensorConfig.setSpeedState(Sensor2.VisibilityState.On);
                this.sensorConfig.setUseCalibration(true);
                break;
            case 2:
                this.sensorConfig.setSpeedState(Sensor2.VisibilityState.On);
                this.sensorConfig.setUseCalibration(false);
                break;
            case 3:
                this.sensorConfig.setSpeedState(Sensor2.VisibilityState.Hide);
                this.sensorConfig.setUseCalibration(false);
                break;
        }
        applyEnabledChange();
    }

    @Override
    void markStarted()
    {
        super.markStarted();
        // Reloading on each start refreshes every row's value from the sensor.
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(final int section, final int row, TableCell tableViewCell)
    {
        TableCell cell = tableViewCell;
        // Rows can be absent when the sensor lacks a channel, so the row id from the model, not
        // the position, picks the cell setup and the detail value.
        final int findIdByPair = this.settingsModel.findIdByPair(section, row);
        switch (findIdByPair) {
            case 0:
                // A passed cell is reused without restyling; new cells for ids 0 to 6 get the
                // Value1 style with a disclosure indicator and blue selection.
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    break;
                }
                break;
            default:
                // Any other id gets a new plain cell that cannot be selected.
                if (cell == null) {
                    cell = new TableCell(getActivityContext());
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    break;
                }
                break;
        }
        cell.setText(this.settingsModel.textAt(section, row));
        // Detail text is the stored value turned into display text through the row's choice list;
        // ids outside 0 to 6 get no detail.
        switch (findIdByPair) {
            case 0:
                cell.setDetailText(this.sensorConfig.getShortName());
                break;
            case 1:
                cell.setDetailText(this.heartRateChoices.getTextByKey(this.sensorConfig.getHeartRateState().getValue()));
                break;
            case 2:
                // The speed detail uses the combined mode from currentSpeedMode, not the raw speed
                // state.
                cell.setDetailText(this.speedChoices.getTextByKey(currentSpeedMode()));
                break;
            case 3:
                cell.setDetailText(this.cadenceChoices.getTextByKey(this.sensorConfig.getCadenceState().getValue()));
                break;
            case 4:
                cell.setDetailText(this.powerChoices.getTextByKey(this.sensorConfig.getPowerState().getValue()));
                break;
            case 5:
                // The power contribution row shows the sensor's odometer scope.
                cell.setDetailText(this.powerSideChoices.getTextByKey(this.sensorConfig.getOdometerScope().getValue()));
                break;
            case 6:
                // The scale row shows the wheel circumference formatted by formatScale.
                cell.setDetailText(AppUtils.formatScale(this.sensorConfig.getWheelCircumference()));
                break;
        }
        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, TableCell tableViewCell)
    {
        switch (this.settingsModel.findIdByPair(section, row)) {
            case 0:
                // Row 0 edits the name: the dialog is seeded from getShortName, accepts any text,
                // and on confirm stores it through setCustomName.
                TextEditDialog textEditDialog = new TextEditDialog(getActivityContext(), InputType.Title);
                textEditDialog.setTitle(this.settingsModel.textAt(section, row));
                textEditDialog.setListener(new TextEditDialog.EditCallback()
                {
                    @Override
                    String getValue()
                    {
                        return DeviceSettingsActivity.this.sensorConfig.getShortName();
                    }

                    @Override
                    boolean canSave(String str)
                    {
                        return true;
                    }

                    @Override
                    void save(String str, boolean confirmed)
                    {
                        // A dismissed dialog leaves the sensor and the saved devices untouched.
                        if (confirmed) {
                            DeviceSettingsActivity.this.snapshotEnabled();
                            DeviceSettingsActivity.this.sensorConfig.setCustomName(str);
                            DeviceSettingsActivity.this.applyEnabledChange();
                            TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                        }
                    }
                });
                textEditDialog.show();
                return;
            case 1:
                ChoiceDialog2 heartRateDialog = new ChoiceDialog2(getActivityContext());
                // Rows 1, 3 and 4 work the same way: the choice list supplies title and items,
                // getSelectedChoice marks the stored value, and the chosen key becomes a
                // VisibilityState through fromValue.
                heartRateDialog.setTitle(this.heartRateChoices.getLabel());
                heartRateDialog.addItems(this.heartRateChoices);
                heartRateDialog.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    void onChoiceSelected(int choice)
                    {
                        DeviceSettingsActivity.this.snapshotEnabled();
                        DeviceSettingsActivity.this.sensorConfig.setHeartRateState(Sensor2.VisibilityState.fromValue(choice));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice()
                    {
                        return DeviceSettingsActivity.this.sensorConfig.getHeartRateState().getValue();
                    }
                });
                heartRateDialog.show();
                return;
            case 2:
                ChoiceDialog2 speedDialog = new ChoiceDialog2(getActivityContext());
                speedDialog.setTitle(this.speedChoices.getLabel());
                speedDialog.addItems(this.speedChoices);
                speedDialog.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    void onChoiceSelected(int choice)
                    {
                        DeviceSettingsActivity.this.snapshotEnabled();
                        // The speed choice goes through applySpeedMode, which sets both the speed
                        // state and the calibration flag from the mode number.
                        DeviceSettingsActivity.this.applySpeedMode(choice);
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice()
                    {
                        // The dialog marks the combined mode, so a sensor that is on with
                        // calibration shows mode 1 selected.
                        return DeviceSettingsActivity.this.currentSpeedMode();
                    }
                });
                speedDialog.show();
                return;
            case 3:
                ChoiceDialog2 cadenceDialog = new ChoiceDialog2(getActivityContext());
                cadenceDialog.setTitle(this.cadenceChoices.getLabel());
                cadenceDialog.addItems(this.cadenceChoices);
                cadenceDialog.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    void onChoiceSelected(int choice)
                    {
                        DeviceSettingsActivity.this.snapshotEnabled();
                        DeviceSettingsActivity.this.sensorConfig.setCadenceState(Sensor2.VisibilityState.fromValue(choice));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice()
                    {
                        return DeviceSettingsActivity.this.sensorConfig.getCadenceState().getValue();
                    }
                });
                cadenceDialog.show();
                return;
            case 4:
                ChoiceDialog2 powerDialog = new ChoiceDialog2(getActivityContext());
                powerDialog.setTitle(this.powerChoices.getLabel());
                powerDialog.addItems(this.powerChoices);
                powerDialog.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    void onChoiceSelected(int choice)
                    {
                        DeviceSettingsActivity.this.snapshotEnabled();
                        DeviceSettingsActivity.this.sensorConfig.setPowerState(Sensor2.VisibilityState.fromValue(choice));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice()
                    {
                        return DeviceSettingsActivity.this.sensorConfig.getPowerState().getValue();
                    }
                });
                powerDialog.show();
                return;
            case 5:
                ChoiceDialog2 contributionDialog = new ChoiceDialog2(getActivityContext());
                // powerSideChoices has no label, so the title comes from its own localized key.
                contributionDialog.setTitle(AppUtils.localize("BikePowerContribution"));
                contributionDialog.addItems(this.powerSideChoices);
                contributionDialog.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    void onChoiceSelected(int choice)
                    {
                        DeviceSettingsActivity.this.snapshotEnabled();
                        // The chosen key is converted with OdometerScope.fromValue, matching the
                        // keys powerSideChoices was built with.
                        DeviceSettingsActivity.this.sensorConfig.setOdometerScope(Sensor2.OdometerScope.fromValue(choice));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                    }

                    @Override
                    Integer getSelectedChoice()
                    {
                        return DeviceSettingsActivity.this.sensorConfig.getOdometerScope().getValue();
                    }
                });
                contributionDialog.show();
                return;
            case 6:
                DistanceInputDialog numberPickerDialog = new DistanceInputDialog(getActivityContext());
                numberPickerDialog.setTitle(AppUtils.localize("BikePowerScale"));
                numberPickerDialog.setLeftPlaces(1);
                numberPickerDialog.setRightPlaces(2);
                numberPickerDialog.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog numberPickerDialog)
                    {
                        // Seeds the dialog with the stored circumference each time it opens.
                        numberPickerDialog.setValue2(DeviceSettingsActivity.this.sensorConfig.getWheelCircumference());
                    }

                    @Override
                    void onValueSet(DistanceInputDialog numberPickerDialog, boolean confirmed)
                    {
                        // Only a confirmed value is written to the wheel circumference and saved.
                        if (confirmed) {
                            DeviceSettingsActivity.this.snapshotEnabled();
                            DeviceSettingsActivity.this.sensorConfig.setWheelCircumference(numberPickerDialog.getValue2());
                            DeviceSettingsActivity.this.applyEnabledChange();
                            TableView.reloadRow(DeviceSettingsActivity.this.getListView(), section, row);
                        }
                    }
                });
                numberPickerDialog.show();
                return;
            default:
                return;
        }
    }

    @Override
    int getItemType(int section)
    {
        // Row count of one group, taken from the row model built in onContentReady.
        return this.settingsModel.countInMarker(section);
    }

    @Override
    int getItemCount()
    {
        // Total size reported by the row model.
        return this.settingsModel.sizeHint();
    }

    @Override
    int getSpanCount()
    {
        // Number of groups, from the markers started in onContentReady.
        return this.settingsModel.markerCount();
    }

    @Override
    int getPosition(int section, int row)
    {
        // Each row's position is its row id, the same value both switches in bindItem use.
        return this.settingsModel.findIdByPair(section, row);
    }

    @Override
    protected void onDestroy()
    {
        // Drops the references to the sensor, the row model and the choice lists before the base
        // class destroys the screen.
        this.sensorConfig = null;
        this.settingsModel = null;
        this.heartRateChoices = null;
        this.speedChoices = null;
        this.cadenceChoices = null;
        this.powerChoices = null;
        this.powerSideChoices = null;
        super.onDestroy();
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        // Looks the sensor up by the index from the intent and casts the registry entry to
        // Sensor2; saveDevices stores the registry after each edit to it.
        this.sensorConfig = (Sensor2) SensorRegistry.getDevices().get(new DeviceSettingsKey(getIntent()).getDeviceIndex());
        this.settingsModel = EventLog.create();
        // The first marker holds only the name row; the second holds the measurement rows added
        // below.
        this.settingsModel.startMarker();
        this.settingsModel.addEntry(0, AppUtils.localize("CSVHeaderName"));
        this.settingsModel.startMarker();
        // A measurement row is added only when its state is On, Off or Hide, so a sensor with any
        // other VisibilityState shows no row for that channel.
        if (this.sensorConfig.getHeartRateState() == Sensor2.VisibilityState.On || this.sensorConfig.getHeartRateState() == Sensor2.VisibilityState.Off || this.sensorConfig.getHeartRateState() == Sensor2.VisibilityState.Hide) {
            this.settingsModel.addEntry(1, AppUtils.localize("SensorsHeartRateType"));
        }
        if (this.sensorConfig.getSpeedState() == Sensor2.VisibilityState.On || this.sensorConfig.getSpeedState() == Sensor2.VisibilityState.Off || this.sensorConfig.getSpeedState() == Sensor2.VisibilityState.Hide) {
            this.settingsModel.addEntry(2, AppUtils.localize("SensorsBikeSpeedType"));
        }
        if (this.sensorConfig.getCadenceState() == Sensor2.VisibilityState.On || this.sensorConfig.getCadenceState() == Sensor2.VisibilityState.Off || this.sensorConfig.getCadenceState() == Sensor2.VisibilityState.Hide) {
            this.settingsModel.addEntry(3, AppUtils.localize("SensorsBikeCadenceType"));
        }
        // The power state gates three rows together: power, contribution and scale.
        if (this.sensorConfig.getPowerState() == Sensor2.VisibilityState.On || this.sensorConfig.getPowerState() == Sensor2.VisibilityState.Off || this.sensorConfig.getPowerState() == Sensor2.VisibilityState.Hide) {
            this.settingsModel.addEntry(4, AppUtils.localize("SensorsBikePowerType"));
            this.settingsModel.addEntry(5, AppUtils.localize("BikePowerContribution"));
            this.settingsModel.addEntry(6, AppUtils.localize("BikePowerScale"));
        }
        this.heartRateChoices = SortedItemList.create();
        this.heartRateChoices.setLabel(AppUtils.localize("SensorsHeartRateType"));
        this.heartRateChoices.addText(Sensor2.VisibilityState.On.getValue(), AppUtils.localize("On"));
        this.heartRateChoices.addText(Sensor2.VisibilityState.Off.getValue(), AppUtils.localize("Off"));
        this.heartRateChoices.addText(Sensor2.VisibilityState.Hide.getValue(), AppUtils.localize("Hide"));
        this.speedChoices = SortedItemList.create();
        this.speedChoices.setLabel(AppUtils.localize("SensorsBikeSpeedType"));
        // Speed choices are keyed by mode numbers, the same numbers currentSpeedMode returns and
        // applySpeedMode accepts.
        this.speedChoices.addText(2, AppUtils.localize("On"));
        this.speedChoices.addText(1, AppUtils.localize("SensorsIndoorsOnly"));
        this.speedChoices.addText(0, AppUtils.localize("Off"));
        this.speedChoices.addText(3, AppUtils.localize("Hide"));
        this.cadenceChoices = SortedItemList.create();
        this.cadenceChoices.setLabel(AppUtils.localize("SensorsBikeCadenceType"));
        this.cadenceChoices.addText(Sensor2.VisibilityState.On.getValue(), AppUtils.localize("On"));
        this.cadenceChoices.addText(Sensor2.VisibilityState.Off.getValue(), AppUtils.localize("Off"));
        this.cadenceChoices.addText(Sensor2.VisibilityState.Hide.getValue(), AppUtils.localize("Hide"));
        this.powerChoices = SortedItemList.create();
        this.powerChoices.setLabel(AppUtils.localize("SensorsBikePowerType"));
        this.powerChoices.addText(Sensor2.VisibilityState.On.getValue(), AppUtils.localize("On"));
        this.powerChoices.addText(Sensor2.VisibilityState.Off.getValue(), AppUtils.localize("Off"));
        this.powerChoices.addText(Sensor2.VisibilityState.Hide.getValue(), AppUtils.localize("Hide"));
        this.powerSideChoices = SortedItemList.create();
        // Contribution labels come from OdometerScope.toString rather than localize, and this list
        // gets no label.
        this.powerSideChoices.addText(Sensor2.OdometerScope.Total.getValue(), Sensor2.OdometerScope.Total.toString());
        this.powerSideChoices.addText(Sensor2.OdometerScope.Left.getValue(), Sensor2.OdometerScope.Left.toString());
        this.powerSideChoices.addText(Sensor2.OdometerScope.Right.getValue(), Sensor2.OdometerScope.Right.toString());
        setTitle(AppUtils.localize("Settings"));
    }
}
