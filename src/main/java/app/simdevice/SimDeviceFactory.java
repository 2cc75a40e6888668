/*
 * Picks and builds the SimDevice subclass for a simulated connection from its preferred product
 * type. The returned device is already polling, because the SimDevice constructor starts its
 * poller.
 */
package app.simdevice;

import android.content.Context;

import app.logging.TagLogger;
import devices.DeviceBase;
import sensor.ant.SimConnectionParams;

public class SimDeviceFactory {

    public static SimDevice create(Context context, SimConnectionParams desc, DeviceBase.DeviceListener listener) {
        SimDevice device;
        // A null preferred type makes this enum switch throw NullPointerException.
        switch (desc.getPreferredType()) {
            case GENERIC_HEARTRATE:
                device = new HeartRateSimDevice(context, desc, listener);
                break;

            case GENERIC_BIKE_POWER:
                device = new SimPowerDevice(context, desc, listener);
                break;

            case WAHOO_RFLKT_PLUS:
                device = new SimRflktDevice(context, desc, listener);
                break;

            case WAHOO_RPM:
                device = new SimRpmCrankDevice(context, desc, listener);
                break;

            case WAHOO_RPM_SPEED:
                device = new SimRpmWheelDevice(context, desc, listener);
                break;

            case GENERIC_FOOTPOD:
                device = new FootpodSimDevice(context, desc, listener);
                break;

            case WAHOO_BLUESC:
                device = new BlueScSimDevice(context, desc, listener);
                break;

            case WAHOO_KICKR_BIKE:
                device = new KickrBikeSimDevice(context, desc, listener);
                break;

            case ASSIOMA_PM_LEFT:
                device = new SimPowerCadenceDevice(context, desc, listener);
                break;

            case SHIMANO_DI2:
                device = new Di2SimDevice(context, desc, listener);
                break;

            case PIONEER_PM:
                device = new PioneerPowerSimDevice(context, desc, listener);
                break;

            // Any other product type is logged through TagLogger.logStatic and falls back to a
            // heart rate simulator, so every type that reaches the switch gets a device.
            default:
                TagLogger.logStatic(desc.getPreferredType());
                device = new HeartRateSimDevice(context, desc, listener);
        }
        return device;
    }
}
