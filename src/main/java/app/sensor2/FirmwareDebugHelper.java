/*
 * Turns firmware debug packets from the device into timestamped records and hands each one to
 * registered FirmwareDebugListener objects. processPacket keeps only the newest record in a small
 * locked state object and posts a runnable to the handler that calls every listener with that
 * record.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import app.feature.TimedFirmwareDebugData;
import app.feature.TimedRecord;
import app.feature.Telemetry;
import app.feature.FirmwareDebugListener;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import midelin.FirmwareDebugPacket;

public class FirmwareDebugHelper extends ControlPointHelper {
    private final int firmwareEndId;
    private final int firmwareStartId;
    private final CopyOnWriteArraySet<FirmwareDebugListener> firmwareListeners;
    private final FirmwareDebugHelper.FirmwareDebugState firmwareState;

    public FirmwareDebugHelper(ControlPointHelper.ControlPointHost context) {
        super(context, 0);
        this.firmwareListeners = new CopyOnWriteArraySet();
        this.firmwareState = new FirmwareDebugHelper.FirmwareDebugState();
        this.firmwareStartId = 57346;
        this.firmwareEndId = 57348;
    }

    /**
     * Nothing is posted when no listener is registered; otherwise the listeners run later on the
     * handler, each getting the same record object.
     */
    private void notifyFirmwareDebugData(final TimedFirmwareDebugData data) {
        if (!this.firmwareListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = FirmwareDebugHelper.this.firmwareListeners.iterator();

                    while(iterator.hasNext()) {
                        FirmwareDebugListener listener = (FirmwareDebugListener)iterator.next();
                        listener.onValue(data);
                    }

                }
            });
        }

    }

    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(Telemetry.DataType.FirmwareDebug);
    }

    @Override
    public void processPacket(Packet packet) {
        // Only packets that pass is(48) are handled; every other packet is ignored.
        if (packet.is(48)) {
            FirmwareDebugPacket fd = (FirmwareDebugPacket)packet;
            synchronized(this.firmwareState) {
                // Each packet replaces latestData, so the state holds one record; the
                // FirmwareDebugData constructor stores the array it is given without copying it.
                this.firmwareState.latestData = new FirmwareDebugData(fd.getTimeMs(), fd.getData());
                this.notifyFirmwareDebugData(this.firmwareState.latestData);
            }
        }

    }

    public void addListener(FirmwareDebugListener listener) {
        this.firmwareListeners.add(listener);
    }

    public void removeListener(FirmwareDebugListener listener) {
        this.firmwareListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        this.firmwareListeners.clear();
    }

    private static class FirmwareDebugData extends TimedRecord implements TimedFirmwareDebugData {
        private final byte[] data;

        public FirmwareDebugData(long timeMs, byte[] data) {
            super(timeMs);
            this.data = data;
        }

        /**
         * Arrays.toString prints each byte as a signed decimal and prints null when the array is
         * null.
         */
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(this.data) + "]";
        }
    }

    /**
     * Holds the most recent record; processPacket writes it while holding this object's monitor.
     */
    private static class FirmwareDebugState {
        TimedFirmwareDebugData latestData;

        private FirmwareDebugState() {
        }
    }
}
