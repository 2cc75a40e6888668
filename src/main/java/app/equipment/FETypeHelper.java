/*
 * Turns type packets of type 174 into timestamped TypeData records. It caches the latest record in
 * State, posts it to listeners on the handler and registers the FEType capability. Every packet
 * produces a record and a notification, whether or not the type has changed.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;

import app.fitness.machine.TimedMachineType;
import app.fitness.machine.MachineType;
import app.fitness.machine.MachineTypeListener;

import app.logging.Logger;

import app.sensor2.ControlPointHelper;

import gc.packets.TypePacket;

/**
 * Helper that manages FE Type
 */
public class FETypeHelper extends ControlPointHelper {

    public FETypeHelper(ControlPointHelper.ControlPointHost host) {
        // The constant handed to the superclass is fixed for this helper.
        super(host, 57375);
    }

    @Override
    protected void clearListeners() {
        feTypeListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored.
        if (packet.is(174)) {
            final TypePacket data = (TypePacket) packet;
            handleTypeData(data);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class State {
        TimedMachineType data;
    }

    private final State state = new State();
    private final CopyOnWriteArraySet<MachineTypeListener> feTypeListeners = new CopyOnWriteArraySet<>();

    private void notifyTypeData(final TimedMachineType data) {
        // Logging happens before the listener check, so each record is logged even when nobody
        // listens.
        Logger.d("FETypeHelper", "notifyFETypeData", data);

        if (feTypeListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineTypeListener listener : feTypeListeners) {
                    listener.onMachineType(data);
                }
            }
        });
    }

    private void handleTypeData(final TypePacket packet) {

        // Holding the lock keeps the cache update, the post and the capability registration
        // together for each packet.
        synchronized (state) {
            final long time = packet.getTimeMs();
            state.data = new TypeData(time, packet.getMachineType());
            notifyTypeData(state.data);
            // The registration is repeated for every packet handled.
            registerCapability(Telemetry.DataType.FEType);
        }
    }

    private static class TypeData extends TimedRecord implements TimedMachineType {
        private final MachineType type;

        public TypeData(long timeMs, MachineType machineType) {
            super(timeMs);
            // The machine type is stored as given with no default, so a null type stays null and
            // toString prints "feModelCode=null".
            this.type = machineType;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + type + "]";
        }

    }
}
