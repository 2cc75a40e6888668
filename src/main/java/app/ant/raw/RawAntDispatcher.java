/*
 * Routes packets of type 303 to raw-ANT listeners: processPacket records the RawAnt capability,
 * then notifyListeners posts one task to the inherited handler, which passes the same event to
 * each registered listener in turn.
 */
package app.ant.raw;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ant.event.RawAntEvent;
import app.ant.event.RawAntListener;
import app.ant.packet.RawAntPacket;
import app.feature.Telemetry;
import app.sensor2.CharacteristicHelper;

public class RawAntDispatcher extends CharacteristicHelper {

    /**
     * Copy-on-write, so the loop on the handler thread walks a snapshot, and additions or removals
     * during delivery do not disturb it.
     */
    final Set<RawAntListener> listeners = new CopyOnWriteArraySet<>();

    public RawAntDispatcher(HostDevice hostDevice) {
        super(hostDevice);
    }

    private void notifyListeners(final RawAntEvent event) {
        // No task is posted when the set is empty.
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RawAntListener l : listeners) {
                    l.onRawAntEvent(event);
                }
            }
        });
    }

    @Override
    public void processPacket(Packet packet) {
        final int type = packet.getType();
        switch (type) {
            case 303:
                registerCapability(Telemetry.DataType.RawAnt);
                RawAntPacket rap = (RawAntPacket) packet;
                notifyListeners(rap);
                break;
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
