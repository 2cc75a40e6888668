/*
 * Collects measurement packets of type 173 into one running MeasurementPacket held in State. A
 * paused packet replaces the accumulated data outright. Any other packet is merged with the
 * previous data through MeasurementPacket's two-argument constructor. A packet flagged as stopped
 * posts the accumulated data to listeners and registers the FEMeasurement capability, so nothing
 * is reported until such a packet arrives.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;

import app.fitness.machine.Measurement;
import app.fitness.machine.ParameterListener;

import app.logging.Logger;

import app.sensor2.CharacteristicHelper;

import gc.packets.MeasurementPacket;

/**
 * Helper that Manages FE Measurement
 * 
 */
public class FEMeasurementHelper extends CharacteristicHelper {

    public FEMeasurementHelper(CharacteristicHelper.HostDevice host) {
        super(host);
    }

    @Override
    protected void clearListeners() {
        measurementListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // Every other packet type is ignored.
        if (packet.is(173)) {
            final MeasurementPacket data = (MeasurementPacket) packet;
            handleMeasurement(data);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class State {
        MeasurementPacket data;
    }

    private final State state = new State();
    private final CopyOnWriteArraySet<ParameterListener> measurementListeners = new CopyOnWriteArraySet<>();

    private void notifyMeasurement(final Measurement measurement) {
        // Logging happens before the listener check, so each notification is logged even when
        // nobody listens.
        Logger.d("FEMeasurementHelper", "notifyFEMeasurementData", measurement);

        if (measurementListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ParameterListener listener : measurementListeners) {
                    listener.onWorkoutUpdate(measurement);
                }
            }
        });
    }

    private void handleMeasurement(final MeasurementPacket packet) {
        // The lock keeps the replace-or-merge step and the stopped check together against other
        // packets.
        synchronized (state) {
            if (packet.isPaused()) {
                state.data = packet;
            } else {
                state.data = new MeasurementPacket(state.data, packet);
            }

            // The stopped check runs after the merge, so listeners get data that already includes
            // this packet.
            if (packet.isStopped()) {
                notifyMeasurement(state.data);
                registerCapability(Telemetry.DataType.FEMeasurement);
            }
        }
    }
}
