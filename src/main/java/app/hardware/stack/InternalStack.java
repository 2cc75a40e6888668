/*
 * Discovers the sensors built into the Android device (pressure, temperature, ambient temperature
 * and accelerometer) and reports them as connection parameters. startDiscovery fills a shared set
 * from the SensorManager and posts a main-looper task that passes each entry to the listener;
 * stopDiscovery clears that set and the flag. hardwareState, addDiscoveredSensors and the posted
 * task all read the same set, so their results depend on whether discovery has been started and
 * not yet stopped.
 */
package app.hardware.stack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.connection.HardwareState;
import app.connection.TransportType;
import discovery.Discovery;
import app.hardware.base.BluetoothStack;
import app.logging.TagLogger;
import app.threading.NamedHandler;
import sensor.ant.AccelConnectionParams;
import sensor.ant.BarometerConnectionParams;
import sensor.ant.ConnectionParams;
import sensor.ant.TempConnectionParams;

/**
 * Provide hardware and discovery for all the sensors integrated into the android device.
 */
public class InternalStack extends BluetoothStack {

    @NonNull
    private static final TagLogger log = new TagLogger("InternalStack");

    /**
     * Holds the sensors found by the latest successful startDiscovery; it is empty before the
     * first start and after any stop.
     */
    @NonNull
    private final Set<ConnectionParams> discoveredSensors = new HashSet<>();

    @NonNull
    private final NamedHandler handler;

    /**
     * True between a successful startDiscovery and the next stopDiscovery; a failed start with no
     * sensors leaves it false, so a later request scans again.
     */
    private boolean discovering;

    public InternalStack(@NonNull Context context, @NonNull StackListener listener) {
        super(context, listener);
        // Posted discovery reports run on the main looper.
        handler = NamedHandler.createOnMainLooper("InternalStack");
    }

    //
    //  Implement BluetoothStack
    //

    @Override
    protected
    @NonNull
    TagLogger getLog() {
        return log;
    }

    @Override
    public void addDiscoveredSensors(@NonNull Set<ConnectionParams> discoveredSensors) {
        // The parameter shadows the field, so this copies from this.discoveredSensors into the
        // caller's set, not into itself.
        discoveredSensors.addAll(this.discoveredSensors);
    }

    @NonNull
    @Override
    public HardwareState hardwareState() {
        // Derived from the last discovery result, so before discovery starts or after it stops
        // this reports HARDWARE_NOT_SUPPORTED even on a device that has sensors.
        if (discoveredSensors.isEmpty())
            return HardwareState.HARDWARE_NOT_SUPPORTED;

        return HardwareState.HARDWARE_READY;
    }

    @NonNull
    @Override
    public TransportType getType() {
        return TransportType.INTERNAL;
    }

    @Override
    public void updateDiscovery(@NonNull Set<TransportType> discoveringForTransportTypes, @NonNull Map<TransportType, Discovery.ResultCode> transportTypeStartResultMap) {
        // A start result is only written when INTERNAL is requested; otherwise discovery is
        // stopped and no entry is written to the map.
        if (discoveringForTransportTypes.contains(TransportType.INTERNAL)) {
            transportTypeStartResultMap.put(TransportType.INTERNAL, startDiscovery());
        } else {
            stopDiscovery();
        }
    }

    //
    //
    //

    @SuppressLint("NewApi")
    private static String reportingModeName(@NonNull Sensor sensor) {
        int reportingMode = sensor.getReportingMode();

        switch (reportingMode) {
            case Sensor.REPORTING_MODE_CONTINUOUS:
                return "CONTINUOUS";
            case Sensor.REPORTING_MODE_ON_CHANGE:
                return "ON_CHANGE";
            case Sensor.REPORTING_MODE_ONE_SHOT:
                return "ONE_SHOT";
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                return "SPECIAL_TRIGGER";
        }
        // Unrecognised modes keep their number, for example a mode of 9 gives "UNKOWN_9".
        return "UNKOWN_" + reportingMode;
    }

