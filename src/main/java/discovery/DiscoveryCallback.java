/*
 * Receives found, updated and lost events for discovered devices, and only onDeviceFound also
 * carries an rssi value.
 */
package discovery;

import sensor.ant.ConnectionParams;

/**
 * A discovery callback.
 */
public interface DiscoveryCallback {
    
    void onDeviceFound(ConnectionParams connectionParams, int rssi);

    void onDeviceUpdated(ConnectionParams connectionParams);

    void onDeviceLost(ConnectionParams connectionParams);
    
}
