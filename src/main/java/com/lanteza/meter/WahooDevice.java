/*
 * Keeps a static list of configured sensor devices. Each device has a state for its heart rate,
 * speed, cadence and power channels, persisted in the device table, plus a bluetooth flag in the
 * settings row with key 1. init() must run before the other static methods: it loads the flag and
 * the list, and subscribes to notifications that reconnect active devices. Reading methods look up
 * each device's WahooDeviceConnection through getOrCreate and poll it for heart rate, power,
 * cadence or wheel data. shutdown() unsubscribes, disconnects, and sets the list to null.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;

import app.connection.DeviceType;
import app.connection.TransportType;
import sensor.ant.ConnectionParams;

final class WahooDevice {
    private WahooDevice() {
    }

    private static ValueSink notificationListener;
    private static boolean bluetoothEnabled;
    /**
     * Set by loadDevices and nulled by clearDevices. Several methods iterate it without a null
     * check, so they require init() to have run.
     */
    private static ArrayList<WahooDevice> devices;

    /**
     * Gone is every channel's default. The isXxxSet methods treat both Off and On as set, so only
     * Gone channels are filled in by applyDeviceState.
     */
    enum DeviceState2 {
        // Note that these are stored in the database, so must never change
        Gone(-1),
        Off(0),
        On(1);

        private static final SparseArray<DeviceState2> valueMap = new SparseArray<>();
        private final int value;

        static {
            // The first constant per value is kept, and fromValue returns null for any stored
            // value other than -1, 0 or 1.
            for (DeviceState2 state : EnumSet.allOf(DeviceState2.class)) {
                if (valueMap.get(state.getValue()) == null) {
                    valueMap.put(state.getValue(), state);
                }
            }
        }

        DeviceState2(final int value) {
            this.value = value;
        }

        static DeviceState2 fromValue(final int value) {
            return valueMap.get(value);
        }

        int getValue() {
            return value;
        }
    }

    private ConnectionParams connectionParams;
    private String name;
    private DeviceState2 heartRateState = DeviceState2.Gone;
    private DeviceState2 bikeSpeedState = DeviceState2.Gone;
    private DeviceState2 bikeCadenceState = DeviceState2.Gone;
    private DeviceState2 bikePowerState = DeviceState2.Gone;
    private boolean speedIndoorsOnly;
    private Sensor2.OdometerScope powerContribution = Sensor2.OdometerScope.Total;
    /**
     * Multiplier applied to each raw power sample in getPowerPair; the default 1 leaves readings
     * unchanged.
     */
    private double powerScale = 1;

    static Double getUnavailableDoubleA() { return (Double) null; }
    static Double getUnavailableDoubleB() { return (Double) null; }

    /**
     * Builds an entry from a live connection. Each channel the connection reports becomes On, and
     * the rest stay Gone.
     */
    WahooDevice(WahooDeviceConnection sensorEntry) {
        this();
        connectionParams = sensorEntry.getDevice();
        name = connectionParams.getDeviceName();

        if (sensorEntry.hasHeartRateSensor()) {
            heartRateState = DeviceState2.On;
        }
        if (sensorEntry.hasWheelSensor()) {
            bikeSpeedState = DeviceState2.On;
        }
        if (sensorEntry.hasCadenceSensor()) {
            bikeCadenceState = DeviceState2.On;
        }
        if (sensorEntry.hasPowerSensor()) {
            bikePowerState = DeviceState2.On;
        }
    }

    /**
     * Speed counts only through isSpeedActive, so an indoors-only speed sensor alone does not make
     * the device active outside indoor use.
     */
    boolean isActive() {
        return ((heartRateState == DeviceState2.On) || isSpeedActive() || (bikeCadenceState == DeviceState2.On) || (bikePowerState == DeviceState2.On));
    }

    ConnectionParams getConnectionParams() {
        return connectionParams;
    }


    DeviceState2 getBikeSpeedState() {
        return bikeSpeedState;
    }

    boolean isSpeedIndoorsOnly() {
        return speedIndoorsOnly;
    }

    DeviceState2 getBikeCadenceState() {
        return bikeCadenceState;
    }

    double getPowerScale() {
        return powerScale;
    }

    String getName() {
        return name;
    }

    void setBikeCadenceState(final DeviceState2 value) {
        bikeCadenceState = value;
    }

    void setBikePowerState(final DeviceState2 value) {
        bikePowerState = value;
    }

    void setBikeSpeedState(final DeviceState2 value) {
        bikeSpeedState = value;
    }

    void setSpeedIndoorsOnly(final boolean value) {
        speedIndoorsOnly = value;
    }

    void setPowerContribution(final Sensor2.OdometerScope value) {
        powerContribution = value;
    }

    void setPowerScale(final double value) {
        powerScale = value;
    }

    void setHeartRateState(final DeviceState2 value) {
        heartRateState = value;
    }

    void setName(final String value) {
        name = value;
    }

    Sensor2.OdometerScope getPowerContribution() {
        return powerContribution;
    }

    DeviceState2 getBikePowerState() {
        return bikePowerState;
    }

    /**
     * A speed channel that is On but marked indoors-only is active only while Activity2 reports
     * indoor use is selected.
     */
    boolean isSpeedActive() {
        return (bikeSpeedState == DeviceState2.On) &&
                (!speedIndoorsOnly || Activity2.isSelectedUseIndoors());
    }

    boolean isHeartRateSet() {
        return ((heartRateState == DeviceState2.Off) || (heartRateState == DeviceState2.On));
    }

    boolean isBikeCadenceSet() {
        return ((bikeCadenceState == DeviceState2.Off) || (bikeCadenceState == DeviceState2.On));
    }

    boolean isBikePowerSet() {
        return ((bikePowerState == DeviceState2.Off) || (bikePowerState == DeviceState2.On));
    }

    boolean isBikeSpeedSet() {
        return ((bikeSpeedState == DeviceState2.Off) || (bikeSpeedState == DeviceState2.On));
    }

    DeviceState2 getHeartRateState() {
        return heartRateState;
    }

    private void startDevice() {
        WahooDeviceConnection.getOrCreate(connectionParams).connect();
    }

    void stopDevice() {
        WahooDeviceConnection.getOrCreate(connectionParams).disconnect();
    }

    /**
     * Rewrites the whole table from the in-memory list. Ids are renumbered 0 to n-1 in list order,
     * which loadDevices restores through ORDER BY id.
     */
    static void saveDevices() {
        SqlStatement.executeRawSql("DELETE FROM device");

        int id = 0;

        SqlStatement statement = SqlStatement.getCached
                ("INSERT INTO device" +
                        "(id, connectionParams, name," +
                        " heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled," +
                        " bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale)" +
                        " VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (final WahooDevice device : devices) {
            // The bind calls must follow the column order of the INSERT. resetAndDeactivate after
            // each step lets the cached statement be reused for the next row.
            statement.bindInt(id++);
            statement.bindString(device.connectionParams.serialize());
            statement.bindString(device.name);
            statement.bindInt(device.heartRateState.getValue());
            statement.bindInt(device.bikeSpeedState.getValue());
            statement.bindInt(device.bikeCadenceState.getValue());
            statement.bindInt(device.bikePowerState.getValue());
            statement.bindBoolean(device.speedIndoorsOnly);
            statement.bindInt(device.powerContribution.getValue());
            statement.bindDouble(device.powerScale);
            statement.step();
            statement.resetAndDeactivate();
        }
    }

    /**
     * Rebuilds the list from the table. The getters read columns sequentially, so their order must
     * match the SELECT list.
     */
    private static void loadDevices() {
        devices = new ArrayList<WahooDevice>();
        SqlStatement statement = new SqlStatement
                ("SELECT connectionParams, name," +
                        " heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled," +
                        " bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale FROM device ORDER BY id");
        while (statement.step()) {
            WahooDevice device = new WahooDevice();
            String connParams = statement.getString();
            try {
                // A row whose params fail to deserialize is logged here, but its remaining columns
                // are still read so the cursor stays aligned. It is then dropped by the null check
                // below.
                device.connectionParams = ConnectionParams.deserialize(connParams);
            } catch (AssertionError ex) {
                AppLog.logFormatted("WahooDevice loadDevices",
                        "error, %s", ex.toString());
            }
            device.name = statement.getString();
            // An unrecognised stored value yields a null state rather than Gone.
            device.heartRateState = DeviceState2.fromValue(statement.getInt());
            device.bikeSpeedState = DeviceState2.fromValue(statement.getInt());
            device.bikeCadenceState = DeviceState2.fromValue(statement.getInt());
            device.bikePowerState = DeviceState2.fromValue(statement.getInt());
            device.speedIndoorsOnly = statement.getBoolean();
            device.powerContribution = Sensor2.OdometerScope.fromValue(statement.getInt());
            device.powerScale = statement.getDouble();

            if (device.connectionParams == null) {
                if (AppUtils.isNotEmpty(device.name)) {
                    AppLog.logFormatted("WahooDevice loadDevices",
                            "%s, not loaded, no connection params", device.name);
                } else {
                    AppLog.logWithTag("WahooDevice loadDevices",
                            "not loaded, no connection params");
                }
            } else {
                devices.add(device);
            }
        }
        statement.close();
    }

    /**
     * Fills in channels a connection reports, but only those still Gone; channels the user set Off
     * or On keep their setting. Every list entry with equal params is updated, and the table is
     * saved only when something changed.
     */
    static void applyDeviceState(final WahooDeviceConnection sensorEntry) {
        boolean updated = false;
        for (final WahooDevice wahooDevice : devices) {
            if (wahooDevice.getConnectionParams().equals(sensorEntry.getDevice())) {
                if (sensorEntry.hasHeartRateSensor()) {
                    if (!wahooDevice.isHeartRateSet()) {
                        wahooDevice.setHeartRateState(DeviceState2.On);
                        updated = true;
                    }
                }
                if (sensorEntry.hasWheelSensor()) {
                    if (!wahooDevice.isBikeSpeedSet()) {
                        wahooDevice.setBikeSpeedState(DeviceState2.On);
                        // A speed channel switched on here is never indoors-only.
                        wahooDevice.setSpeedIndoorsOnly(false);
                        updated = true;
                    }
                }
                if (sensorEntry.hasCadenceSensor()) {
                    if (!wahooDevice.isBikeCadenceSet()) {
                        wahooDevice.setBikeCadenceState(DeviceState2.On);
                        updated = true;
                    }
                }
                if (sensorEntry.hasPowerSensor()) {
                    if (!wahooDevice.isBikePowerSet()) {
                        wahooDevice.setBikePowerState(DeviceState2.On);
                        updated = true;
                    }
                }
            }
        }

        if (updated) {
            WahooDevice.saveDevices();
        }
    }

    /**
     * Returns true as soon as any device has its cadence channel Off or On, so a channel switched
     * Off still counts. Returns false before init or after shutdown.
     */
    static boolean anyCadenceEnabled() {
        if (devices != null) {
            for (WahooDevice dd : devices) {
                if (dd.isBikeCadenceSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean anyPowerEnabled() {
        if (devices != null) {
            for (WahooDevice dd : devices) {
                if (dd.isBikePowerSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean anySpeedEnabled() {
        if (devices != null) {
            for (WahooDevice dd : devices) {
                if (dd.isBikeSpeedSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean anyHeartRateEnabled() {
        if (devices != null) {
            for (WahooDevice dd : devices) {
                if (dd.isHeartRateSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the table directly instead of the in-memory list. BTLE devices of the five listed
     * sensor types are skipped. Any other readable device, whether non-BTLE or BTLE of another
     * type, makes the result true. Rows that fail to deserialize are ignored.
     */
    static boolean hasNonSensorDeviceStored() {

        boolean haveWahooOnlySensor = false;
        SqlStatement statement = new SqlStatement("SELECT connectionParams FROM device ORDER BY id");
        while (statement.step()) {
            String connectionParams = statement.getString();
            ConnectionParams params = null;
            try {
                params = ConnectionParams.deserialize(connectionParams);
            } catch (AssertionError e) {
                AppLog.logFormatted("WahooDevice haveWahooOnlySensor",
                        "error, %s", e.toString());
            }
            if (params != null) {
                if (params.getNetworkType() == TransportType.BTLE) {
                    final DeviceType type = params.getSensorType();
                    if ((type == DeviceType.HEARTRATE)
                            || (type == DeviceType.BIKE_SPEED_CADENCE)
                            || (type == DeviceType.BIKE_SPEED)
                            || (type == DeviceType.BIKE_CADENCE)
                            || (type == DeviceType.BIKE_POWER)) {
                        continue;
                    }
                }
                haveWahooOnlySensor = true;
                break;
            }
        }
        statement.close();

        return haveWahooOnlySensor;
    }

    /**
     * Does nothing if the value is unchanged. Otherwise it persists the flag, mirrors it into
     * AppUtils, and then connects active devices or disconnects all of them.
     */
    static void setBluetoothEnabled(final boolean value) {
        if (value == isBluetoothEnabled()) {
            return;
        }

        bluetoothEnabled = value;
        SqlStatement statement = new SqlStatement("UPDATE settings SET bluetooth=? WHERE key=1");
        statement.bindBoolean(bluetoothEnabled);
        statement.step();
        statement.close();
        AppUtils.setBluetoothDisabled(!bluetoothEnabled);

        if (bluetoothEnabled) {
            WahooDevice.startActiveDevices();
        } else {
            WahooDevice.stopDevices();
        }
    }

    /**
     * Connects only when hasActiveDevice passes its gates (bluetooth on, Sensors feature enabled,
     * no debug override). Then each device with at least one active channel is connected.
     */
    static void startActiveDevices() {
        if (hasActiveDevice()) {
            for (final WahooDevice device : devices) {
                if (device.isActive()) {
                    device.startDevice();
                }
            }
        }
    }

    /**
     * Disconnects every listed device regardless of its channel states.
     */
    static void stopDevices() {
        if (AppUtils.isNotEmpty(devices)) {
            for (final WahooDevice device : devices) {
                device.stopDevice();
            }
        }
    }

    private static void clearDevices() {
        if (devices != null) {
            for (final WahooDevice device : devices) {
                device.stopDevice();
            }

            // After this the list is null, so init() must run again before any method that
            // iterates it.
            devices = null;
        }
    }

    /**
     * A device whose connection params already exist is neither added nor saved. Either way,
     * active devices are restarted and DeviceAddedNotification fires.
     */
    static void addDevice(final WahooDevice device) {
        if (WahooDevice.findDevice(device.connectionParams) == null) {
            devices.add(device);
            WahooDevice.saveDevices();
        }

        startActiveDevices();
        NotificationCenter.fire("DeviceAddedNotification");
    }

    static void init() {
        AppLog.logMessage("WahooDevice init");

        SqlStatement statement = new SqlStatement("SELECT bluetooth FROM settings WHERE key=1");
        // Assumes the settings row with key 1 exists and reads its bluetooth column.
        statement.step();
        bluetoothEnabled = statement.getBoolean();
        statement.close();

        final boolean blocked = AppUtils.isBluetoothBlocked();
        // A stored enabled flag is forced off and persisted when bluetooth is blocked. A stored
        // disabled flag is pushed into AppUtils when it is not blocked.
        if (bluetoothEnabled) {
            if (blocked) {
                bluetoothEnabled = false;

                statement = new SqlStatement("UPDATE settings SET bluetooth=? WHERE key=1");
                statement.bindBoolean(bluetoothEnabled);
                statement.step();
                statement.close();
            }
        } else {
            if (!blocked) {
                AppUtils.setBluetoothDisabled(true);
            }
        }

        loadDevices();

        // Both subscribed notifications map to the same action: reconnect whichever devices are
        // active.
        notificationListener = new ValueSink() {
            @Override
            public void put(final String notificationKey, final Object object) {
                switch (notificationKey) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                    case "DeviceSubsystemStateChangedNotification":
                        WahooDevice.startActiveDevices();
                        break;
                }
            }
        };

        NotificationCenter.subscribe
                ("ABApplicationDidBecomeActiveTwoSecondsLaterNotification",
                        notificationListener);

        NotificationCenter.subscribe
                ("DeviceSubsystemStateChangedNotification",
                        notificationListener);
    }

    static void shutdown() {
        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        clearDevices();
    }
    static ArrayList<WahooDevice> getDevices() {
        return devices;
    }

    static boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    /**
     * Returns the first entry whose params equal the argument, or null if none match.
     */
    static WahooDevice findDevice(final ConnectionParams connectionParams) {
        WahooDevice device = null;
        for (final WahooDevice test : devices) {
            if (test.connectionParams.equals(connectionParams)) {
                device = test;
                break;
            }
        }

        return device;
    }

    /**
     * Two passes over devices with heart rate On. The first returns the first positive reading.
     * The second returns the first non-null one, such as 0. For example, if A reads 0 and B reads
     * 72, the result is 72; if only A reads 0, the result is 0.
     */
    static Integer getHeartRate() {
        Integer heartRateResult = null;
        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.getHeartRateState() == DeviceState2.On) {
                heartRateResult = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getHeartRate();
                if ((heartRateResult != null) && (heartRateResult > 0)) {
                    return heartRateResult;
                }
            }
        }
        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.getHeartRateState() == DeviceState2.On) {
                heartRateResult = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getHeartRate();
                if (heartRateResult != null) {
                    return heartRateResult;
                }
            }
        }
        return null;

    }

    /**
     * Pairs left and right pedal readings, or takes one total reading. The first usable device
     * (On, sample >= 0) sets contribution. Total records the scaled value plus the pedal
     * contribution and stops. Left or Right records that side, and then only a device of the
     * opposite side is taken, which ends the loop.
     */
    static IndexRange getPowerPair() {
        // Each side starts at -1.0 before any reading is taken.
        double powerLeft = -1.0;
        double powerRight = -1.0;
        double powerTotal = -1.0;
        Sensor2.OdometerScope contribution = Sensor2.OdometerScope.Invalid;

        Integer powerContribution = null;
        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.getBikePowerState() == DeviceState2.On) {
                final WahooDeviceConnection sensor = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams);
                final Double sample = sensor.getPowerValue();
                if ((sample != null) && ((sample >= 0))) {
                    if (contribution == Sensor2.OdometerScope.Left) {
                        if (activeDevice.getPowerContribution() == Sensor2.OdometerScope.Right) {
                            powerRight = sample * activeDevice.getPowerScale();
                            break;
                        }
                    } else if (contribution == Sensor2.OdometerScope.Right) {
                        if (activeDevice.getPowerContribution() == Sensor2.OdometerScope.Left) {
                            powerLeft = sample * activeDevice.getPowerScale();
                            break;
                        }
                    } else {
                        contribution = activeDevice.getPowerContribution();
                        if (contribution == Sensor2.OdometerScope.Total) {
                            powerTotal = sample * activeDevice.getPowerScale();
                            powerContribution = sensor.getPedalPowerContribution();
                            break;
                        } else if (contribution == Sensor2.OdometerScope.Left) {
                            powerLeft = sample * activeDevice.getPowerScale();
                        } else if (contribution == Sensor2.OdometerScope.Right) {
                            powerRight = sample * activeDevice.getPowerScale();
                        }
                    }
                }
            }
        }
        // With left 120 and right 80, power is 200 and percentLeft is round(100*120/200) = 60,
        // giving (200, 60). If both sides read 0, 0/0 is NaN and Math.round(NaN) gives a percent
        // of 0.
        if (AppUtils.isValidValue(powerLeft) && AppUtils.isValidValue(powerRight)) {
            double power = powerRight + powerLeft;
            int percentLeft = (int) Math.round(100.0 * powerLeft / power);
            int powerValue = (int) Math.round(power);
            return new IndexRange(powerValue, percentLeft);
        } else if (AppUtils.isValidValue(powerLeft)) {
            // A lone side is doubled and reported as an even split, so left 110 gives (220, 50).
            int powerValue = (int) Math.round(powerLeft * 2);
            return new IndexRange(powerValue, 50);
        } else if (AppUtils.isValidValue(powerRight)) {
            int powerValue = (int) Math.round(powerRight * 2);
            return new IndexRange(powerValue, 50);
        } else if (AppUtils.isValidValue(powerTotal)) {
            int powerValue = (int) Math.round(powerTotal);
            if (powerContribution != null) {
                // A total reading carries the connection's pedal contribution, or -1 when it has
                // none. null is returned when no device gave a reading.
                return new IndexRange(powerValue, powerContribution);
            } else {
                return new IndexRange(powerValue, -1);
            }
        }

        return null;
    }

    /**
     * Same two-pass rule as getHeartRate: prefer crank data whose index is above 0, otherwise
     * return the first non-null data from a cadence device that is On.
     */
    static TimedIndex getCadenceData() {

        TimedIndex crankData;
        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.getBikeCadenceState() == DeviceState2.On) {
                crankData = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getCrankData();

                if ((crankData != null) && (crankData.index > 0)) {
                    return crankData;
                }
            }
        }

        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.getBikeCadenceState() == DeviceState2.On) {
                crankData = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getCrankData();
                if (crankData != null) {
                    return crankData;
                }
            }
        }

        return null;
    }

    /**
     * Uses isSpeedActive, so indoors-only sensors are skipped outside indoor use. Data with count
     * above 0 is preferred; otherwise the first non-null data is returned.
     */
    static TimedValue getSpeedData() {

        TimedValue wheelData;
        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.isSpeedActive()) {
                wheelData = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getWheelData();

                if ((wheelData != null) && (wheelData.count > 0)) {
                    return wheelData;
                }
            }
        }

        for (final WahooDevice activeDevice : devices) {
            if (activeDevice.isSpeedActive()) {
                wheelData = WahooDeviceConnection.getOrCreate(activeDevice.connectionParams).getWheelData();

                if (wheelData != null) {
                    return wheelData;
                }
            }
        }

        return null;
    }

    /**
     * Returns null unless wheel data passes isValidSpeed and the current run's profile has a wheel
     * size above 0. The speed is then computed from the wheel count and that size.
     */
    static Double getSpeedKph() {

        Double speedKph = null;
        final TimedValue wheelData = getSpeedData();
        if ((wheelData != null) && AppUtils.isValidSpeed(wheelData.count)) {
            final RunStore.UserProfile profile = RunStore.getUserProfile(RunModel.getRunId());
            if (profile.getWheelSize() > 0) {
                speedKph = AppUtils.computeWheelSpeed(wheelData.count, profile.getWheelSize());
            }
        }

        return (speedKph);
    }

    /**
     * Uses the same gates as hasActiveDevice, but also requires the active device to have non-null
     * params on the BTLE transport.
     */
    static boolean hasBtleSensor() {

        if (isBluetoothEnabled()
                && FeatureGate.isEnabled(Feature.Sensors)
                && (AppUtils.debugOverride == null)) {
            ArrayList<WahooDevice> devices = getDevices();
            if (devices != null) {
                for (final WahooDevice activeDevice : devices) {
                    if ((activeDevice.isActive()) &&
                            (activeDevice.connectionParams != null) &&
                            (activeDevice.connectionParams.getNetworkType() == TransportType.BTLE)) {

                        return true;
                    }
                }
            }
        }

        return (false);
    }

    /**
     * False whenever bluetooth is off, the Sensors feature is disabled, a debug override is set,
     * or the list is null. Otherwise it is true if any device has an active channel.
     */
    private static boolean hasActiveDevice() {

        if (isBluetoothEnabled()
                && FeatureGate.isEnabled(Feature.Sensors)
                && (AppUtils.debugOverride == null)) {
            ArrayList<WahooDevice> devices = getDevices();
            if (devices != null) {
                for (final WahooDevice activeDevice : devices) {
                    if (activeDevice.isActive()) {
                        return true;
                    }
                }
            }
        }

        return (false);
    }
}
