/*
 * Receives sensor events: pair and forget results by sensor id, sensor manager status, sensor
 * status updates and removals, and the start and stop of discovery.
 */
package app.bolt;

import discovery.Discovery;
import protocol.status.PairResult;
import protocol.status.SensorManagerStatus;
import protocol.status.SensorStatus;

public interface SensorListener {

    void onPaired(int sensorId, PairResult result);

    void onForgotten(int sensorId, PairResult result);

    void onSensorManagerStatus(SensorManagerStatus status);

    void onSensorStatus(SensorStatus status);

    void onSensorStatusRemoved(SensorStatus status);

    void onStartDiscovery(Discovery discovery);

    void onStopDiscovery();
}
