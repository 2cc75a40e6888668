/*
 * Shows each saved sensor device with a multi-line status summary, plus a section holding a
 * Bluetooth on/off switch. The table model is rebuilt and the list reloaded when the screen
 * starts, every 2.0 timer interval while polling is allowed, after a reorder or delete, and on
 * "DeviceAddedNotification". Selecting a device row opens its settings screen. The move handler
 * offers a popup to move up, move down or delete, and the Add menu item enables Bluetooth before
 * opening the add screen. The timer is cancelled in markStopped and onDestroy, and the
 * notification listener is unsubscribed in onDestroy.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

public final class DevicesActivity extends AbstractListFragment {
    /**
     * Kept so onDestroy can unsubscribe the exact listener registered in onContentReady; null
     * until then and after destroy.
     */
    private ValueSink notificationListener;
    /**
     * Repeating refresh timer; null whenever the screen is stopped, destroyed or polling is
     * disabled.
     */
    private RepeatingTimer refreshTimer;
    /**
     * Maps (section, row) to a row type, 0 for a device and 1 for the Bluetooth switch; replaced
     * wholesale on each refresh and set to null in onDestroy.
     */
    private EventLog tableModel;

    static final class DevicesIntent extends MeterBaseActivity.ActivityIntentExtras {
        DevicesIntent() {
            super(DevicesActivity.class);
        }
    }

    /**
     * True when at least one of heart rate, speed, cadence or power is switched On and
     * SensorRegistry also reports an active reading for it, checked in that order.
     */
    private boolean isAnySensorOn(final Sensor2 devSettings) {
        if (devSettings.getHeartRateState() == Sensor2.VisibilityState.On && SensorRegistry.hasHeartRateReading(devSettings)) {
            return true;
        }
        if (devSettings.getSpeedState() == Sensor2.VisibilityState.On && SensorRegistry.hasActiveSpeed(devSettings)) {
            return true;
        }
        // The test is inverted: if cadence is not On or not active, the result falls through to
        // the power check, otherwise cadence alone makes it true.
        if (devSettings.getCadenceState() != Sensor2.VisibilityState.On || !SensorRegistry.hasActiveCadence(devSettings)) {
            return devSettings.getPowerState() == Sensor2.VisibilityState.On && SensorRegistry.hasActivePower(devSettings);
        }
        return true;
    }

    /**
     * Builds newline-separated lines: sensor description, address, then one or more lines per
     * sensor kind, followed by signal, battery and firmware when present. A kind whose state is
     * neither On nor Off adds no line.
     */
    private String buildDetailText(final Sensor2 devSettings) {
        final SeparatedTextBuilder sb = SeparatedTextBuilder.createWithSeparator("\n");
        final String sensorDescription = devSettings.describeSensors();
        if (AppUtils.isNotEmpty(sensorDescription)) {
            sb.append(sensorDescription);
        }
        sb.append(devSettings.getDeviceAddress());
        if (devSettings.getHeartRateState() == Sensor2.VisibilityState.On) {
            final IndexedRef hrm = SensorRegistry.findHeartRateReading(devSettings);
            // A reading counts only when it belongs to this very device instance (reference
            // comparison); a missing or foreign reading shows as 0.
            int rate = (hrm != null && hrm.target == devSettings) ? hrm.index : 0;
            // An out-of-range rate is displayed as 0 rather than the raw value.
            if (!AppUtils.isValidHeartRate(rate)) {
                rate = 0;
            }
            sb.appendFormat(AppUtils.localize("AutoMessageLineSepHeartRateFmt"), AppUtils.formatHeartRate(rate, true));
        } else if (devSettings.getHeartRateState() == Sensor2.VisibilityState.Off) {
            sb.appendFormat("%s: %s", AppUtils.localize("SensorsHeartRateType"), AppUtils.localize("Off"));
        }
        if (devSettings.getSpeedState() == Sensor2.VisibilityState.On) {
            // With calibration in use the line shows the indoors-only label instead of a live
            // wheel RPM.
            if (devSettings.isUseCalibration()) {
                sb.appendFormat("%s: %s", AppUtils.localize("SensorsBikeSpeedType"), AppUtils.localize("SensorsIndoorsOnly"));
            } else {
                final ConfigHolder sr = SensorRegistry.findSpeedReading(devSettings);
                int speed = (sr != null && sr.settings == devSettings) ? sr.count : 0;
                // The wheel RPM is range-checked with the cadence validator, so it shares the
                // cadence limits.
                if (!AppUtils.isValidCadence(speed)) {
                    speed = 0;
                }
                sb.appendFormat("%s: %s", AppUtils.localize("StatsItemWheelRPM"), AppUtils.formatCadence(speed, true));
            }
        } else if (devSettings.getSpeedState() == Sensor2.VisibilityState.Off) {
            sb.appendFormat("%s: %s", AppUtils.localize("SensorsBikeSpeedType"), AppUtils.localize("Off"));
        }
        if (devSettings.getCadenceState() == Sensor2.VisibilityState.On) {
            final ContentHolder cr = SensorRegistry.findCadenceReading(devSettings);
            int cadence = (cr != null && cr.content == devSettings) ? cr.index : 0;
            if (!AppUtils.isValidCadence(cadence)) {
                cadence = 0;
            }
            sb.appendFormat(AppUtils.localize("AutoMessageLineSepCycleCadenceFmt"), AppUtils.formatCadence(cadence, true));
        } else if (devSettings.getCadenceState() == Sensor2.VisibilityState.Off) {
            sb.appendFormat("%s: %s", AppUtils.localize("SensorsBikeCadenceType"), AppUtils.localize("Off"));
        }
        if (devSettings.getPowerState() == Sensor2.VisibilityState.On) {
            final Sensor2.OdometerScope scope = devSettings.getOdometerScope();
            final DeviceHolder pr = SensorRegistry.findPowerReading(devSettings);
            if (pr != null && pr.device == devSettings) {
                if (AppUtils.isValidPower(pr.start)) {
                    final String powerValue = AppUtils.formatPower(pr.start, true);
                    switch (scope) {
                        case Left: {
                            sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerValue);
                            final Integer rightPower = SensorRegistry.getPowerForLocation(Sensor2.OdometerScope.Right);
                            if (rightPower != null) {
                                // Balance is this left sensor's share of the combined power, e.g.
                                // left 120 and right 80 gives 120/200*100 = 60. If both are 0 the
                                // quotient is NaN and Math.round yields 0.
                                final int powerBalance = (int) Math.round(pr.start / (double) (pr.start + rightPower) * 100.0);
                                sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(powerBalance, true));
                            }
                            break;
                        }
                        case Right: {
                            sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerValue);
                            final Integer leftPower = SensorRegistry.getPowerForLocation(Sensor2.OdometerScope.Left);
                            if (leftPower != null) {
                                // Same share formula from the right side: left 120 and right 80
                                // gives 80/200*100 = 40.
                                final int powerBalance = (int) Math.round(pr.start / (double) (leftPower + pr.start) * 100.0);
                                sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(powerBalance, true));
                            }
                            break;
                        }
                        default: {
                            // A dual-sided reading appends "(2x)" to the power value.
                            final String powerFmt = pr.dual ? AppUtils.format("%s (%s)", powerValue, "2x") : powerValue;
                            sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerFmt);
                            // For a non-sided meter the balance comes from the reading's own end
                            // value and is shown only when it passes validation.
                            if (AppUtils.isValidPowerBalance(pr.end)) {
                                sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(pr.end, true));
                                break;
                            }
                            break;
                        }
                    }
                } else {
                    // A reading that fails validation is shown as 0 power.
                    sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
                }
            } else {
                // No reading, or one owned by another device, also shows 0 power.
                sb.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
            }
            // Contribution scope and scale lines are added whenever power is On, regardless of
            // whether a reading was found.
            sb.appendFormat("%s: %s", AppUtils.localize("BikePowerContribution"), devSettings.getOdometerScope().toString());
            sb.appendFormat("%s: %s", AppUtils.localize("BikePowerScale"), AppUtils.formatScale(devSettings.getWheelCircumference()));
        } else if (devSettings.getPowerState() == Sensor2.VisibilityState.Off) {
            sb.appendFormat("%s: %s", AppUtils.localize("SensorsBikePowerType"), AppUtils.localize("Off"));
        }
        final Double signal = devSettings.getSensorValue();
        if (signal != null) {
            // The signal value is rounded to a whole percent; a null value omits the line.
            sb.appendFormat("%s: %d%%", AppUtils.localize("Signal"), Math.round(signal));
        }
        final Integer heartRate = devSettings.getHeartRate();
        if (heartRate != null) {
            // The value from getHeartRate is listed under the battery-level label as a percentage;
            // null omits the line.
            sb.appendFormat("%s: %d%%", AppUtils.localize("StatsItemBatteryLevel"), heartRate);
        }
        final String model = devSettings.getSensorModel();
        if (model != null) {
            sb.appendFormat("%s: %s", AppUtils.localize("Firmware"), model);
        }
        return sb.build();
    }

    /**
     * Order matters: the model must be rebuilt before the reload, because the list view reads its
     * counts and row types from tableModel.
     */
    private void refreshList() {
        buildTableModel();
        TableView.reloadData(getListView());
    }

    /**
     * When any device exists, opens a section with one type-0 entry per device in list order, so a
     * device row number equals its index in SensorRegistry.getDevices(). It then always opens a
     * second section whose marker value is the formatted learn-more text and adds the type-1
     * switch entry.
     */
    private void buildTableModel() {
        tableModel = EventLog.create();
        final int itemCount = AppUtils.sizeOf(SensorRegistry.getDevices());
        if (itemCount > 0) {
            tableModel.startMarker();
            for (int i = 0; i < itemCount; ++i) {
                tableModel.addKey(0);
            }
        }
        final String detailFmt = AppUtils.localize("SettingsDevicesLearnMoreMessageFmt");
        final String detailLink = AppUtils.productUrl();
        tableModel.startValueMarker(AppUtils.format(detailFmt, detailLink));
        tableModel.addEntry(1, AppUtils.localize("SensorsSectionTitle"));
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        // A connect scan is started on every resume.
        BluetoothManager2.startConnectScan();
    }

    @Override
    void markStopped() {
        // The timer is cancelled before super so no refresh fires on a stopped screen.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.markStopped();
    }

    @Override
    void markStarted() {
        // Refreshes once right away, then schedules repeats unless polling is disabled. Any
        // previous timer is cancelled first so at most one runs.
        super.markStarted();
        refreshList();
        if (!AppUtils.isPollingDisabled(this)) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            refreshTimer = new RepeatingTimer(2.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(final RepeatingTimer timer) {
                    refreshList();
                }
            });
        }
    }

    /**
     * Cell style is chosen only when a new cell is created; a reused cell keeps the style it was
     * given.
     */
    @Override
    TableCell bindItem(final int section, final int row, TableCell cell) {
        final int type = tableModel.findIdByPair(section, row);
        if (cell == null) {
            if (type == 0) {
                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Subtitle);
            } else {
                cell = new TableCell(getActivityContext());
            }
        }
        switch (type) {
            case 0: {
                final List<Sensor2> devices = SensorRegistry.getDevices();
                final Sensor2 devSettings = devices.get(row);
                // When enabling available sensors changes the device (returns true), the device
                // list is persisted at once.
                if (devSettings.enableAvailableSensors()) {
                    SensorRegistry.saveDevices();
                }
                cell.setText(devSettings.getShortName());
                cell.setDetailText(buildDetailText(devSettings));
                TableCell.AccessoryType accessoryState;
                // Accessory: Xmark when the device has no active sensor, Checkmark when some
                // sensor is both On and active, otherwise None.
                if (devSettings.hasActiveSensor()) {
                    accessoryState = (isAnySensorOn(devSettings) ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
                } else {
                    accessoryState = TableCell.AccessoryType.Xmark;
                }
                cell.setAccessoryType(accessoryState);
                break;
            }
            case 1: {
                cell.setText(tableModel.textAt(section, row));
                final boolean isEnabled = SensorRegistry.isBluetoothEnabled();
                // The switch starts from the current Bluetooth state, and each toggle writes the
                // new state back to SensorRegistry.
                cell.createAccessory(isEnabled, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(final ToggleCheckBox checkBox, final boolean isChecked) {
                        SensorRegistry.setBluetoothEnabled(isChecked);
                        return true;
                    }
                });
                break;
            }
        }
        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, final TableCell cell) {
        // Only device rows react; the row number is passed as the device index, which relies on
        // the section mirroring the device list order.
        if (tableModel.findIdByPair(section, row) == 0) {
            final DeviceSettingsActivity.DeviceSettingsKey intent = new DeviceSettingsActivity.DeviceSettingsKey();
            intent.setDeviceIndex(row);
            intent.setModal(true);
            intent.launch(getActivityContext());
        }
    }

    @Override
    boolean canMoveItem(final int section, final int row, final TableCell cell) {
        // Popup ids: 0 up, 1 down, 2 delete, 3 cancel. Move up needs row > 0 and move down needs a
        // row before the last, both with more than one device. Returns true only when a menu is
        // shown.
        if (tableModel.findIdByPair(section, row) == 0) {
            final PopupMenuHelper di = new PopupMenuHelper(getActivityContext(), cell);
            final int itemCount = SensorRegistry.getDevices().size();
            if (itemCount > 1 && row > 0) {
                di.addItem(0, AppUtils.localize("MoveUp"));
            }
            if (itemCount > 1 && row < itemCount - 1) {
                di.addItem(1, AppUtils.localize("MoveDown"));
            }
            di.addItem(2, AppUtils.localize("Delete"));
            di.addOption(3, AppUtils.localize("Cancel"));
            di.setListener(new PopupMenuHelper.ItemSelectionListener() {
                @Override
                void onItemSelected(final PopupMenuHelper dialog, final int which) {
                    // The list is fetched again at selection time, while row is the value captured
                    // when the menu was built.
                    final List<Sensor2> items = SensorRegistry.getDevices();
                    final Sensor2 itemToMove = items.get(row);
                    if (which == 0) {
                        // Remove then reinsert one slot earlier, e.g. row 2 of [A,B,C] gives
                        // [A,C,B].
                        items.remove(row);
                        items.add(row - 1, itemToMove);
                    } else if (which == 2) {
                        // The device's sensor is reset before it is removed from the list.
                        itemToMove.resetSensor();
                        items.remove(row);
                    } else if (which == 1) {
                        items.remove(row);
                        items.add(row + 1, itemToMove);
                    }
                    // Saving and refreshing run for every choice, Cancel included.
                    SensorRegistry.saveDevices();
                    refreshList();
                }
            });
            di.show();
            return true;
        }
        return false;
    }

    @Override
    int getItemCount() {
        return this.tableModel.sizeHint();
    }

    /**
     * Returns the number of entries in section index.
     */
    @Override
    int getItemType(final int index) {
        return this.tableModel.countInMarker(index);
    }

    @Override
    int getSpanCount() {
        return this.tableModel.markerCount();
    }

    @Override
    int getPosition(final int section, final int row) {
        return this.tableModel.findIdByPair(section, row);
    }

    @Override
    String getItemTitle(final int index) {
        // The section's marker value, such as the learn-more text, is returned as its title.
        return (String) this.tableModel.markerValue(index);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The Add item exists only when Bluetooth is supported; the value 1 is
        // SHOW_AS_ACTION_IF_ROOM. Returning true lets the menu be shown.
        if (BluetoothHelper.isSupported()) {
            final MenuItem item = menu.add(AppUtils.localize("Add"));
            item.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
            item.setShowAsAction(1);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Bluetooth is switched on first so the add screen can discover devices.
                    if (!SensorRegistry.isBluetoothEnabled()) {
                        SensorRegistry.setBluetoothEnabled(true);
                    }
                    final MeterBaseActivity.ActivityIntentExtras intent = new DeviceAddActivity.DeviceAddKey();
                    intent.setModal(true);
                    intent.launch(getActivityContext());
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The listener is unsubscribed and the timer cancelled before super, so neither can call
        // refreshList after the model is cleared.
        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        tableModel = null;
        super.onDestroy();
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("SensorsSectionTitle"));
        // The listener is stored in the field while subscribing so onDestroy can remove it. Only
        // that notification name triggers a refresh.
        NotificationCenter.subscribe("DeviceAddedNotification", notificationListener = new ValueSink() {
            @Override
            public void put(final String name, final Object payload) {
                switch (name) {
                    case "DeviceAddedNotification": {
                        refreshList();
                        break;
                    }
                }
            }
        });
    }

    @Override
    boolean isBannerForced() {
        return true;
    }
}
