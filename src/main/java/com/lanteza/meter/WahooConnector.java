package com.lanteza.meter;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.ArrayList;

/**
 * Static wrapper around a single shared connector instance. Every query returns null, false or an
 * empty list while no connector has been started.
 */
final class WahooConnector {

    private static s7.b_2 connector;

    private static final s7.b_2.f_2 hardwareListener = new s7.b_2.f_2() {
        @Override
        public void a(s7.h_2 transportType, s7.d_2 state) {
            AppLog.logFormatted("WahooDeviceConnector onHardwareConnectorStateChanged",
                    "%s, %s", transportType.toString(), state.toString());
            // Every hardware state change fires the same notification without any detail, so
            // subscribers have to query isReady() themselves.
            EventManager.fire("DeviceSubsystemStateChangedNotification");
        }

        @Override
        public void d(g8.a_2 connection, String deviceKey, String deviceName) {
            WahooDeviceConnection.setSensorRecord(
                    new DeviceDiscoveredEvent(connection, deviceName));
        }
    };

    private static final v8.a_2 sensorListener = new v8.a_2() {
        @Override
        public void e(h8.h_2 connectionParams, int signalStrength) {
        }

        @Override
        public void f(h8.h_2 connectionParams) {
        }

        @Override
        public void g(h8.h_2 connectionParams) {
        }
    };

    static void init() {
        AppLog.logMessage("WahooDeviceConnector init");
    }

    static void shutdown() {
        stopConnector();
    }

    /**
     * Returns null for a null params or for any transport other than BTLE or ANT. For ANT, the
     * part after the last '-' is returned, or the whole key if there is no '-'.
     */
    static String getShortId(h8.h_2 params) {
        if (params != null) {
            String key = params.f();
            s7.h_2 transport = params.h();
            if (transport == s7.h_2.BTLE) {
                // For BTLE, the first five characters of the key are dropped.
                return AppUtils.substringFrom(key, 5);
            }
            if (transport == s7.h_2.ANT) {
                int position = key.lastIndexOf('-');
                return (position >= 0) ? AppUtils.substringFrom(key, position + 1) : key;
            }
        }
        return null;
    }

    /**
     * Falls back to a translated sensor type name when the device name is blank. params must not
     * be null.
     */
    static String getDisplayName(h8.h_2 params) {
        String name = params.g();
        if (AppUtils.isBlank(name)) {
            s7.i_2 deviceType = params.n();
            name = WahooConnector.getSensorTypeName(deviceType);
        }
        return name;
    }

    /**
     * Always returns a new list, so callers may change it without affecting the connector.
     */
    static ArrayList<h8.h_2> getPairedDevices() {
        ArrayList<h8.h_2> paramsList = new ArrayList<>();
        if (connector != null) {
            connector.i();
            paramsList.addAll(connector.i());
        }
        return paramsList;
    }

    static g8.a_2 getSensor(h8.h_2 params) {
        if (connector != null) {
            return connector.k(params);
        }
        return null;
    }

    static boolean isAntReady() {
        return isReady(s7.h_2.ANT);
    }

    static boolean isBtleReady() {
        return isReady(s7.h_2.BTLE);
    }

    static boolean isAnyReady() {
        return isBtleReady() || isAntReady();
    }

    /**
     * Ready only when a connector exists, connector.n() holds, and the given transport reports
     * HARDWARE_READY.
     */
    static boolean isReady(s7.h_2 transport) {
        if ((connector != null) && connector.n()) {
            return (connector.j(transport) == s7.d_2.HARDWARE_READY);
        }
        return false;
    }

    static g8.a_2 openSensor(h8.h_2 params, CruxTrackCfg trackConfig,
                             int componentFlags, g8.a_2.a_3 listener) {
        if (connector != null) {
            return connector.q(params, trackConfig, componentFlags, listener);
        }
        return null;
    }

    static g8.a_2 openPairedSensor(h8.h_2 params, g8.a_2.a_3 listener) {
        if (connector != null) {
            return connector.r(params, listener);
        }
        return null;
    }

    /**
     * Creates the connector at most once. If construction throws, the exception is logged and
     * connector stays null, so a later call will try again.
     */
    static void ensureStarted() {
        if (connector == null) {
            try {
                connector = new s7.b_2(MeterApplication.getContext(), hardwareListener);
                AppLog.logFormatted("Wahoo Version", "%s", connector.l());
            } catch (Exception e) {
                AppLog.logFormatted("WahooDeviceConnector start",
                        "exception, %s", e.toString());
                connector = null;
            }
        }
    }

    /**
     * Returns false when the connector could not be created, in which case nothing is listening.
     */
    static boolean startListening(s7.h_2... transportTypes) {
        ensureStarted();
        if (connector != null) {
            connector.t(sensorListener, transportTypes);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the listener before calling s() and then drops the instance, so the next
     * ensureStarted() builds a new connector.
     */
    private static void stopConnector() {
        if (connector != null) {
            connector.u(sensorListener);
            connector.s();
            connector = null;
        }
    }

    /**
     * Only removes the sensor listener. The connector stays alive, unlike shutdown().
     */
    static boolean stopListening() {
        if (connector != null) {
            connector.u(sensorListener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for any transport other than BTLE or ANT.
     */
    static String getTypeName(s7.h_2 type) {
        switch (type) {
            case BTLE:
                return AppUtils.translate("SensorsBluetoothType");
            case ANT:
                return AppUtils.translate("SensorsAntPlusType");
            default:
                return null;
        }
    }

    private static String getSensorTypeName(s7.i_2 type) {
        switch (type) {
            case HEARTRATE:
                return AppUtils.translate("SensorsHeartRateType");
            case BIKE_SPEED:
                return AppUtils.translate("SensorsBikeSpeedType");
            case BIKE_CADENCE:
                return AppUtils.translate("SensorsBikeCadenceType");
            case BIKE_SPEED_CADENCE:
                return AppUtils.translate("SensorsBikeSpeedCadenceType");
            case BIKE_POWER:
                return AppUtils.translate("SensorsBikePowerType");
            case DISPLAY:
                return AppUtils.translate("SensorsDisplayType");
            case FOOTPOD:
                return AppUtils.translate("SensorsFootPodType");
            case TEMP:
                return AppUtils.translate("SensorsThermometerType");
            default:
                return AppUtils.translate("Unknown");
        }
    }

    final static class DeviceDiscoveredEvent {
        final g8.a_2 sensor;
        final String name;
        DeviceDiscoveredEvent(g8.a_2 sensor, String name) {
            this.sensor = sensor;
            this.name = name;
        }
    }
}
