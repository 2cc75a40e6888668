/*
 * Telemetry source that answers device-information queries by DeviceInfoType with a String.
 * DeviceInfoListener receives type and value pairs as callbacks.
 */
package app.feature;

public interface DeviceInfoSource2 extends Telemetry {

    String readInfo(DeviceInfoType type);

    interface DeviceInfoListener {

        void onInfo(DeviceInfoType type, String value);

    }

    enum DeviceInfoType {
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME,
        SERIAL_NUMBER
    }

}
