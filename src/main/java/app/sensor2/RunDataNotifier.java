/*
 * Turns footpod packets into running metrics and fans them out to listeners. processPacket passes
 * matching packets to handleRunPacket, which locks the shared RunState, seeds or updates one
 * accumulator for each field the packet carries, and wraps the results in an immutable timed
 * record. Each record then goes to the matching notify method. That method logs it and, if anyone
 * is subscribed, posts a task to the inherited handler that calls every listener in that field's
 * set. A capability is registered with the base class as fields appear, and clearListeners empties
 * all five sets.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.device.RolloverCounter;
import app.feature.RunDistanceListener;
import app.feature.CommandListener;
import app.feature.StepRateListener;
import app.feature.LockCommand;
import app.feature.SnapshotListener;
import app.feature.TimedStepRate;
import app.feature.TimedRunDistance;
import app.feature.TimedReading;
import app.feature.TimedReadingListener;
import app.feature.TimedRecord;
import app.feature.TimedSnapshot;
import app.logging.Logger;
import app.feature.Telemetry.DataType;
import footpod.FootpodData;
import units.Distance;
import units.Rate;
import units.Speed;
import units.TimePeriod;

public class RunDataNotifier extends CharacteristicHelper {

    /**
     * Serves both as the lock object and as the holder of accumulators; each field starts null and
     * is created lazily from the first packet carrying that value.
     */
    private final RunState accumulators = new RunState();

    /**
     * Per-run state guarded by synchronizing on the accumulators instance; it keeps both the
     * running accumulators and the last record built for each metric.
     */
    private class RunState {
        RolloverCounter distanceAccumulator;
        RolloverCounter stepsAccumulator;
        Integrator speedAccumulator;
        Integrator stepRateAccumulator;

        TimedRunDistance distanceData;
        LockCommand speedData;
        TimedStepRate stepRateData;
        TimedReading stepsData;
        TimedSnapshot strideData;
    }

    /**
     * CopyOnWriteArraySet lets posted tasks iterate a snapshot while listeners are added or
     * removed on other threads, and it ignores duplicate registrations.
     */
    private final Set<RunDistanceListener> distanceListeners = new CopyOnWriteArraySet<>();
    private final Set<CommandListener> speedListeners = new CopyOnWriteArraySet<>();
    private final Set<StepRateListener> stepRateListeners = new CopyOnWriteArraySet<>();
    private final Set<TimedReadingListener> stepsListeners = new CopyOnWriteArraySet<>();
    private final Set<SnapshotListener> strideListeners = new CopyOnWriteArraySet<>();

    /**
     * Passes the host device to the base class, which supplies the handler and registerCapability
     * used below.
     */
    public RunDataNotifier(HostDevice hd) { super(hd); }

    /**
     * Immutable snapshot of total distance and the period it covers, stamped with the packet time.
     */
    private static class DistanceData extends TimedRecord implements TimedRunDistance {
        private final Distance accumDist;
        private final TimePeriod accumPeriod;
        public DistanceData(long ts, Distance d, TimePeriod ms) {
            super(ts);
            accumDist = d;
            accumPeriod = ms;
        }
        @Override public String toString() {
            return "RunDistanceData [accumDist=" + accumDist + " accumPeriodMs=" +
                    accumPeriod.toMillis() + " " + getTimeMs() + "]";
        }
    }
    /**
     * Posts rather than calls the listeners, so they run on the handler's thread after the lock in
     * handleRunPacket is released; the set is read when the task runs, so a listener removed in
     * between is skipped.
     */
    private void notifyRunDistanceData(final TimedRunDistance d) {
        Logger.trace("RSCM_Helper", "notifyRunDistanceData", d);
        // Skips the post entirely when nobody is subscribed, so no task is queued for that packet.
        if (distanceListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RunDistanceListener l : distanceListeners) {
                    l.onRunDistanceData(d);
                }
            }
        });
    }

    /**
     * Immutable record of current and average speed plus the distance and time integrated from
     * speed samples.
     */
    private static class SpeedData extends TimedRecord implements LockCommand {
        private final Speed speed, avgSpeed;
        private final Distance accumDist;
        private final TimePeriod accumPeriod;
        public SpeedData(long ts, Speed s, Speed a, Distance d, TimePeriod ms) {
            super(ts);
            speed = s;
            avgSpeed = a;
            accumDist = d;
            accumPeriod = ms;
        }
        @Override public String toString() {
            return "Data [speed=" + speed + " avg=" + avgSpeed +
                    ", accumDist=" + accumDist + ", accumPeriodMs=" +
                    accumPeriod.toMillis() + " " + getTimeMs() + "]";
        }
    }
    /**
     * Same posting pattern as notifyRunDistanceData, applied to the speed listener set.
     */
    private void notifyRunSpeedData(final LockCommand d) {
        Logger.trace("RSCM_Helper", "notifyRunSpeedData", d);
        if (speedListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CommandListener l : speedListeners) {
                    l.onRunSpeedData(d);
                }
            }
        });
    }

    /**
     * Step count is a double because it comes from integrating the step rate over time, not from a
     * counter.
     */
    private static class StepRateData extends TimedRecord implements TimedStepRate {
        private final Rate stepRate, avgStepRate;
        private final double accumSteps;
        private final TimePeriod accumPeriod;
        public StepRateData(long ts, Rate r, Rate a, double s, TimePeriod ms) {
            super(ts);
            stepRate = r;
            avgStepRate = a;
            accumSteps = s;
            accumPeriod = ms;
        }
        @Override public String toString() {
            return "RunStepRate.Data [stepRate=" + stepRate +
                    " accumSteps=" + FORMAT.format(accumSteps) +
                    " accumPeriodMs=" + accumPeriod + " " + getTimeMs() + "]";
        }
    }
    private void notifyRunStepRateData(final TimedStepRate d) {
        Logger.trace("RSCM_Helper", "notifyRunStepRateData", d);
        if (stepRateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StepRateListener l : stepRateListeners) {
                    l.onRunStepRateData(d);
                }
            }
        });
    }

    private static class StepsData extends TimedRecord implements TimedReading {

        /**
         * Whole step total taken from the steps counter, unlike the fractional count in
         * StepRateData.
         */
        private final long accumSteps;
        private final TimePeriod accumPeriod;

        public StepsData(long ts, long s, TimePeriod ms) {
            super(ts);
            accumSteps = s;
            accumPeriod = ms;
        }
        @Override public String toString() {
            return "RunStepsData [accumSteps=" + accumSteps +
                    " accumPeriodMs=" + accumPeriod.toMillis() + " " + getTimeMs() + "]";
        }
    }
    private void notifyRunStepsData(final TimedReading d) {
        Logger.trace("RSCM_Helper", "notifyRunStepsData", d);
        if (stepsListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TimedReadingListener l : stepsListeners) {
                    l.onRunStepsData(d);
                }
            }
        });
    }

    /**
     * Holds only the latest stride length; no running total is kept for stride.
     */
    private static class StrideData extends TimedRecord implements TimedSnapshot {
        private final Distance stride;
        public StrideData(long ts, Distance s) {
            super(ts);
            stride = s;
        }
        @Override public String toString() {
            return "RunStrideData [" + stride + " " + getTimeMs() + "]";
        }
    }
    private void notifyRunStrideData(final TimedSnapshot d) {
        Logger.trace("RSCM_Helper", "notifyRunStrideData", d);
        if (strideListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SnapshotListener l : strideListeners) {
                    l.onRunStrideData(d);
                }
            }
        });
    }

    /**
     * Fields are handled independently in a fixed order: step rate, speed, stride, distance,
     * steps. A packet may carry any subset, and a missing field leaves its accumulator and last
     * record unchanged.
     */
    private void handleRunPacket(FootpodData packet) {
        // Serializes concurrent calls so accumulator updates from two packets never interleave.
        synchronized (accumulators) {
            // Packet time is used both as the sample time fed to the accumulators and as the
            // timestamp of every record built from this packet.
            long ticks = packet.getTimeMs();
            // Update step rate
            if (packet.hasStepRate() ) {
                int value = packet.getStepRate();
                // The first step-rate sample seeds the integrator and registers the RunStepRate
                // capability; later samples are added to the existing integrator.
                if (accumulators.stepRateAccumulator == null) {
                    accumulators.stepRateAccumulator =
                            new Integrator(Integrator.RateUnit.PER_MINUTE, value, ticks);
                    registerCapability(DataType.RunStepRate);
                } else {
                    accumulators.stepRateAccumulator.addSample(value, ticks);
                }
                // Integrator results are read as per-minute values because it was built with
                // PER_MINUTE.
                Rate stepRate = Rate.fromPerMinute(accumulators.stepRateAccumulator.getLastRate());
                Rate avgStepRate = Rate.fromPerMinute(accumulators.stepRateAccumulator.getAvgRate());
                double accumSteps = accumulators.stepRateAccumulator.getAccumEvents();
                TimePeriod accumPeriod = TimePeriod.fromMillis(accumulators.stepRateAccumulator.getElapsedMs());
                accumulators.stepRateData =
                        new StepRateData(ticks, stepRate, avgStepRate, accumSteps, accumPeriod);
                notifyRunStepRateData(accumulators.stepRateData);
            }
            // Update speed
            if (packet.hasSpeed() ) {
                double value = packet.getSpeed();
                // Speed is integrated with PER_SECOND, so its rates are read as metres per second
                // and its accumulated events as metres.
                if (accumulators.speedAccumulator == null) {
                    accumulators.speedAccumulator =
                            new Integrator(Integrator.RateUnit.PER_SECOND, value, ticks);
                    registerCapability(DataType.RunSpeed);
                } else {
                    accumulators.speedAccumulator.addSample(value, ticks);
                }
                Speed speed = Speed.fromMps(accumulators.speedAccumulator.getLastRate());
                Speed avgSpeed = Speed.fromMps(accumulators.speedAccumulator.getAvgRate());
                // This distance is derived by integrating speed and is separate from the
                // device-reported distance handled below.
                Distance accumDist = Distance.ofMeters(accumulators.speedAccumulator.getAccumEvents());
                TimePeriod accumPeriod = TimePeriod.fromMillis(accumulators.speedAccumulator.getElapsedMs());
                accumulators.speedData = new SpeedData(ticks, speed, avgSpeed, accumDist, accumPeriod);
                notifyRunSpeedData(accumulators.speedData);
            }
            if (packet.hasStride()) {
                // Update stride distance
                Distance stride = Distance.ofMeters(packet.getStride() );
                accumulators.strideData = new StrideData(ticks, stride);
                notifyRunStrideData(accumulators.strideData);
                // Registered on every stride packet, since there is no accumulator whose creation
                // marks the first one.
                registerCapability(DataType.RunStride);
            }
            if (packet.hasDistance() ) {
                // Update accumulated distance
                long value = packet.getDistance();
                if (accumulators.distanceAccumulator == null) {
                    // The counter is seeded with the first raw value and given 0xFFFFFFFFL, the
                    // largest unsigned 32-bit value, as its limit.
                    accumulators.distanceAccumulator = new RolloverCounter(value, ticks, 0xFFFFFFFFL);
                    registerCapability(DataType.RunDistance);
                } else {
                    accumulators.distanceAccumulator.update(value, ticks);
                }
                // The raw total is divided by 10.0 to get metres, so a total of 1234 yields 123.4
                // m.
                Distance accumDist = Distance.ofMeters(accumulators.distanceAccumulator.getTotal()/10.0);
                TimePeriod accumPeriod = TimePeriod.fromMillis(accumulators.distanceAccumulator.getCount());
                accumulators.distanceData = new DistanceData(ticks, accumDist, accumPeriod);
                notifyRunDistanceData(accumulators.distanceData);
            }
            if (packet.hasSteps() ) {
                // Update accumulated steps
                long value = packet.getSteps();
                // Steps use the same seeded counter scheme as distance, but the total is reported
                // as a whole step count without scaling.
                if (accumulators.stepsAccumulator == null) {
                    accumulators.stepsAccumulator = new RolloverCounter(value, ticks, 0xFFFFFFFFL);
                    registerCapability(DataType.RunSteps);
                } else {
                    accumulators.stepsAccumulator.update(value, ticks);
                }
                long accumSteps = accumulators.stepsAccumulator.getTotal();
                TimePeriod accumPeriod = TimePeriod.fromMillis(accumulators.stepsAccumulator.getCount());
                accumulators.stepsData = new StepsData(ticks, accumSteps, accumPeriod);
                notifyRunStepsData(accumulators.stepsData);
            }
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Only packets for which is(95) holds are handled, and those are cast to FootpodData; all
        // others are ignored.
        if (packet.is(95) ) {
            handleRunPacket((FootpodData)packet);
        }
    }

    @Override
    protected void clearListeners() {
        // Tasks already posted but not yet run will find empty sets when they execute and notify
        // no one.
        distanceListeners.clear();
        speedListeners.clear();
        stepRateListeners.clear();
        stepsListeners.clear();
        strideListeners.clear();
    }
}
