/*
 * Turns muscle-oxygen packets into hemoglobin saturation readings. processPacket takes packets
 * with id 209 and builds a timed reading from the saturation and its validity. publishData
 * registers the SaturatedHemoglobin capability, keeps the reading as the latest value and posts
 * listener callbacks to the inherited handler. Reading and storing happen under the holder lock,
 * while the callbacks run later as a handler task.
 */
package app.sensors2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ReadingValidity;
import app.feature.Telemetry;
import app.feature.TimedHemoglobinSaturation;
import app.feature.SaturatedHemoglobinListener;
import app.feature.TimedRecord;

import app.logging.Logger;

import app.sensor2.CharacteristicHelper;

import muscleoxygen.MuscleOxygenPacket;

public class SaturatedHemoglobinHelper extends CharacteristicHelper {
    private static class SaturatedHemoglobinData extends TimedRecord implements TimedHemoglobinSaturation {
        private final ReadingValidity validity;
        private final double saturation;
        public SaturatedHemoglobinData(long timeMs, ReadingValidity validity, double saturation) {
            super(timeMs);
            this.validity = validity;
            this.saturation = saturation;
        }
        @Override
        public String toString() {
            return "SaturatedHemoglobin.Data [" + saturation + "]";
        }
    }
    private static class SaturatedHemoglobinStateHolder {
        @Nullable
        TimedHemoglobinSaturation data;
    }
    /**
     * Iteration works on a snapshot, so listeners can change while a posted loop runs.
     */
    private final CopyOnWriteArraySet<SaturatedHemoglobinListener> listeners = new CopyOnWriteArraySet<>();
    private final SaturatedHemoglobinStateHolder holder = new SaturatedHemoglobinStateHolder();
    public SaturatedHemoglobinHelper(@NonNull HostDevice hostDevice) {
        super(hostDevice);
    }
    private void notifyListeners(@NonNull final TimedHemoglobinSaturation data) {
        Logger.debug("SaturatedHemoglobinHelper", "notifySaturatedHemoglobinData", data);
        if (listeners.isEmpty()) {
            return;
        }
        // Callbacks run asynchronously as a handler task, not inside this lock.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (SaturatedHemoglobinListener listener : listeners) {
                            listener.onSaturatedHemoglobinData(data);
                        }
                    }
                }
        );
    }
    private void publishData(@NonNull TimedHemoglobinSaturation data) {

        registerCapability(Telemetry.DataType.SaturatedHemoglobin);

        synchronized (holder) {
            // Overwrites the previous reading; only the latest is kept.
            holder.data = data;
            notifyListeners(data);
        }
    }
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packets with any other id are ignored; matching ones must be MuscleOxygenPacket
        // instances for the cast to succeed.
        if (packet.is(209)) {
            // Holding the lock across decode and publish means two concurrent packets are stored
            // and announced one at a time.
            synchronized (holder) {
                MuscleOxygenPacket msg = (MuscleOxygenPacket) packet;
                ReadingValidity validity = msg.getSaturationValidity();
                double data = msg.getSaturation();
                publishData(new SaturatedHemoglobinData(packet.getTimeMs(),validity, data));
            }
        }
    }
    @Override
    protected void clearListeners() {
        // Callbacks already posted but not yet run read the set when they run, so they find it
        // empty and reach no one.
        listeners.clear();
    }
}
