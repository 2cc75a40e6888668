/*
 * Derives running-motion samples and a smoothness score from motion-sensor packets. Type 102
 * packets go straight to processMamData. Type 103 packets are dispatched by device type, and
 * running packets that carry a motion count and jerk info are first repacked as a ProgressPacket.
 * Under the lock on state, processMamData keeps the previous sample and a wrapping device clock.
 * From the second sample on, it turns counter deltas into a step rate and per-step averages,
 * registers capabilities, posts a RunMotionData, and then attempts processSmoothness. Smoothness
 * needs a speed sample within 10 seconds of the motion sample.
 */
package app.sensor2;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.device.WrappingTimestamp;
import app.feature.DeviceType;
import app.feature.SampleSource;
import app.feature.TimedForceSampleListener;
import app.feature.Telemetry;
import app.feature.TimedForceSample;
import app.feature.TimedRecord;
import app.feature.TrainerDataListener;
import app.feature.TrainerDataSet;
import app.logging.Logger;
import mam.MamPacket;
import mam.MamPayload;
import progress.ProgressPacket;
import sources.ResettableSampleSource;
import units.Distance;
import units.Rate;
import units.TimeInstant;
import units.TimePeriod;

public class MamHelper extends CharacteristicHelper {

    private final MamState state = new MamState();

    private final Context context;

    private final CopyOnWriteArraySet<TimedForceSampleListener> runMotionListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<TrainerDataListener> smoothnessListeners = new CopyOnWriteArraySet<>();

    public MamHelper(Context context, HostDevice host) {
        super(host);
        this.context = context;
    }

    @Override
    protected void clearListeners() {
        runMotionListeners.clear();
        smoothnessListeners.clear();
        // Clearing listeners also resets the speed source, so later smoothness is not based on
        // stale speed.
        resetSmoothness();
    }

    // Differences of wrapping 16, 24 and 8 bit counters

    private static int diff16(int a, int b) {
        // Example: diff16(3, 65534) = 5, the forward distance across the wrap.
        return (a - b) & 0xFFFF;
    }

    private static int diff24(int a, int b) {
        // Example: diff24(10, 0xFFFFFF) = 11.
        return (a - b) & 0xFFFFFF;
    }

    private static int diff8(int a, int b) {
        // Example: diff8(3, 250) = 9.
        return (a - b) & 0xFF;
    }

    /**
     * Mutable state shared by processMamData, processSmoothness and resetSmoothness, all of which
     * synchronize on this object.
     */
    private static final class MamState {

        ProgressPacket previousSample;

        /**
         * speedData is reset only when it is non-null and this flag is set.
         */
        boolean speedDataReady;

        SampleSource speedData;

        TimedForceSample runMotionData;

        TrainerDataSet smoothnessData;

        WrappingTimestamp calculator;

        /**
         * Running total of motion-count deltas, added even when a delta is zero.
         */
        int count;
    }

    private static class RunMotionData extends TimedRecord implements TimedForceSample {

        private final TimeInstant devTime;

        private final long motionCount;

        private final double x;

        private final double y;

        private final double z;

        private final Rate stepRate;

        private final TimePeriod gct;

        private final Distance vertOcs;

        public RunMotionData(long deviceTimeMs, TimeInstant devTime, long motionCount, Rate stepRate, double x, double y, double z,
                             TimePeriod gct, Distance vertOcs) {
            super(deviceTimeMs);
            this.devTime = devTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.x = x;
            this.y = y;
            this.z = z;
            this.gct = gct;
            this.vertOcs = vertOcs;
        }

        /**
         * The accessor mapping is z to force, x to angle and y to torque; processSmoothness reads
         * the values through these accessors.
         */
        @Override
        public double getForce() {
            return z;
        }

        @Override
        public double getAngle() {
            return x;
        }

        @Override
        public double getTorque() {
            return y;
        }


        @Override
        public String toString() {
            return "RunMotionData ["
                    + "gct=" + gct
                    + " vertOcs=" + vertOcs
                    + " devTime=" + devTime
                    + " motionCount=" + motionCount
                    + " x=" + x
                    + " y=" + y
                    + " z=" + z
                    + " stepRate=" + stepRate
                    + "]";
        }
    }

