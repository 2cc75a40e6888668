/*
 * Turns state-name packets of type 176 into timestamped StateNameData records. It caches the
 * latest record in State, posts it to listeners on the handler and registers the FEStateName
 * capability. Every packet yields a fresh record and a notification, with no check for a repeated
 * name.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;

import app.fitness.machine.TimedStateName;
import app.fitness.machine.StateNameListener;

import app.logging.Logger;

import app.sensor2.ControlPointHelper;

import gc.packets.StateNamePacket;

/**
 * Helper that Manages FE State Name
 */
public class FEStateNameHelper extends ControlPointHelper {

    public FEStateNameHelper(ControlPointHelper.ControlPointHost host) {
        // The constant handed to the superclass is fixed for this helper.
        super(host, 57376);
    }

    @Override
    protected void clearListeners() {
        stateNameListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored.
        if (packet.is(176)) {
            StateNamePacket data = (StateNamePacket) packet;
            handleStateNameData(data);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class State {
        TimedStateName data;
    }

    private final State state = new State();
    private final CopyOnWriteArraySet<StateNameListener> stateNameListeners = new CopyOnWriteArraySet<>();

    private void notifyStateNameData(final TimedStateName data) {
        // Logging happens before the listener check, so each record is logged even when no
        // listener is registered.
        Logger.d("FEStateNameHelper", "notifyFEStateNameData", data);

        if (stateNameListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StateNameListener listener : stateNameListeners) {
                    listener.onStateNameData(data);
                }
            }
        });
    }

    private void handleStateNameData(final StateNamePacket packet) {

        // Holding the lock keeps the cache update, the post and the capability registration
        // together for each packet.
        synchronized (state) {
            final long time = packet.getTimeMs();
            state.data = new StateNameData(time, packet.getStateName());
            notifyStateNameData(state.data);
            // The registration is repeated for every packet handled.
            registerCapability(Telemetry.DataType.FEStateName);
        }

    }

    /**
     * Pairs the packet's timestamp, held by TimedRecord, with the state name.
     */
    private static class StateNameData extends TimedRecord implements TimedStateName {
        private final String name;

        public StateNameData(long timeMs, String stateName) {
            super(timeMs);
            // A null name becomes the empty string, so toString prints "FEStateNameData []".
            this.name = stateName != null ? stateName : "";
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + name + "]";
        }
    }
}
