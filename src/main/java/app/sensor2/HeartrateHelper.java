/*
 * Receives heart-rate readings from two packet kinds, keeps a running average and beat total, and
 * passes each sample to listeners. processPacket pulls a bpm out of either packet and hands it to
 * processHeartrateBpm. That method drops readings outside 1–229 and feeds the rest into an
 * Integrator held in HeartrateState under its lock. The first valid reading creates that
 * Integrator and registers the Heartrate capability. Each accepted reading becomes a HeartrateData
 * that is posted to listeners on the handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.CadenceProvider;
import app.feature.TimedRecord;
import app.feature.Telemetry;
import app.fitness.machine.DataField;
import app.logging.Logger;
import hrm.HrmData;
import gc.packets.MeasurementPacket;

public class HeartrateHelper extends CharacteristicHelper implements CadenceProvider {

    private final static String TAG = "HRM_Helper";

    /**
     * The listeners are typed as cadence listeners, so heart-rate samples reach them through
     * onCadence.
     */
    private final CopyOnWriteArraySet<CadenceListener> heartrateListeners = new CopyOnWriteArraySet<>();

    private final HeartrateState state = new HeartrateState();

    public HeartrateHelper(HostDevice hostDevice) {
        super(hostDevice);
    }

    private void notifyHeartrateData(final CadenceSample heartrateData) {
        Logger.logDebug(TAG, "notifyHeartrateData", heartrateData);
        if (heartrateListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CadenceListener listener : heartrateListeners) {
                    listener.onCadence(heartrateData);
                }
            }
        });
    }

    /**
     * Accepts 1 to 229 inclusive: 0 and 230 are logged and dropped, while 229 is kept. Dropped
     * readings neither start the Integrator nor register the capability.
     */
    private void processHeartrateBpm(long elapsedTimeMs, int bpm) {
        if (!(bpm > 0 && bpm < 230)) {
            Logger.logWarning(TAG, "processHeartrateBpm ignoring heartrate", bpm);
            return;
        }
        synchronized (state) {
            // A null Integrator marks the first valid reading. The Integrator is seeded with that
            // reading instead of receiving addSample, and the capability is registered only once.
            if (state.beatAccumulator == null) {
                state.beatAccumulator = new Integrator(Integrator.RateUnit.PER_MINUTE, bpm, elapsedTimeMs);
                registerCapability(Telemetry.DataType.Heartrate);
            } else {
                state.beatAccumulator.addSample(bpm, elapsedTimeMs);
            }
            // The average is truncated to an int, so 72.8 becomes 72. The beat count and its
            // period stay unrounded.
            int avgBpm = (int) state.beatAccumulator.getAvgRate();
            double accumBeats = state.beatAccumulator.getAccumEvents();
            long accumPeriodMs = state.beatAccumulator.getElapsedMs();

            state.lastData = new HeartrateData(elapsedTimeMs, bpm, avgBpm, accumBeats, accumPeriodMs);

            notifyHeartrateData(state.lastData);
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // The packet timestamp, not the time of arrival, drives the Integrator.
        long elapsedTimeMs = packet.getTimeMs();

        switch (packet.getType()) {
            case 39: {
                HrmData measurementPacket = (HrmData) packet;
                int bpm = measurementPacket.getBpm();
                processHeartrateBpm(elapsedTimeMs, bpm);
                break;
            }
            case 173: {
                MeasurementPacket measurementPacket = (MeasurementPacket) packet;
                // A measurement packet may lack the field, and the null check prevents an unboxing
                // NullPointerException.
                Integer bpm = (Integer) measurementPacket.getValue(DataField.HEARTRATE_BPM);
                if (bpm != null) processHeartrateBpm(elapsedTimeMs, bpm);
                break;
            }
        }
    }

    @Override
    public void addListener(CadenceListener listener) {
        heartrateListeners.add(listener);
    }

    @Override
    public void removeListener(CadenceListener listener) {
        heartrateListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        heartrateListeners.clear();
    }

    /**
     * getCadence returns the instantaneous bpm, not the average. The average and the accumulated
     * values are visible only through toString.
     */
    private static class HeartrateData extends TimedRecord implements CadenceSample {
        final int bpm;
        final int average;
        final double accumBeats;
        final long accumPeriodMs;

        HeartrateData(long elapsedTimeMs, int bpm, int average, double accumBeats, long accumPeriodMs) {
            super(elapsedTimeMs);
            this.bpm = bpm;
            this.average = average;
            this.accumBeats = accumBeats;
            this.accumPeriodMs = accumPeriodMs;
        }

        @Override
        public int getCadence() {
            return bpm;
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + bpm + " avg=" + average + " accumBeats=" + accumBeats + " accumPeriodMs=" + accumPeriodMs + " " + getTimeMs() + "]";
        }
    }

    /**
     * Guarded by synchronizing on this instance. lastData holds the most recent sample.
     */
    private static class HeartrateState {
        Integrator beatAccumulator;
        CadenceSample lastData;
    }
}
