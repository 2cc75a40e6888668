/*
 * Reads the machine state on connect and then handles state packets of type 175. Each packet's
 * MachineState is mapped to its StateCategory. A SessionCommand is derived only when that category
 * differs from the last one seen. The helper then caches a StateData, posts it to listeners and
 * registers the FEState capability. lastState starts as UNKNOWN, so a first ACTIVE packet yields
 * START.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;

import app.fitness.machine.MachineStateListener;
import app.fitness.machine.MachineState;
import app.fitness.machine.SessionCommand;
import app.fitness.machine.StateCategory;
import app.fitness.machine.TimedMachineState;

import app.logging.Logger;

import app.sensor2.ControlPointHelper;

import gc.packets.StatePacket;

/**
 * Helper that manages FE State
 * 
 */
public class FEStateHelper extends ControlPointHelper {

    public FEStateHelper(ControlPointHelper.ControlPointHost host) {
        super(host, 57374);
    }

    @Override
    protected void clearListeners() {
        feStateListeners.clear();
    }

    @Override
    protected void onConnected() {
        // Only the read is issued here; its reply arrives later as packet type 175.
        requestState();
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored.
        if (packet.is(175)) {
            StatePacket data = (StatePacket) packet;
            handleStateData(data);
        }
    }

    public boolean requestState() {
        Logger.v("FEStateHelper", "sendReadFEState");

        // Reads using the same constant that the constructor passes to the superclass. The boolean
        // reports whether the command was accepted, not the state itself.
        return executeReadCommand(57374).isCommandOk();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class State {
        StateData data;
        /**
         * Starts as UNKNOWN so that the first known category counts as a change.
         */
        StateCategory lastState = StateCategory.UNKNOWN;
    }

    private final State state = new State();
    private final CopyOnWriteArraySet<MachineStateListener> feStateListeners = new CopyOnWriteArraySet<>();

    private void notifyStateData(final TimedMachineState data) {
        Logger.d("FEStateHelper", "notifyFEStateData", data);

        // Callbacks are posted to the handler; a snapshot of the copy-on-write set is iterated, so
        // listener changes during delivery cause no error.
        if (feStateListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MachineStateListener listener : feStateListeners) {
                    listener.onMachineState(data);
                }
            }
        });
    }

    private void handleStateData(final StatePacket packet) {

        // The lock keeps the lastState comparison and update atomic for concurrent packets, so a
        // given transition yields its command once.
        synchronized (state) {
            final long time = packet.getTimeMs();
            final MachineState machineState = packet.getStateCode();
            final StateCategory currentState = machineState.getCategory();

            SessionCommand command = null;

            // A command is only derived when the state category changes
            if (state.lastState != currentState) {
                // Example: categories ACTIVE, ACTIVE, PAUSED, ACTIVE produce START, null, PAUSE,
                // START.
                switch (currentState) {
                    case STOPPED:
                        command = SessionCommand.STOP;
                        break;
                    case ACTIVE:
                        command = SessionCommand.START;
                        break;
                    case PAUSED:
                        command = SessionCommand.PAUSE;
                        break;
                    // A change to UNKNOWN updates lastState but yields no command, so a later
                    // ACTIVE produces START again.
                    case UNKNOWN:
                    default:
                        break;

                }
                state.lastState = currentState;
            }

            // Repeated categories still produce a record and a notification, with a null command.
            state.data = new StateData(time, machineState, command);
            notifyStateData(state.data);
            registerCapability(Telemetry.DataType.FEState);
        }

    }

    private static class StateData extends TimedRecord implements TimedMachineState {
        private final MachineState state;
        private final SessionCommand command;

        public StateData(long timeMs, MachineState machineState, SessionCommand sessionCommand) {
            super(timeMs);
            this.command = sessionCommand;
            // A null machine state is stored as MachineState.UNKNOWN; the command is kept as
            // given, null included.
            this.state = machineState != null ? machineState : MachineState.UNKNOWN;
        }

        @Override
        public String toString() {
            return "FEStateCodeData [" + state + " " + command + "]";
        }
    }
}
