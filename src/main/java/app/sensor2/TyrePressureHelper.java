/*
 * Picks tyre pressure packets out of the incoming stream, keeps the latest valid one, registers
 * the TyrePressure capability and posts each valid packet to listeners on the handler. Listeners
 * are managed through addListener and removeListener and are removed by clearListeners.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedTyrePressure;
import app.feature.TimedTyrePressureListener;
import app.logging.Logger;
import tyre.TyrePressurePacket;

public class TyrePressureHelper extends CharacteristicHelper {

    private final CopyOnWriteArraySet<TimedTyrePressureListener> listeners =
            new CopyOnWriteArraySet<>();
    private final TyrePressureHolder pressureState = new TyrePressureHolder();

    public TyrePressureHelper(HostDevice host) {
        super(host);
    }

    /**
     * Always logs, then skips posting when there are no listeners. Delivery runs later on the
     * handler thread over a snapshot of the set.
     */
    private void notifyTyrePressure(final TimedTyrePressure pressure) {
        Logger.verbose("TyrePressureHelper", "notifyTyrePressureData", pressure);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedTyrePressureListener listener : listeners) {
                    listener.onTyrePressure(pressure);
                }
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        // A type of 0x110 marks a tyre pressure packet. A negative pressure is logged and is neither
        // stored nor published. Zero is accepted.
        if (packet.getType() == 0x110) {
            TyrePressurePacket pressure = (TyrePressurePacket) packet;
            if (pressure.getPressure() >= 0) {
                // Only the store is locked. Registering and notifying happen after the lock is
                // released, so two packets close together may notify out of order.
                synchronized (pressureState) {
                    pressureState.pressure = pressure;
                }

                registerCapability(Telemetry.DataType.TyrePressure);
                notifyTyrePressure(pressure);
            } else {
                Logger.warn("TyrePressureHelper", "processPacket invalid pressure");
            }
        }
    }

    /**
     * Adding a listener that is already present has no effect, because the listeners are kept in a
     * set.
     */
    public void addListener(TimedTyrePressureListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TimedTyrePressureListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Holds the most recent packet whose pressure is not negative. It is written under its own
     * monitor.
     */
    private static class TyrePressureHolder {
        TimedTyrePressure pressure;
    }
}
