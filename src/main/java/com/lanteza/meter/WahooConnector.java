/*
 * Static wrapper around one lazily created HardwareConnector shared by all callers. ensureStarted
 * or startListening creates it, startListening and stopListening start and stop discovery with a
 * fixed callback, and shutdown stops discovery, shuts the connector down and clears it. The
 * lookup, readiness and connection methods read the same field and return null, false or an empty
 * list while no connector exists, and none of them creates one. Hardware state changes become a
 * DeviceSubsystemStateChangedNotification, and firmware-update requests go to
 * WahooDeviceConnection.
 */
package com.lanteza.meter;

import app.connection.DeviceType;
import app.connection.HardwareConnector;
import app.connection.HardwareState;
import app.connection.TransportType;
import app.sensor.SensorConnection;
import com.ralrevio.crux.track.CruxTrackCfg;
import discovery.DiscoveryCallback;
import sensor.ant.ConnectionParams;

import java.util.ArrayList;

final class WahooConnector {

    /**
     * Null until ensureStarted succeeds and again after stopConnector; each method that uses it
     * checks for null first.
     */
    private static HardwareConnector connector;

    private static final HardwareConnector.Listener hardwareListener = new HardwareConnector.Listener() {
        @Override
        public void onHardwareConnectorStateChanged(TransportType transportType, HardwareState state) {
            AppLog.logFormatted("WahooDeviceConnector onHardwareConnectorStateChanged",
                    "%s, %s", transportType.toString(), state.toString());
            // The notification is fired by name alone, so the transport and state reach only the
            // log.
            NotificationCenter.fire("DeviceSubsystemStateChangedNotification");
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection connection, String deviceKey, String deviceName) {
            // Packs the connection and device name into a DeviceDiscoveredEvent; the device key is
            // not passed on.
            WahooDeviceConnection.setSensorRecord(
                    new DeviceDiscoveredEvent(connection, deviceName));
        }
    };

