/*
 * Streams readings from the Android sensor whose type comes from the connection params into a
 * TemperatureHelper. stop() registers the helper with the base device and subscribes the listener
 * at the configured sample period. start() unsubscribes it. Each event hands its first value and
 * its event timestamp to the helper. The reported state is fixed at CONNECTED.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import sensor.ant.InternalSensorParams;
import sensor.ant.TempConnectionParams;

import app.connection.ConnectionState;
import app.feature.Telemetry;
import app.logging.Logger;
import app.sensor2.CharacteristicHelper;
import app.sensor2.TemperatureHelper;

import devices.DeviceBase;

public class TempDevice extends DeviceBase implements CharacteristicHelper.HostDevice {
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with no values array are skipped. Only the first value is used as the
            // temperature.
            if ((event != null) && (event.values != null)) {
                float temperature = event.values[0];
                processor.recordTemperature(temperature, event.timestamp);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private final TemperatureHelper processor;

    public TempDevice(Context context, TempConnectionParams info, DeviceListener listener) {
        super(context, info, listener);

        this.processor = new TemperatureHelper(this);
    }

    @Override
    public boolean isConnected() {
        return getState().isConnected();
    }

    @Override
    public void notifyCapability(Telemetry.DataType type) {
        getListener().onResult(this, type);
    }

    @Override
    public void start() {
        Logger.debug(getName(), "disconnect");

        SensorManager manager = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
        // With no SensorManager available, nothing is unregistered.
        if (null == manager) return;
        manager.unregisterListener(sensorListener);
    }

    /**
     * Always CONNECTED, so isConnected is true whether or not the listener is registered.
     */
    @Override
    public ConnectionState getState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void stop() {
        SensorManager manager = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
        if (null == manager) return;

        // Looks up the default sensor of the configured type. The same params object supplies the
        // sample period below.
        Sensor temptureSensor = manager.getDefaultSensor(((TempConnectionParams) getInfo()).getTempSensorType());
        registerHelper(processor);
        InternalSensorParams config = (TempConnectionParams) getInfo();
        manager.registerListener(sensorListener, temptureSensor, config.getSamplePeriod());
    }

    @Override
    protected String getName() {
        return "TempDevice";
    }

    @Override
    protected CharacteristicHelper.HostDevice getFallbackHelper() {
        return this;
    }
}
