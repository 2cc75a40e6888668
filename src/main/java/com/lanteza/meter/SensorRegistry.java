/*
 * Keeps the app's ordered list of paired sensors in memory, persists it as a JSON array setting,
 * and answers live-reading queries by scanning that list for connected devices with recent data.
 * init reads the Bluetooth flag from the settings row with key 1, restores the list, and
 * subscribes a logger. The list comes from the JSON setting, or else once from the device table,
 * which is then saved as JSON. release removes the subscription and drops the list. The static
 * devices list is shared by every method, and addDevice expects init or restoreDevices to have
 * built it first. Readings count as current within 2 seconds for cadence and power, 5 for speed
 * and 10 for heart rate.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.connection.TransportType;
import sensor.ant.ConnectionParams;

/**
 * All members are static and share one set of fields, so every caller sees the same list and
 * Bluetooth flag.
 */
final class SensorRegistry {
    /**
     * Ordered list of known sensors. It is null until restoreDevices, parseDevices or
     * loadDevicesFromSensors builds it, and null again after release. Order matters because every
     * lookup takes the first match.
     */
    private static List<Sensor2> devices;
    /**
     * Cached copy of the bluetooth column of the settings row with key 1; init loads it and
     * setBluetoothEnabled writes it back.
     */
    private static boolean bluetoothEnabled;
    /**
     * Observer created by init and kept so release can unsubscribe that same instance.
     */
    private static ValueSink notificationObserver;

    /**
     * The JSON setting wins when present. Otherwise the list is rebuilt from the device table, and
     * loadDevicesFromSensors saves it, so later calls take the JSON path.
     */
    static void restoreDevices() {
        if (AppSettings.hasSetting("deviceArrayAndroid"))
            parseDevices(AppSettings.getJsonArraySetting("deviceArrayAndroid"));
        else
            loadDevicesFromSensors();
    }

    /**
     * Replaces the list with a new one, so earlier entries are dropped, and a null array gives an
     * empty list. Missing keys fall back to org.json's opt defaults: empty string, 0, false, or
     * NaN for the double.
     */
    static void parseDevices(JSONArray source) {
        devices = new ArrayList<>();
        int count = source == null ? 0 : source.length();

        for (int i = 0; i < count; ++i) {
            // An element that is not a JSON object throws here and is skipped silently, so one bad
            // entry does not lose the rest.
            try {
                JSONObject entry = source.getJSONObject(i);
                Sensor2 device = new Sensor2();
                String identifier = entry.optString("identifier");
                // Stored identifiers may carry a "BTLE-" prefix; dropping its five characters
                // keeps only the bare address for lookups, e.g. "BTLE-123" becomes "123".
                if (identifier.startsWith("BTLE-"))
                    identifier = identifier.substring(5);

                // The JSON keys read here must stay paired with those written by saveDevices,
                // since the list round-trips through that setting. For example,
                // bikeSpeedIndoorsOnly feeds setUseCalibration and bikePowerScale feeds
                // setWheelCircumference.
                device.setDeviceAddress(identifier);
                device.setCustomName(entry.optString("name"));
                device.setUnit(entry.optString("deviceName"));
                // fromValue maps back the integer that saveDevices wrote with getValue; a missing
                // key reads as 0.
                device.setHeartRateState(Sensor2.VisibilityState.fromValue(entry.optInt("heartRateControl")));
                device.setSpeedState(Sensor2.VisibilityState.fromValue(entry.optInt("bikeSpeedControl")));
                device.setCadenceState(Sensor2.VisibilityState.fromValue(entry.optInt("bikeCadenceControl")));
                device.setPowerState(Sensor2.VisibilityState.fromValue(entry.optInt("bikePowerControl")));
                device.setUseCalibration(entry.optBoolean("bikeSpeedIndoorsOnly"));
                device.setOdometerScope(Sensor2.OdometerScope.fromValue(entry.optInt("bikePowerContribution")));
                device.setWheelCircumference(entry.optDouble("bikePowerScale"));
                devices.add(device);
            } catch (JSONException ignored) {
            }
        }

    }