    /**
     * All three callbacks are empty; the object serves as the handle passed to startDiscovery and
     * stopDiscovery.
     */
    private static final DiscoveryCallback sensorListener = new DiscoveryCallback() {
        @Override
        public void onDeviceFound(ConnectionParams connectionParams, int signalStrength) {
        }

        @Override
        public void onDeviceUpdated(ConnectionParams connectionParams) {
        }

        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
        }
    };

    /**
     * Only logs; ensureStarted creates the connector later.
     */
    static void init() {
        AppLog.logMessage("WahooDeviceConnector init");
    }

    static void shutdown() {
        stopConnector();
    }

    /**
     * BTLE keys lose their first five characters. ANT keys keep the text after the last dash, so
     * x-y-42 gives 42, or the whole key if there is no dash. Null params or any other transport
     * give null.
     */
    static String getShortId(ConnectionParams params) {
        if (params != null) {
            String key = params.getKey();
            TransportType transport = params.getNetworkType();
            if (transport == TransportType.BTLE) {
                return AppUtils.substringFrom(key, 5);
            }
            if (transport == TransportType.ANT) {
                int position = key.lastIndexOf('-');
                return (position >= 0) ? AppUtils.substringFrom(key, position + 1) : key;
            }
        }
        return null;
    }

    static String getDisplayName(ConnectionParams params) {
        // params must be non-null. A blank device name falls back to the localized sensor type
        // name.
        String name = params.getDeviceName();
        if (AppUtils.isBlank(name)) {
            DeviceType deviceType = params.getSensorType();
            name = WahooConnector.getSensorTypeName(deviceType);
        }
        return name;
    }

    static ArrayList<ConnectionParams> getPairedDevices() {
        // Always a new list, empty when no connector exists, so callers may modify it.
        ArrayList<ConnectionParams> paramsList = new ArrayList<>();
        if (connector != null) {
            connector.getDiscoveredSensors();
            paramsList.addAll(connector.getDiscoveredSensors());
        }
        return paramsList;
    }

    static SensorConnection getSensor(ConnectionParams params) {
        if (connector != null) {
            return connector.getSensorConnection(params);
        }
        return null;
    }

    static boolean isAntReady() {
        return isReady(TransportType.ANT);
    }

    static boolean isBtleReady() {
        return isReady(TransportType.BTLE);
    }

    static boolean isAnyReady() {
        // BTLE is checked first, and ANT only when BTLE is not ready.
        return isBtleReady() || isAntReady();
    }

    /**
     * Ready only when a connector exists, connector.isStarted() holds, and the given transport reports
     * HARDWARE_READY.
     */
    static boolean isReady(TransportType transport) {
        if ((connector != null) && connector.isStarted()) {
            return (connector.getHardwareConnectorState(transport) == HardwareState.HARDWARE_READY);
        }
        return false;
    }

    static SensorConnection openSensor(ConnectionParams params, CruxTrackCfg trackConfig,
                             int componentFlags, SensorConnection.ConnectionListener listener) {
        // Returns null without a connector rather than starting one, so ensureStarted or
        // startListening must already have run.
        if (connector != null) {
            return connector.requestSensorConnection(params, trackConfig, componentFlags, listener);
        }
        return null;
    }

    static SensorConnection openPairedSensor(ConnectionParams params, SensorConnection.ConnectionListener listener) {
        if (connector != null) {
            // Follows the same null rule as openSensor; this overload passes no track config or
            // component flags.
            return connector.requestSensorConnection(params, listener);
        }
        return null;
    }

    static void ensureStarted() {
        if (connector == null) {
            // A constructor failure is logged and leaves connector null, so the next call tries
            // again.
            try {
                connector = new HardwareConnector(MeterApplication.getContext(), hardwareListener);
                AppLog.logFormatted("Wahoo Version", "%s", connector.getVersion());
            } catch (Exception e) {
                AppLog.logFormatted("WahooDeviceConnector start",
                        "exception, %s", e.toString());
                connector = null;
            }
        }
    }

    static boolean startListening(TransportType... transportTypes) {
        // Returns false only when the connector could not be created.
        ensureStarted();
        if (connector != null) {
            connector.startDiscovery(sensorListener, transportTypes);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the listener before calling shutdown() and then drops the instance, so the next
     * ensureStarted() builds a new connector.
     */
    private static void stopConnector() {
        if (connector != null) {
            connector.stopDiscovery(sensorListener);
            connector.shutdown();
            connector = null;
        }
    }

    static boolean stopListening() {
        if (connector != null) {
            // Stops discovery but keeps the connector, unlike shutdown, so lookups and connection
            // requests still reach it.
            connector.stopDiscovery(sensorListener);
            return true;
        } else {
            return false;
        }
    }

    static String getTypeName(TransportType type) {
        switch (type) {
            case BTLE:
                return AppUtils.localize("SensorsBluetoothType");
            case ANT:
                return AppUtils.localize("SensorsAntPlusType");
            default:
                // Transports other than BTLE and ANT have no name and return null.
                return null;
        }
    }

    private static String getSensorTypeName(DeviceType type) {
        switch (type) {
            case HEARTRATE:
                return AppUtils.localize("SensorsHeartRateType");
            case BIKE_SPEED:
                return AppUtils.localize("SensorsBikeSpeedType");
            case BIKE_CADENCE:
                return AppUtils.localize("SensorsBikeCadenceType");
            case BIKE_SPEED_CADENCE:
                return AppUtils.localize("SensorsBikeSpeedCadenceType");
            case BIKE_POWER:
                return AppUtils.localize("SensorsBikePowerType");
            case DISPLAY:
                return AppUtils.localize("SensorsDisplayType");
            case FOOTPOD:
                return AppUtils.localize("SensorsFootPodType");
            case TEMP:
                return AppUtils.localize("SensorsThermometerType");
            default:
                // Unmatched device types fall back to the localized Unknown label rather than
                // null.
                return AppUtils.localize("Unknown");
        }
    }

    /**
     * Immutable pair of a sensor connection and its name, built by the firmware-update callback.
     */
    final static class DeviceDiscoveredEvent {
        final SensorConnection sensor;
        final String name;
        DeviceDiscoveredEvent(SensorConnection sensor, String name) {
            this.sensor = sensor;
            this.name = name;
        }
    }
}
