/*
 * Turns program-name packets of type 177 into timestamped ProgramNameData records. It caches the
 * latest record in State, posts it to listeners on the handler and registers the FEProgramName
 * capability. Every packet produces a new record and a notification, even when the name has not
 * changed.
 */
package app.equipment;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedRecord;

import app.fitness.machine.ProgramNameListener;
import app.fitness.machine.TimedProgramName;

import app.logging.Logger;

import app.sensor2.ControlPointHelper;

import gc.packets.ProgramNamePacket;

/**
 * Helper that manages FE Program Name
 * 
 */
public class FEProgramNameHelper extends ControlPointHelper {

    public FEProgramNameHelper(ControlPointHelper.ControlPointHost host) {
        // The constant handed to the superclass is fixed for this helper.
        super(host, 57371);
    }

    @Override
    protected void clearListeners() {
        feProgramNameListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // Packets of any other type are ignored.
        if (packet.is(177)) {
            ProgramNamePacket data = (ProgramNamePacket) packet;
            handleProgramName(data);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class State {
        TimedProgramName data;
    }

    private final State state = new State();
    private final CopyOnWriteArraySet<ProgramNameListener> feProgramNameListeners = new CopyOnWriteArraySet<>();

    private void notifyProgramName(final TimedProgramName data) {
        // Logging happens before the listener check, so each record is logged even without
        // listeners.
        Logger.d("FEProgramNameHelper", "notifyFEProgramNameData", data);

        if (feProgramNameListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ProgramNameListener listener : feProgramNameListeners) {
                    listener.onProgramName(data);
                }
            }
        });
    }

    private void handleProgramName(final ProgramNamePacket packet) {
        // Holding the lock keeps the cache update, the post and the capability registration in one
        // step for each packet.
        synchronized (state) {
            state.data = new ProgramNameData(packet.getTimeMs(), packet.getProgramName());
            notifyProgramName(state.data);
            // The registration is repeated for every packet handled.
            registerCapability(Telemetry.DataType.FEProgramName);
        }
    }

    /**
     * Pairs the packet's timestamp, kept by TimedRecord, with the program name.
     */
    private static class ProgramNameData extends TimedRecord implements TimedProgramName {
        private final String name;

        public ProgramNameData(long timeMs, String programName) {
            super(timeMs);
            // A null name becomes the empty string, so toString prints "FEProgramNameData []"
            // rather than a null.
            this.name = programName != null ? programName : "";
        }

        @Override
        public String toString() {
            return "FEProgramNameData [" + name + "]";
        }
    }
}