    private static class RunSmoothnessData extends TimedRecord implements TrainerDataSet {

        private final double smoothness;

        private final int color;

        private final TimedForceSample runMotion;

        public RunSmoothnessData(long timeMs, double smoothness, int color, TimedForceSample runMotion) {
            super(timeMs);
            this.smoothness = smoothness;
            this.color = color;
            this.runMotion = runMotion;
        }

        @Override
        public String toString() {
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }
    }

    /**
     * Delivery happens on the handler's thread; nothing is posted when no listener is registered.
     */
    private void notifyRunMotion(final TimedForceSample runMotion) {
        if (runMotionListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedForceSampleListener listener : runMotionListeners) {
                    listener.onChange(runMotion);
                }
            }
        });
    }

    /**
     * Same posting pattern as notifyRunMotion, for smoothness listeners.
     */
    private void notifySmoothness(final TrainerDataSet smoothness) {
        if (smoothnessListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerDataListener listener : smoothnessListeners) {
                    listener.onTrainerData(smoothness);
                }
            }
        });
    }

    private void dispatchMamPacket(MamPacket packet) {
        DeviceType sourceType = packet.getDeviceType();
        // Only RUNNING packets are processed; every other device type is dropped.
        switch (sourceType) {
            case RUNNING:
                processRunningPacket(packet);
                break;
            default:
                break;
        }
    }

    private void processRunningPacket(MamPacket packet) {
        // These early returns keep packets with missing fields out of processMamData.
        if (!packet.hasMotionCount()) {
            Logger.logInfo("MAM_Helper","process_MAM_Packet_Running no motion count info");
            return;
        }
        MamPayload payload = packet.getPayload();
        if (!payload.hasJerkInfo()) {
            Logger.logInfo("MAM_Helper","process_MAM_Packet_Running no jerk info");
            return;
        }
        long timeMs = packet.getTimeMs();
        long counter = packet.getTicks();
        int x = payload.getX();
        int y = payload.getY();
        int z = payload.getZ();
        int rawA = packet.getRawA();
        int rawB = packet.getRawB();
        Integer gct = payload.hasGct() ? payload.getGct() : null;
        Integer vertOcs = payload.hasVertOcs() ? payload.getVertOcs() : null;

        // Repacking lets both packet kinds share the same delta logic in processMamData.
        ProgressPacket progressPacket = new ProgressPacket(timeMs, counter, x, y, z, rawA, rawB, gct, null, vertOcs);
        processMamData(progressPacket);
    }

    private void processMamData(ProgressPacket packet) {
        synchronized (state) {
            long timeMs = packet.getTimeMs();

            // The first sample only seeds the device clock; nothing is emitted until a second
            // sample gives deltas.
            if (state.previousSample == null) {
                state.calculator = new WrappingTimestamp(64000, 1024, "MAM_Helper");
                state.calculator.update(packet.getCounter(), timeMs);

            } else {
                state.calculator.update(packet.getCounter(), timeMs);

                TimeInstant devTime = TimeInstant.fromMillis(state.calculator.getCurrentDeviceTimeMs());

                // Motion count wraps at 8 bits and the x, y and z sums wrap at 24 bits, so the
                // deltas stay non-negative across rollover.
                int motionCountDelta = diff8(packet.getMotionCount(), state.previousSample.getMotionCount());
                int xDelta = MamHelper.diff24(packet.getX(), state.previousSample.getX());
                int yDelta = MamHelper.diff24(packet.getY(), state.previousSample.getY());
                int zDelta = MamHelper.diff24(packet.getZ(), state.previousSample.getZ());

                state.count += motionCountDelta;

                double deltaTimeMs = state.calculator.getLastDeltaMs();

                Rate stepRate = Rate.ZERO;
                // A zero or negative time delta leaves the rate at ZERO. Otherwise, for example, 2
                // steps over 1000 ms gives 2 * 60000 / 1000 = 120 per minute.
                if (deltaTimeMs > 0) {
                    double stepsPerMinute = motionCountDelta * 60000.0 / deltaTimeMs;
                    stepRate = Rate.fromPerMinute(stepsPerMinute);
                }

                // A value of -1 remains when no step occurred in the interval.
                double x = -1;
                double y = -1;
                double z = -1;

                if (motionCountDelta > 0) {
                    // Per-step average of the summed value: an xDelta of 300 over 3 steps gives
                    // 100.
                    x = xDelta / (double) (motionCountDelta);
                    y = yDelta / (double) (motionCountDelta);
                    z = zDelta / (double) (motionCountDelta);
                }

                TimePeriod gct = null;
                if (motionCountDelta > 0 && packet.hasGct() && state.previousSample.hasGct()) {
                    // The long cast truncates to whole milliseconds: a 16-bit difference of 251
                    // over 2 steps gives 125 ms.
                    gct = TimePeriod.fromMillis((long) (MamHelper.diff16(packet.getGct(), state.previousSample.getGct()) / (double) (motionCountDelta)));
                }

                Distance vertOcs = null;
                // vertOcs is set only when both samples carry it and at least one step occurred;
                // the per-step value keeps its fraction.
                if (motionCountDelta > 0 && packet.hasVertOcs() && state.previousSample.hasVertOcs()) {
                    vertOcs = Distance.fromMillimeters(MamHelper.diff16(packet.getVertOcs(), state.previousSample.getVertOcs()) / (double) (motionCountDelta));
                }

                state.runMotionData = new RunMotionData(timeMs, devTime, state.count, stepRate, x, y, z, gct, vertOcs);

                // Capabilities are registered on every sample after the first.
                registerCapability(Telemetry.DataType.RunMotion);
                registerCapability(Telemetry.DataType.RunSmoothness);

                notifyRunMotion(state.runMotionData);

                // Smoothness is attempted after each run-motion sample, still inside the lock on
                // state.
                processSmoothness();
            }

            // The previous sample is updated for every packet, including the first, so each delta
            // spans consecutive packets.
            state.previousSample = packet;
        }
    }

    private void processSmoothness() {
        synchronized (state) {
            // Smoothness is derived from the latest run-motion sample, so it cannot be computed
            // before one exists.
            if (state.runMotionData == null) {
                Logger.logError("MAM_Helper","process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }
            // Without a speed source the method returns quietly, unlike the logged cases around
            // it.
            if (state.speedData == null) {
                return;
            }
            SampleSource.Sample speedDataSample = state.speedData.getSample();
            if (speedDataSample == null) {
                Logger.logError("MAM_Helper","process_smoothness cannot calculate smoothness, no speedData");
                return;
            }
            long runMotionTimeMs = state.runMotionData.getTimeMs();
            long speedTimeMs = speedDataSample.getTimeMs();
            TimePeriod delta = TimePeriod.between(runMotionTimeMs, speedTimeMs);
            // Samples more than 10000 ms apart are not combined.
            if (delta.getMillis() > 10_000) {
                Logger.logWarn("MAM_Helper","process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=" + runMotionTimeMs
                        , "speedData=" + speedTimeMs
                        , "delta=" + delta);
                return;
            }

            double angle = state.runMotionData.getAngle();
            double torque = state.runMotionData.getTorque();
            double force = state.runMotionData.getForce();
            // The value passed on is whatever getMps returns for the speed sample.
            double speedMpm = speedDataSample.getSpeed().getMps();

            double smoothness = SmoothnessCalculator.calculateSmoothness(angle, torque, force, speedMpm);

            // A non-positive smoothness is not published, and the previous smoothnessData is kept.
            if (smoothness > 0) {
                int color = SmoothnessCalculator.getSmoothnessColor(smoothness);
                state.smoothnessData = new RunSmoothnessData(runMotionTimeMs, smoothness, color, state.runMotionData);
                notifySmoothness(state.smoothnessData);
            }
        }
    }

    private void resetSmoothness() {
        synchronized (state) {
            if (state.speedData != null && state.speedDataReady) {
                ((ResettableSampleSource) state.speedData).reset();
            }
        }
    }

    @Override
    public void processPacket(Packet packet) {
        int type = packet.getType();
        switch (type) {
            // Packet types other than 102 and 103 are ignored.
            case 102:
                processMamData((ProgressPacket) packet);
                break;
            case 103:
                dispatchMamPacket((MamPacket) packet);
                break;
        }
    }
}
