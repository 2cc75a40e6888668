/*
 * Receives sensor manager events: reset, sensor connect and disconnect, discovery results, manager
 * status changes, and pair results tagged with a request uid.
 */
package protocol.status;

import discovery.Discovery;

public interface StatusListener {
    
    void onReset();
    
    void onConnected(SensorStatus sensorType);
    
    void onDisconnected(SensorStatus sensorType);
    
    void onDiscoveryResult(Discovery discoveryResult);
    
    void onSensorManagerStatusChanged(SensorManagerStatus sensorManagerStatus);
    
    void onStatusUpdated(int requestUid, PairResult pairResult);
    
    void onStatusChanged(int requestUid, PairResult pairResult);
    
}
