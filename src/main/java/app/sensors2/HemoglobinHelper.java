/*
 * Turns muscle-oxygen packets into hemoglobin concentration readings. processPacket picks packets
 * with id 209 and wraps the concentration and its validity with the packet time. publishData then
 * registers the capability, stores the reading as the latest value and notifies listeners.
 * Listener calls are posted to the inherited handler, so they run as a later task there rather
 * than on the thread that delivered the packet.
 */
package app.sensors2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.TimedHemoglobinConcentration;
import app.feature.HemoglobinConcentrationListener;
import app.feature.ReadingValidity;
import app.feature.Telemetry;
import app.feature.TimedRecord;

import app.logging.Logger;

import app.sensor2.CharacteristicHelper;

import muscleoxygen.MuscleOxygenPacket;

public class HemoglobinHelper extends CharacteristicHelper {
    private static class HemoglobinData extends TimedRecord implements TimedHemoglobinConcentration {
        private final ReadingValidity validity;
        private final double concentration;
        public HemoglobinData(long timeMs, ReadingValidity validity, double concentration) {
            super(timeMs);
            this.validity = validity;
            this.concentration = concentration;
        }
        @Override
        public String toString() {
            return "HemoglobinConcentration.Data [" + concentration + "]";
        }
    }

    private static class HemoglobinStateHolder {
        @Nullable
        TimedHemoglobinConcentration data;
    }
    /**
     * Copy-on-write, so the posted loop iterates a snapshot and tolerates listeners being added or
     * removed meanwhile.
     */
    private final CopyOnWriteArraySet<HemoglobinConcentrationListener> listeners = new CopyOnWriteArraySet<>();
    private final HemoglobinStateHolder holder = new HemoglobinStateHolder();
    public HemoglobinHelper(@NonNull HostDevice hostDevice) {
        super(hostDevice);
    }
    private void notifyListeners(@NonNull final TimedHemoglobinConcentration data) {
        Logger.debug("HemoglobinConcentrationHelper", "notifyHemoglobinConcentrationData", data);
        // Skips posting a task when nobody is listening.
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (HemoglobinConcentrationListener listener : listeners) {
                            listener.onSample(data);
                        }
                    }
                }
        );
    }
    private void publishData(@NonNull TimedHemoglobinConcentration data) {

        // Registered on every reading, before the value is stored.
        registerCapability(Telemetry.DataType.HemoglobinConcentration);

        // The lock is reentrant, so taking it again inside processPacket's own holder lock does
        // not block.
        synchronized (holder) {
            holder.data = data;
            notifyListeners(data);
        }
    }
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Any packet reporting id 209 must be a MuscleOxygenPacket, or the cast throws
        // ClassCastException.
        if (packet.is(209)) {
            synchronized (holder) {
                MuscleOxygenPacket msg = (MuscleOxygenPacket) packet;
                ReadingValidity validity = msg.getConcentrationValidity();
                double data = msg.getConcentration();
                publishData(new HemoglobinData(packet.getTimeMs(),validity, data));
            }
        }
    }
    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