    /**
     * Writes one formatted log line per device under a prefix built from AppUtils.getLogPrefix;
     * init's observer runs it on the activation notification.
     */
    static void logDevices() {
        String prefix = AppUtils.getLogPrefix().concat("Device");
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                AppLog.logFormatted(prefix, "%s", device.toString());
            }
        }

    }

    /**
     * True as soon as any listed device has its cadence state On, connected or not;
     * hasActiveCadence is the check that also needs a live connection.
     */
    static boolean hasCadenceOn() {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (device.getCadenceState() == Sensor2.VisibilityState.On)
                    return true;
            }
        }

        return false;
    }

    /**
     * Same scan as hasCadenceOn, on the power state.
     */
    static boolean hasPowerOn() {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (device.getPowerState() == Sensor2.VisibilityState.On)
                    return true;
            }
        }

        return false;
    }

    /**
     * Same scan on getSpeedState, whereas the speed reading lookups select devices by
     * isSpeedActive.
     */
    static boolean hasSpeedOn() {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (device.getSpeedState() == Sensor2.VisibilityState.On)
                    return true;
            }
        }

        return false;
    }

    /**
     * Same scan on the heart-rate state.
     */
    static boolean hasHeartRateOn() {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (device.getHeartRateState() == Sensor2.VisibilityState.On)
                    return true;
            }
        }

        return false;
    }

    /**
     * Serializes the whole list and overwrites the deviceArrayAndroid setting. An empty or null
     * list still writes an empty array under the key rather than skipping the write.
     */
    static void saveDevices() {
        JSONArray serialized = new JSONArray();
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                JSONObject entry = new JSONObject();

                try {
                    String identifier = device.getDeviceAddress();
                    // Null strings are stored as "" so each object always has the key, and
                    // parseDevices reads them back as empty strings.
                    entry.put("identifier", identifier == null ? "" : identifier);
                    identifier = device.getCustomName();
                    entry.put("name", identifier == null ? "" : identifier);
                    identifier = device.getUnit();
                    entry.put("deviceName", identifier == null ? "" : identifier);
                    // Enum states are stored through getValue so parseDevices can restore them
                    // with fromValue.
                    entry.put("heartRateControl", device.getHeartRateState().getValue());
                    entry.put("bikeSpeedControl", device.getSpeedState().getValue());
                    entry.put("bikeCadenceControl", device.getCadenceState().getValue());
                    entry.put("bikePowerControl", device.getPowerState().getValue());
                    entry.put("bikeSpeedIndoorsOnly", device.isUseCalibration());
                    entry.put("bikePowerContribution", device.getOdometerScope().getValue());
                    entry.put("bikePowerScale", device.getWheelCircumference());
                    serialized.put(entry);
                } catch (JSONException ex) {
                    AppLog.logFormatted("DeviceManager saveDevices", "exception, %s", ex.toString());
                }
            }
        }

        // Arguments go array first, then key.
        AppSettings.putJsonArraySetting(serialized, "deviceArrayAndroid");
    }

    /**
     * Does nothing when the flag already matches. Otherwise the order is: update the cache,
     * persist it to the settings row, mirror the inverse into AppUtils, then resume scanning or
     * stop all Bluetooth work.
     */
    static void setBluetoothEnabled(boolean enabled) {
        if (enabled != bluetoothEnabled) {
            bluetoothEnabled = enabled;
            // One boolean fills the single placeholder, and the statement is closed right after
            // its one step.
            SqlStatement statement = new SqlStatement("UPDATE settings SET bluetooth=? WHERE key=1");
            statement.bindBoolean(bluetoothEnabled);
            statement.step();
            statement.close();
            AppUtils.setBluetoothDisabled(!bluetoothEnabled);
            if (bluetoothEnabled)
                BluetoothManager2.resumeScanning();
            else
                BluetoothManager2.stopAll();
        }

    }

    /**
     * Ignores a device whose identifier is already listed, so repeated discovery of the same
     * peripheral adds it once. A non-empty advertised name becomes both the custom name and the
     * unit; otherwise both stay unset. The list is saved and DeviceAddedNotification fired only
     * after the add succeeds.
     */
    static void addDevice(BleDevice gatt) {
        if (!containsIdentifier(gatt.getIdentifier())) {
            Sensor2 device = new Sensor2();
            device.setDeviceAddress(gatt.getIdentifier());
            String name = gatt.getDeviceName();
            if (AppUtils.isNotEmpty(name)) {
                device.setCustomName(name);
                device.setUnit(name);
            }

            // Called before saving, so the stored entry includes whatever enableAvailableSensors
            // sets on it.
            device.enableAvailableSensors();
            devices.add(device);
            saveDevices();
            NotificationCenter.fire("DeviceAddedNotification");
        }

    }

    /**
     * Loads the flag with one step of a select on the settings row with key 1, then reconciles it
     * with whether Bluetooth is blocked before restoring devices.
     */
    static void init() {
        AppLog.logMessage("DeviceManager init");
        SqlStatement statement = new SqlStatement("SELECT bluetooth FROM settings WHERE key=1");
        statement.step();
        bluetoothEnabled = statement.getBoolean();
        statement.close();
        // When Bluetooth is blocked, a saved enabled flag is forced off and persisted, so after
        // init the cache and the row agree. When the flag is off and Bluetooth is not blocked,
        // AppUtils is told Bluetooth is disabled. The enabled-and-unblocked case leaves AppUtils
        // untouched here.
        boolean deviceUnavailable = AppUtils.isBluetoothBlocked();
        if (bluetoothEnabled) {
            if (deviceUnavailable) {
                bluetoothEnabled = false;
                statement = new SqlStatement("UPDATE settings SET bluetooth=? WHERE key=1");
                statement.bindBoolean(bluetoothEnabled);
                statement.step();
                statement.close();
            }
        } else if (!deviceUnavailable) {
            AppUtils.setBluetoothDisabled(true);
        }

        // The list is restored before subscribing, so the first activation log already sees the
        // restored devices.
        restoreDevices();
        notificationObserver = new ValueSink() {
            @Override
            public void put(String name, Object parameter) {
                // Only the activation notification logs. The case falls through into an empty
                // default, which has no effect.
                switch (name) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        SensorRegistry.logDevices();
                    default:
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationObserver);
    }

    /**
     * Unsubscribes the observer from every notification and forgets it, so a second call skips
     * that step. The list is then dropped; only restoreDevices or init builds it again.
     */
    static void release() {
        if (notificationObserver != null) {
            NotificationCenter.unsubscribeAll(notificationObserver);
            notificationObserver = null;
        }

        devices = null;
    }

    /**
     * Gone and On map to their namesakes; every other value, null included, becomes Off.
     */
    static Sensor2.VisibilityState toControlState(WahooDevice.DeviceState2 option) {
        if (option == WahooDevice.DeviceState2.Gone)
            return Sensor2.VisibilityState.Gone;
        else
            return option == WahooDevice.DeviceState2.On ? Sensor2.VisibilityState.On : Sensor2.VisibilityState.Off;
    }

    /**
     * Returns the registry's own list, not a copy, so changes by callers affect every lookup. It
     * is null before init and after release.
     */
    static List<Sensor2> getDevices() {
        return devices;
    }

    /**
     * Joins the short names in list order with ", ", e.g. short names A and B give "A, B".
     */
    static String joinDeviceNames(List<Sensor2> device) {
        SeparatedTextBuilder builder = SeparatedTextBuilder.createWithSeparator(", ");

        for (Sensor2 item : device) {
            builder.append(item.getShortName());
        }

        return builder.build();
    }

    /**
     * Exact, case-sensitive match on the stored address. Returns the first match in list order, or
     * null when there is none.
     */
    static Sensor2 findByIdentifier(String identifier) {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 sensor : devices) {
                if (sensor.getDeviceAddress().equals(identifier)) {
                    return sensor;
                }
            }
        }

        return null;
    }

    static boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    /**
     * Returns a new list. It is empty when demo mode is on, Bluetooth is off, the Sensors feature
     * is unavailable or no devices are listed. Otherwise it keeps each device that is not
     * connected and either has an active sensor or is unused. A connected device with an active
     * sensor is left out; a disconnected unused one is kept.
     */
    static List<Sensor2> getAvailableDevices() {
        List<Sensor2> result = new ArrayList<>();

        if (!AppUtils.demoEnabled && isBluetoothEnabled() && FeatureGate.isAvailable(Feature.Sensors) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (!device.hasActiveSensor() && !device.isUnused())
                    continue;

                if (device.isConnected())
                    continue;

                result.add(device);
            }
        }

        return result;
    }

    /**
     * Unfiltered cadence lookup; any listed device may supply the value.
     */
    static ContentHolder getCadenceReading() {
        return findCadenceReading(null);
    }

    /**
     * A non-null filter limits the search to that exact instance, compared by identity. Only
     * devices whose cadence state is On and whose sensor is connected count. The result's index is
     * the cadence and its timestamp the crank revolution count; null means no device matched.
     */
    static ContentHolder findCadenceReading(Sensor2 filter) {
        double currentTime = TimePoint.nowSeconds();
        Sensor2 source = null;
        int cadence = -1;
        int revolutions = -1;
        // First pass prefers a fresh non-zero cadence; the second accepts any fresh reading.
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getCadenceState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || deviceSensor == filter)) {
                        CrankCadenceCalculator weightReading = device.getWeightReading();
                        // A zero update time means no reading yet. The reading must also be under
                        // 2 seconds old, and the cadence > 0 test is what makes this pass the
                        // strict one.
                        if (weightReading != null && weightReading.getLastUpdateTime() > 0.0D && currentTime - weightReading.getLastUpdateTime() < 2.0D && weightReading.getCadence() > 0) {
                            cadence = weightReading.getCadence();
                            revolutions = weightReading.getCrankRevs();
                            source = deviceSensor;
                            break;
                        }
                    }
                }
            }
        }

        // Runs only when isValidCadence rejects what the first pass left, including the initial -1
        // when nothing matched.
        if (!AppUtils.isValidCadence(cadence) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 secondarySensor : devices) {
                if (secondarySensor.getCadenceState() == Sensor2.VisibilityState.On) {
                    BleDevice device = secondarySensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || secondarySensor == filter)) {
                        CrankCadenceCalculator weightReading = device.getWeightReading();
                        if (weightReading != null && weightReading.getLastUpdateTime() > 0.0D && currentTime - weightReading.getLastUpdateTime() < 2.0D) {
                            cadence = weightReading.getCadence();
                            revolutions = weightReading.getCrankRevs();
                            source = secondarySensor;
                            break;
                        }
                    }
                }
            }
        }

        // The holder exists only when some device supplied a reading, so null means nothing recent
        // was found, not a zero value.
        ContentHolder holder = null;
        if (source != null) {
            holder = new ContentHolder();
            holder.content = source;
            holder.index = cadence;
            holder.timestamp = revolutions;
        }

        return holder;
    }

    /**
     * Same two-pass, filtered search as findCadenceReading, over power-On devices that expose a
     * secondary service with sensor info. The holder's start is the power times the value stored
     * through setWheelCircumference, rounded; end is the rounded balance; dual marks that the
     * power was doubled. A Total-scope usable sensor reading 120 W with a stored 1.0 gives start
     * 240, dual true.
     */
    static DeviceHolder findPowerReading(Sensor2 filter) {
        double currentTime = TimePoint.nowSeconds();
        Sensor2 source = null;
        int power = -1;
        int balance = -1;
        boolean singleSensor = false;
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getPowerState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || deviceSensor == filter)) {
                        CyclingPowerService service = device.getSecondaryService();
                        if (service != null) {
                            PowerReading reading = service.getSensorInfo();
                            if (reading != null && reading.updateTime > 0.0D && currentTime - reading.updateTime < 2.0D && reading.instantPower > 0) {
                                power = reading.instantPower;
                                // A one-sided sensor reporting total power only measures half of it.
                                if (AppUtils.isValidPower(power) && deviceSensor.getOdometerScope() == Sensor2.OdometerScope.Total && service.isSensorUsable()) {
                                    power *= 2;
                                    singleSensor = true;
                                }

                                // The balance is taken as reported, whether or not the power was
                                // doubled.
                                balance = (int) Math.round(reading.powerBalance);
                                source = deviceSensor;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Runs when isValidPower rejects the first pass's power. It accepts a recent reading
        // whatever its power, and doubles only a valid one.
        if (!AppUtils.isValidPower(power) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 secondarySensor : devices) {
                if (secondarySensor.getPowerState() == Sensor2.VisibilityState.On) {
                    BleDevice device = secondarySensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || secondarySensor == filter)) {
                        CyclingPowerService service = device.getSecondaryService();
                        if (service != null) {
                            PowerReading reading = service.getSensorInfo();
                            if (reading != null && reading.updateTime > 0.0D && currentTime - reading.updateTime < 2.0D) {
                                power = reading.instantPower;
                                if (AppUtils.isValidPower(power) && secondarySensor.getOdometerScope() == Sensor2.OdometerScope.Total && service.isSensorUsable()) {
                                    power *= 2;
                                    singleSensor = true;
                                }

                                balance = (int) Math.round(reading.powerBalance);
                                source = secondarySensor;
                                break;
                            }
                        }
                    }
                }
            }
        }

        DeviceHolder holder = null;
        if (source != null) {
            holder = new DeviceHolder();
            holder.device = source;
            // Scaling comes after doubling, e.g. 200 W with a stored 1.05 gives start 210.
            holder.start = (int) Math.round((double) power * source.getWheelCircumference());
            holder.end = balance;
            holder.dual = singleSensor;
        }

        return holder;
    }

    /**
     * Selects devices by isSpeedActive and uses a 5-second window. The holder's count is the wheel
     * RPM and its timestamp the accumulated wheel revolutions; getSpeed turns the count into a
     * speed.
     */
    static ConfigHolder findSpeedReading(Sensor2 filter) {
        double currentTime = TimePoint.nowSeconds();
        Sensor2 source = null;
        int rpm = -1;
        int revolutions = -1;
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.isSpeedActive()) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || deviceSensor == filter)) {
                        WheelRevCalculator latestReading = device.getLatestReading();
                        if (latestReading != null && latestReading.getUpdateTime() > 0.0D && currentTime - latestReading.getUpdateTime() < 5.0D && latestReading.getWheelRpm() > 0) {
                            rpm = latestReading.getWheelRpm();
                            revolutions = latestReading.getAccumWheelRevs();
                            source = deviceSensor;
                            break;
                        }
                    }
                }
            }
        }

        // The fallback accepts a recent reading with zero RPM, so a stopped wheel still yields a
        // holder when no turning wheel was found.
        if (!AppUtils.isValidValue(rpm) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 secondarySensor : devices) {
                Sensor2 sensor = secondarySensor;
                if (sensor.isSpeedActive()) {
                    BleDevice device = sensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || sensor == filter)) {
                        WheelRevCalculator latestReading = device.getLatestReading();
                        if (latestReading != null && latestReading.getUpdateTime() > 0.0D && currentTime - latestReading.getUpdateTime() < 5.0D) {
                            rpm = latestReading.getWheelRpm();
                            revolutions = latestReading.getAccumWheelRevs();
                            source = sensor;
                            break;
                        }
                    }
                }
            }
        }

        ConfigHolder holder = null;
        if (source != null) {
            holder = new ConfigHolder();
            holder.settings = source;
            holder.count = rpm;
            holder.timestamp = revolutions;
        }

        return holder;
    }

    /**
     * Boxes the value of the unfiltered heart-rate lookup; null when no connected, heart-rate-On
     * device has a sample under 10 seconds old.
     */
    static Integer getHeartRate() {
        IndexedRef result = findHeartRateReading(null);
        return result != null ? result.index : null;
    }

    /**
     * A sample's amount is compared with the current time as its timestamp, and its index is the
     * heart-rate value. Unlike the other lookups, the value starts at 0, not -1.
     */
    static IndexedRef findHeartRateReading(Sensor2 filter) {
        double currentTime = TimePoint.nowSeconds();
        Sensor2 source = null;
        int value = 0;
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getHeartRateState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || deviceSensor == filter)) {
                        Sample2 sample = device.getDataService();
                        if (sample != null && sample.amount > 0.0D && currentTime - sample.amount < 10.0D && sample.index > 0) {
                            value = sample.index;
                            source = deviceSensor;
                            break;
                        }
                    }
                }
            }
        }

        if (!AppUtils.isValidValue(value) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 secondarySensor : devices) {
                if (secondarySensor.getHeartRateState() == Sensor2.VisibilityState.On) {
                    BleDevice device = secondarySensor.getSensor();
                    if (device != null && device.isConnected() && (filter == null || secondarySensor == filter)) {
                        Sample2 sample = device.getDataService();
                        if (sample != null && sample.amount > 0.0D && currentTime - sample.amount < 10.0D) {
                            value = sample.index;
                            source = secondarySensor;
                            break;
                        }
                    }
                }
            }
        }

        IndexedRef result = null;
        if (source != null) {
            result = new IndexedRef();
            result.target = source;
            result.index = value;
        }

        return result;
    }

    /**
     * Returns a total and a left percentage from power-On devices. A device counts when it has a
     * sensor-info reading under 2 seconds old with valid power; connection state is not consulted.
     * The first such sensor sets the mode. A Total sensor ends the scan at once. A Left or Right
     * sensor is kept, and the scan then looks for the opposite side. Every power is multiplied by
     * the value stored through setWheelCircumference.
     */
    static IndexRange getCombinedPower() {
        double currentTime = TimePoint.nowSeconds();
        Sensor2.OdometerScope sensorLocation = Sensor2.OdometerScope.Invalid;
        double powerInWatts = -1.0D;
        double leftPower = -1.0D;
        double rightPower = -1.0D;
        // Combines a left and a right sensor, or takes a total sensor with its balance.
        if (AppUtils.isNotEmpty(devices)) {
            // The label lets the Total branch leave the whole scan from inside its nested ifs.
            search:
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getPowerState() != Sensor2.VisibilityState.On) continue;

                BleDevice device = deviceSensor.getSensor();
                if (device == null) continue;

                CyclingPowerService service = device.getSecondaryService();
                if (service == null) continue;

                PowerReading reading = service.getSensorInfo();
                if (reading == null) continue;

                if (reading.updateTime > 0.0D && currentTime - reading.updateTime < 2.0D) {
                    int power = reading.instantPower;
                    if (AppUtils.isValidPower(power)) {
                        if (sensorLocation == Sensor2.OdometerScope.Left) {
                            // While waiting for the right side, only a Right sensor ends the scan;
                            // Left and Total sensors are skipped.
                            if (deviceSensor.getOdometerScope() == Sensor2.OdometerScope.Right) {
                                rightPower = power * deviceSensor.getWheelCircumference();
                                break;
                            }
                            continue;
                        }
                        if (sensorLocation == Sensor2.OdometerScope.Right) {
                            if (deviceSensor.getOdometerScope() == Sensor2.OdometerScope.Left) {
                                leftPower = power * deviceSensor.getWheelCircumference();
                                powerInWatts = -1.0D;
                                break;
                            }
                            continue;
                        } else {
                            Sensor2.OdometerScope deviceLocation = deviceSensor.getOdometerScope();
                            // A Total sensor's balance, when within 0 to 100, is the left share.
                            // For example, 150 W doubled to 300 with a stored 1.0 and balance 48
                            // gives left 144 and right 156, so the result is start 300, end 48.
                            if (deviceLocation == Sensor2.OdometerScope.Total) {
                                if (service.isSensorUsable())
                                    power *= 2;

                                double ratio = reading.powerBalance;
                                if (ratio >= 0.0D && ratio <= 100.0D) {
                                    ratio /= 100.0D;
                                    double scaledPower = power * deviceSensor.getWheelCircumference();
                                    rightPower = scaledPower * (1.0D - ratio);
                                    leftPower = scaledPower * ratio;
                                    break search;
                                }

                                // An out-of-range balance keeps only a total, so the result has
                                // start set and end left at its default.
                                powerInWatts = power * deviceSensor.getWheelCircumference();
                                break search;
                            } else if (deviceLocation == Sensor2.OdometerScope.Left) {
                                leftPower = power * deviceSensor.getWheelCircumference();
                                // Recording the side sends later devices into the pairing branches
                                // above.
                                sensorLocation = deviceLocation;
                            } else if (deviceLocation == Sensor2.OdometerScope.Right) {
                                rightPower = power * deviceSensor.getWheelCircumference();
                                sensorLocation = deviceLocation;
                            }
                        }
                    }
                }
            }
        }

        IndexRange result = null;
        // With both sides, end is the left share in percent: left 100 and right 150 give start 250
        // and end 40. One side alone is doubled and reported as a 50% split, e.g. left 120 gives
        // start 240. Null means no recent valid power was found.
        if (AppUtils.isValidValue(leftPower) && AppUtils.isValidValue(rightPower)) {
            result = new IndexRange();
            currentTime = leftPower + rightPower;
            result.start = (int) Math.round(currentTime);
            result.end = (int) Math.round(leftPower * 100.0D / currentTime);
        } else if (AppUtils.isValidValue(leftPower)) {
            result = new IndexRange();
            result.start = (int) Math.round(leftPower * 2.0D);
            result.end = 50;
        } else if (AppUtils.isValidValue(rightPower)) {
            result = new IndexRange();
            result.start = (int) Math.round(rightPower * 2.0D);
            result.end = 50;
        } else if (AppUtils.isValidValue(powerInWatts)) {
            result = new IndexRange();
            result.start = (int) Math.round(powerInWatts);
        }

        return result;
    }

    /**
     * Same two-pass search, with no filter, over devices whose odometer scope equals location.
     * Returns the rounded scaled power, e.g. 110 W with a stored 1.05 gives 116. A recent but
     * invalid power is returned unscaled, and null means no matching device had a recent reading.
     */
    static Integer getPowerForLocation(Sensor2.OdometerScope location) {
        double currentTime = TimePoint.nowSeconds();
        int power = -1;
        Sensor2 source = null;
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getOdometerScope() == location && deviceSensor.getPowerState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected()) {
                        CyclingPowerService service = device.getSecondaryService();
                        if (service != null) {
                            PowerReading reading = service.getSensorInfo();
                            if (reading != null && reading.updateTime > 0.0D && currentTime - reading.updateTime < 2.0D && reading.instantPower > 0) {
                                power = reading.instantPower;
                                // The doubling can happen only when location is Total, since every
                                // candidate here already has that scope.
                                if (AppUtils.isValidPower(power) && deviceSensor.getOdometerScope() == Sensor2.OdometerScope.Total && service.isSensorUsable())
                                    power *= 2;

                                source = deviceSensor;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (!AppUtils.isValidPower(power) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 secondarySensor : devices) {
                if (secondarySensor.getOdometerScope() == location && secondarySensor.getPowerState() == Sensor2.VisibilityState.On) {
                    BleDevice device = secondarySensor.getSensor();
                    if (device != null && device.isConnected()) {
                        CyclingPowerService service = device.getSecondaryService();
                        if (service != null) {
                            PowerReading reading = service.getSensorInfo();
                            if (reading != null && reading.updateTime > 0.0D && currentTime - reading.updateTime < 2.0D) {
                                power = reading.instantPower;
                                if (AppUtils.isValidPower(power) && secondarySensor.getOdometerScope() == Sensor2.OdometerScope.Total && service.isSensorUsable())
                                    power *= 2;

                                source = secondarySensor;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (source != null)
            if (AppUtils.isValidPower(power))
                return (int) Math.round((double) power * source.getWheelCircumference());
            else
                return power;

        return null;
    }

    /**
     * Unfiltered speed lookup, returned as its TimedValue type.
     */
    static TimedValue getSpeedReading() {
        return findSpeedReading(null);
    }

    /**
     * Converts the RPM with the current run's profile wheel size through computeWheelSpeed.
     * Returns null when there is no reading or the wheel size is not positive. Returns -1.0 when a
     * reading exists but its RPM fails isValidValue.
     */
    static Double getSpeed() {
        TimedValue holder = getSpeedReading();
        if (holder != null) {
            RunStore.UserProfile profile = RunStore.getUserProfile(RunModel.getRunId());
            if (profile.getWheelSize() > 0.0D) {
                return AppUtils.isValidValue(holder.count) ? AppUtils.computeWheelSpeed(holder.count, profile.getWheelSize()) : -1.0D;
            }
        }

        return null;
    }

    /**
     * True when a cadence-On device is connected and reports hasSensorReading, limited to filter
     * when one is given. Unlike findCadenceReading, it looks at no timestamps.
     */
    static boolean hasActiveCadence(Sensor2 filter) {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getCadenceState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && device.hasSensorReading() && (filter == null || deviceSensor == filter)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same scan for power-On devices, using the device's hasSensorWarning.
     */
    static boolean hasActivePower(Sensor2 filter) {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.getPowerState() == Sensor2.VisibilityState.On) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && device.hasSensorWarning() && (filter == null || deviceSensor == filter)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same scan for devices where isSpeedActive is true, using the device's hasSensorAlarm.
     */
    static boolean hasActiveSpeed(Sensor2 filter) {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 deviceSensor : devices) {
                if (deviceSensor.isSpeedActive()) {
                    BleDevice device = deviceSensor.getSensor();
                    if (device != null && device.isConnected() && device.hasSensorAlarm() && (filter == null || deviceSensor == filter)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Exact string match on stored addresses; addDevice relies on it to keep identifiers unique.
     */
    static boolean containsIdentifier(String identifier) {
        if (AppUtils.isNotEmpty(devices)) {
            for (Sensor2 sensor : devices) {
                if (sensor.getDeviceAddress().equals(identifier)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same gates as getAvailableDevices, but true as soon as any device reports hasActiveSensor,
     * whatever its connection or unused state.
     */
    static boolean hasUnconnectedDevice() {
        if (!AppUtils.demoEnabled && isBluetoothEnabled() && FeatureGate.isAvailable(Feature.Sensors) && AppUtils.isNotEmpty(devices)) {
            for (Sensor2 device : devices) {
                if (device.hasActiveSensor())
                    return true;
            }
        }

        return false;
    }

    /**
     * Needs both a matched device and a value that passes isValidValue, so a recent zero from the
     * fallback pass may still give false.
     */
    static boolean hasHeartRateReading(Sensor2 filter) {
        IndexedRef result = findHeartRateReading(filter);
        return result != null && AppUtils.isValidValue(result.index);
    }

    /**
     * Rebuilds the list from the device table in id order, then saves it as the JSON setting, so
     * restoreDevices no longer needs the table.
     */
    static void loadDevicesFromSensors() {
        devices = new ArrayList<>();
        SqlStatement statement = new SqlStatement("SELECT connectionParams, name, heartRateEnabled, bikeSpeedEnabled, bikeCadenceEnabled, bikePowerEnabled, bikeSpeedIndoorsOnly, bikePowerContribution, bikePowerScale FROM device ORDER BY id");

        while (statement.step()) {
            // Each getter reads the next column, so these calls must stay in the SELECT's column
            // order. Every column is read even for rows that end up skipped.
            String serialized = statement.getString();
            ConnectionParams parameters = null;

            try {
                parameters = ConnectionParams.deserialize(serialized);
            } catch (AssertionError ex) {
                AppLog.logFormatted("Device loadAndSaveDevicesFromWahooDevices", "error, %s", ex.toString());
            }

            String name = statement.getString();
            WahooDevice.DeviceState2 heartRate = WahooDevice.DeviceState2.fromValue(statement.getInt());
            WahooDevice.DeviceState2 speed = WahooDevice.DeviceState2.fromValue(statement.getInt());
            WahooDevice.DeviceState2 cadence = WahooDevice.DeviceState2.fromValue(statement.getInt());
            WahooDevice.DeviceState2 power = WahooDevice.DeviceState2.fromValue(statement.getInt());
            boolean calibrate = statement.getBoolean();
            Sensor2.OdometerScope location = Sensor2.OdometerScope.fromValue(statement.getInt());
            double scale = statement.getDouble();
            if (parameters != null) {
                // Only BTLE connections are kept; rows on other transports are dropped without a
                // log line.
                if (parameters.getNetworkType() == TransportType.BTLE) {
                    String key = parameters.getKey();

                    Sensor2 device = new Sensor2();
                    // Same "BTLE-" prefix strip as parseDevices, so both sources store the same
                    // bare key.
                    if (key.startsWith("BTLE-"))
                        key = key.substring(5);

                    device.setDeviceAddress(key);
                    // No unit is set here, unlike parseDevices and addDevice.
                    device.setCustomName(name);
                    device.setHeartRateState(toControlState(heartRate));
                    device.setSpeedState(toControlState(speed));
                    device.setUseCalibration(calibrate);
                    device.setCadenceState(toControlState(cadence));
                    device.setPowerState(toControlState(power));
                    device.setOdometerScope(location);
                    device.setWheelCircumference(scale);
                    devices.add(device);
                }
            } else if (AppUtils.isNotEmpty(name)) {
                AppLog.logFormatted("Device loadAndSaveDevicesFromSensors", "%s, not loaded, no connection params", name);
            } else {
                AppLog.logWithTag("Device loadAndSaveDevicesFromSensors", "not loaded, no connection params");
            }
        }

        // The statement is closed before saving, and the save writes the migrated list even when
        // it is empty.
        statement.close();
        saveDevices();
    }
}
