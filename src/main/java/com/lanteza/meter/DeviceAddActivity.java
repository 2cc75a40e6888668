/*
 * Shows a scan list of nearby Bluetooth devices that are not yet registered and lets the user add
 * one. onContentReady creates the list and subscribes to subsystem state changes. markStarted
 * starts a discovery scan and a timer whose callback calls refreshDevices; markStopped and
 * onDestroy cancel that timer and disconnect stale devices. refreshDevices appends each scanned
 * device that isKnown rejects and reloads the table, where bindItem shows the name and
 * buildDetailText the live readings. Tapping a row asks for confirmation; on yes the device is
 * registered, readings are dropped, and the screen closes and queues a wheel size warning.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceAddActivity extends AbstractListFragment
{
    /**
     * Pairs a scanned device with the SensorStatus built for it in refreshDevices. The reading is
     * set to null once any device is added, after which buildDetailText adds no lines for that
     * row.
     */
    private static final class DiscoveredDevice
    {
        BleDevice device;
        SensorStatus reading;

        DiscoveredDevice()
        {
        }
    }

    /**
     * Intent extras whose constructor targets this activity class; it carries no values of its
     * own.
     */
    static final class DeviceAddKey extends MeterBaseActivity.ActivityIntentExtras
    {
        DeviceAddKey()
        {
            super(DeviceAddActivity.class);
        }
    }

    /**
     * Rows of the single table section, in discovery order. The list is created in onContentReady
     * and set to null in onDestroy, so getItemType reports 0 outside that window. Entries are only
     * appended here; nothing in this class removes one.
     */
    private List<DiscoveredDevice> discoveredDevices;
    /**
     * Subscriber for the subsystem state notification, kept so onDestroy can unsubscribe it.
     */
    private ValueSink notifier;
    /**
     * Timer driving refreshDevices while the screen is started; null while stopped.
     */
    private RepeatingTimer scanTimer;

    /**
     * Builds one row's subtitle as lines joined by newlines, in a fixed order: sensor type names,
     * identifier, heart rate, wheel RPM, cadence, power with optional balance, signal, battery
     * level and firmware. Each line is added only when its reading is non-null, and nothing is
     * added at all when the entry's reading is null.
     */
    private String buildDetailText(int position)
    {
        SeparatedTextBuilder separatedTextBuilder = SeparatedTextBuilder.createWithSeparator("\n");
        DiscoveredDevice discoveredDevice = this.discoveredDevices.get(position);
        SensorStatus containerSensor = discoveredDevice.reading;
        if (containerSensor != null) {
            String sensorTypeNames = containerSensor.getSensorTypeNames();
            if (AppUtils.isNotBlank(sensorTypeNames)) {
                separatedTextBuilder.append(sensorTypeNames);
            }
            separatedTextBuilder.append(discoveredDevice.device.getIdentifier());
            Integer heartRateReading = containerSensor.getHeartRateReading();
            if (heartRateReading != null) {
                // An out-of-range heart rate is still shown, as 0, rather than the line being
                // dropped.
                if (!AppUtils.isValidHeartRate(heartRateReading.intValue())) {
                    heartRateReading = 0;
                }
                separatedTextBuilder.appendFormat(AppUtils.localize("AutoMessageLineSepHeartRateFmt"), AppUtils.formatHeartRate(heartRateReading, true));
            }
            TimedValue powerReading = containerSensor.getPowerReading();
            if (powerReading != null) {
                // The count of the value from getPowerReading is what is shown as wheel RPM; an
                // invalid count shows as 0.
                int wheelRpm = powerReading.count;
                if (!AppUtils.isValidSpeed(wheelRpm)) {
                    wheelRpm = 0;
                }
                separatedTextBuilder.appendFormat("%s: %s", AppUtils.localize("StatsItemWheelRPM"), AppUtils.formatCadence(wheelRpm, true));
            }
            TimedIndex speedReading = containerSensor.getSpeedReading();
            if (speedReading != null) {
                // The index of the speed reading is shown as cycling cadence; an invalid index
                // shows as 0.
                int cadence = speedReading.index;
                if (!AppUtils.isValidCadence(cadence)) {
                    cadence = 0;
                }
                separatedTextBuilder.appendFormat(AppUtils.localize("AutoMessageLineSepCycleCadenceFmt"), AppUtils.formatCadence(cadence, true));
            }
            IndexRange cadenceReading = containerSensor.getCadenceReading();
            if (cadenceReading != null) {
                // The range start is treated as power and its end as power balance; an inclusive
                // range marks the power text with "2x".
                int power = cadenceReading.start;
                if (AppUtils.isValidPower(power)) {
                    String formatPower = AppUtils.formatPower(power, true);
                    if (cadenceReading.inclusive) {
                        formatPower = AppUtils.format("%s (%s)", formatPower, "2x");
                    }
                    separatedTextBuilder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), formatPower);
                    int balance = cadenceReading.end;
                    if (AppUtils.isValidPowerBalance(balance)) {
                        separatedTextBuilder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(balance, true));
                    }
                } else {
                    // An invalid power still shows a power line of 0 and skips the balance line.
                    separatedTextBuilder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
                }
            }
            Double totalDistance = containerSensor.getTotalDistance();
            if (totalDistance != null) {
                // The total distance value is rounded to a whole percent, so 87.6 shows as a
                // Signal line of 88%.
                separatedTextBuilder.appendFormat("%s: %d%%", AppUtils.localize("Signal"), Integer.valueOf((int) Math.round(totalDistance.doubleValue())));
            }
            Integer strokeCount = containerSensor.getStrokeCount();
            if (strokeCount != null) {
                // The stroke count is already an Integer and is printed unrounded as the battery
                // level percent.
                separatedTextBuilder.appendFormat("%s: %d%%", AppUtils.localize("StatsItemBatteryLevel"), strokeCount);
            }
            // The value of getDeviceName fills the Firmware line.
            String firmware = containerSensor.getDeviceName();
            if (firmware != null) {
                separatedTextBuilder.appendFormat("%s: %s", AppUtils.localize("Firmware"), firmware);
            }
        }
        return separatedTextBuilder.build();
    }

    // True if the device is already registered or already in the discovered list.
    private boolean isKnown(final BleDevice bleDevice)
    {
        // Matching is by identifier, compared with each registered sensor's device address and
        // then each discovered entry's identifier.
        final String identifier = bleDevice.getIdentifier();
        Iterator<Sensor2> iterator = SensorRegistry.getDevices().iterator();
        boolean registered = false;
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            if (iterator.next().getDeviceAddress().equals(identifier)) {
                registered = true;
                break;
            }
        }
        // A registered match returns before the discovered list is scanned, so a device added
        // through onPositive is never listed again.
        if (registered) {
            return registered;
        }
        Iterator<DiscoveredDevice> discoveredIterator = this.discoveredDevices.iterator();
        while (discoveredIterator.hasNext()) {
            if (discoveredIterator.next().device.getIdentifier().equals(identifier)) {
                return true;
            }
        }
        return registered;
    }

    /**
     * Runs on each timer tick. Every scanned device that isKnown rejects gets a new entry with a
     * fresh SensorStatus, so a device seen on many ticks is listed once; the table is then
     * reloaded.
     */
    private void refreshDevices()
    {
        for (BleDevice bleDevice : BluetoothManager2.getDevices()) {
            if (!isKnown(bleDevice)) {
                AppLog.logFormatted("DeviceAddActivity discoveredDevice", "%s", bleDevice.toString());
                final DiscoveredDevice discoveredDevice = new DiscoveredDevice();
                discoveredDevice.device = bleDevice;
                discoveredDevice.reading = new SensorStatus(bleDevice);
                this.discoveredDevices.add(discoveredDevice);
            }
        }
        TableView.reloadData(getListView());
    }

    @Override
    void markStopped()
    {
        // Cancelling the timer stops refreshDevices while the screen is not started; stale devices
        // are disconnected before the base class handles the stop.
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
        BluetoothManager2.disconnectStaleDevices();
        super.markStopped();
    }

    @Override
    void markStarted()
    {
        super.markStarted();
        BluetoothManager2.startDiscoveryScan();
        TableView.reloadData(getListView());
        // Any earlier timer is cancelled before a new one is made, so only one timer keeps calling
        // refreshDevices.
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
        }
        this.scanTimer = new RepeatingTimer(2.0d, 0.0d, new RepeatingTimer.TimerListener()
        {
            @Override
            void onFire(RepeatingTimer repeatingTimer)
            {
                DeviceAddActivity.this.refreshDevices();
            }
        });
    }

    @Override
    TableCell bindItem(int section, int row, TableCell tableViewCell)
    {
        // A passed cell is reused as is; only a newly made cell gets the Subtitle style.
        if (tableViewCell == null) {
            tableViewCell = new TableCell(getActivityContext());
            tableViewCell.setStyle(TableCell.CellStyle.Subtitle);
        }
        // The row indexes discoveredDevices directly, since the table has one section.
        tableViewCell.setText(this.discoveredDevices.get(row).device.getDeviceName());
        tableViewCell.setDetailText(buildDetailText(row));
        return tableViewCell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell tableViewCell)
    {
        // The captured entry is compared by reference in onPositive to spare it from
        // clearStaleData.
        final DiscoveredDevice discoveredDevice = this.discoveredDevices.get(row);
        AppAlertDialog appAlertDialog = new AppAlertDialog(getActivityContext());
        appAlertDialog.setTitle(discoveredDevice.device.getDeviceName());
        appAlertDialog.setMessage(AppUtils.localize("SensorsAddMessage"));
        appAlertDialog.setNegativeLabel(AppUtils.localize("No"));
        appAlertDialog.setPositiveLabel(AppUtils.localize("Yes"));
        appAlertDialog.setListener(new AppAlertDialog.AlertDialogListener()
        {
            @Override
            void onPositive()
            {
                // Registering comes before readings are dropped and the screen finishes; from then
                // on isKnown treats the device as known.
                SensorRegistry.addDevice(discoveredDevice.device);
                BluetoothManager2.disconnectStaleDevices();
                Iterator<DiscoveredDevice> it = DeviceAddActivity.this.discoveredDevices.iterator();
                while (it.hasNext()) {
                    DiscoveredDevice entry = it.next();
                    // Every other entry's reading gets clearStaleData, and all readings, the
                    // chosen one included, are set to null, so their rows show no detail lines.
                    if (entry.reading != null) {
                        if (entry != discoveredDevice) {
                            entry.reading.clearStaleData();
                        }
                        entry.reading = null;
                    }
                }
                DeviceAddActivity.this.finish();
                // The wheel size warning is queued as an action run on a MeterBaseActivity instead
                // of being shown from this finishing screen.
                MeterBaseActivity.addActivityRun(new MeterBaseActivity.ActivityRunAction()
                {
                    @Override
                    void run(MeterBaseActivity meterBaseActivity)
                    {
                        BikeStore.showWheelSizeWarning(meterBaseActivity);
                    }
                });
            }
        });
        appAlertDialog.show();
    }

    @Override
    int getItemType(int section)
    {
        // Row count of the one section; 0 before onContentReady and after onDestroy.
        return this.discoveredDevices != null ? this.discoveredDevices.size() : 0;
    }

    @Override
    String getItemTitle(int section)
    {
        return AppUtils.localize("ScanTitle");
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribes, cancels the timer and disconnects stale devices before dropping the list;
        // the null checks let this run whether or not markStopped already cleared the timer.
        if (this.notifier != null) {
            NotificationCenter.unsubscribeAll(this.notifier);
            this.notifier = null;
        }
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
        BluetoothManager2.disconnectStaleDevices();
        this.discoveredDevices = null;
        super.onDestroy();
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        // The list is created here, so getItemType reports 0 until content is ready.
        this.discoveredDevices = new ArrayList<>();
        setTitle(AppUtils.localize("SensorsConnectTitle"));
        this.notifier = new ValueSink()
        {
            @Override
            public void put(String name, Object value)
            {
                // Only the subsystem state notification is handled; it restarts the discovery
                // scan, and any other name is ignored.
                switch (name) {
                    case "DeviceSubsystemStateChangedNotification":
                        BluetoothManager2.startDiscoveryScan();
                        return;
                    default:
                        return;
                }
            }
        };
        NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", this.notifier);
    }

    @Override
    boolean isBannerForced()
    {
        return true;
    }

    @Override
    int getSpanCount()
    {
        // One section holds all discovered devices, matching the single title from getItemTitle.
        return 1;
    }

    @Override
    int getItemCount()
    {
        return 1;
    }

    @Override
    int getPosition(int section, int row)
    {
        // Every row reports the same position, 0.
        return 0;
    }
}
