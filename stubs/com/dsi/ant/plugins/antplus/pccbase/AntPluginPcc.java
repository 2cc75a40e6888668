/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Base of the connections to ANT+ devices that the ANT+ plugin service hands out.
 */
public abstract class AntPluginPcc {

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    private volatile DeviceState deviceState = DeviceState.CLOSED;

    public DeviceState getCurrentDeviceState() {
        return deviceState;
    }

    /**
     * Only resets state; the library also releases the plugin.
     */
    public void releaseAccess() {
        deviceState = DeviceState.CLOSED;
    }
}