    @NonNull
    private Discovery.ResultCode startDiscovery() {
        // A repeated start while discovering neither rescans nor reports the sensors again.
        if (discovering) {
            log.warn("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return Discovery.ResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }

        // Cleared first so that a rescan reflects only the sensors present now.
        discoveredSensors.clear();

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service every lookup is skipped, which leaves the set empty and ends in
        // HARDWARE_NOT_SUPPORTED below.
        if (sensorManager != null) {
            // Create barometer and temp sensor info if supported by the hardware
            Sensor sensor_barom = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensor_barom != null) {
                log.info("startDiscovery BAROM name=", sensor_barom.getName());
                log.info("startDiscovery BAROM vendor=", sensor_barom.getVendor());
                log.info("startDiscovery BAROM version=", sensor_barom.getVersion());
                log.info("startDiscovery BAROM reporting=", reportingModeName(sensor_barom));
                BarometerConnectionParams params = new BarometerConnectionParams(3);
                discoveredSensors.add(params);
            } else {
                log.info("startDiscovery BAROM not found");
            }

            Sensor sensor_temp = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            if (sensor_temp != null) {
                log.info("startDiscovery TEMP name=", sensor_temp.getName());
                log.info("startDiscovery TEMP vendor=", sensor_temp.getVendor());
                log.info("startDiscovery TEMP version=", sensor_temp.getVersion());
                log.info("startDiscovery TEMP reporting=", reportingModeName(sensor_temp));
                TempConnectionParams params = new TempConnectionParams(Sensor.TYPE_TEMPERATURE, 3);
                discoveredSensors.add(params);
            } else {
                log.info("startDiscovery TEMP not found");
            }

            Sensor sensor_amb_temp = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (sensor_amb_temp != null) {
                log.info("startDiscovery AMB-TEMP name=", sensor_amb_temp.getName());
                log.info("startDiscovery AMB-TEMP vendor=", sensor_amb_temp.getVendor());
                log.info("startDiscovery AMB-TEMP version=", sensor_amb_temp.getVersion());
                log.info("startDiscovery AMB-TEMP reporting=", reportingModeName(sensor_amb_temp));
                // Both temperature kinds can be added in one scan; the two entries carry different
                // sensor type arguments.
                TempConnectionParams params = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, 3);
                discoveredSensors.add(params);
            } else {
                log.info("startDiscovery AMB-TEMP not found");
            }

            // Create accelerometer sensor info if supported by the hardware
            Sensor sensor_accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor_accel != null) {
                log.info("startDiscovery ACCEL name=", sensor_accel.getName());
                log.info("startDiscovery ACCEL vendor=", sensor_accel.getVendor());
                log.info("startDiscovery ACCEL version=", sensor_accel.getVersion());
                log.info("startDiscovery ACCEL reporting=", reportingModeName(sensor_accel));
                AccelConnectionParams params = new AccelConnectionParams(3);
                discoveredSensors.add(params);
            } else {
                log.info("startDiscovery ACCEL not found");
            }
        } else {
            log.warn("startDiscovery SENSOR_SERVICE not found");
        }

        // Finding zero sensors counts as a failed start: nothing is posted and discovering stays
        // false.
        if (discoveredSensors.isEmpty()) {
            log.error("startDiscovery no sensors found");
            return Discovery.ResultCode.HARDWARE_NOT_SUPPORTED;
        }

        // Listener calls happen later on the main looper, after this method returns; the task
        // reads the set when it runs, so a stopDiscovery that clears the set first leaves nothing
        // to report.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionParams sensor : discoveredSensors) {
                    listener.onDiscovered(sensor);
                }
            }
        });

        discovering = true;
        return Discovery.ResultCode.SUCCESS;
    }

    private void stopDiscovery() {
        log.info("stopDiscovery");
        discovering = false;
        // Clearing here also makes hardwareState report HARDWARE_NOT_SUPPORTED until the next
        // successful start.
        discoveredSensors.clear();
    }

}
