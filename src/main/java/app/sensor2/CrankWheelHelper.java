/*
 * Converts wrapping crank and wheel counters from sensor packets into speed and
 * cumulative-revolution samples. processPacket, holding the lock on calculators, feeds CadenceData
 * that has crank data to the crank calculator and CrankWheelData that has wheel data to the wheel
 * calculator. Both calculators share RevsCalculator.update. The first reading seeds a rollover
 * counter and a time accumulator. Each new device time yields rpm from masked deltas, and spikes
 * are rejected. A repeated time either carries the last sample forward or, after a quiet period,
 * forces zero speed and calls onAutoZeroDetected. Crank results go to ScaledSampleListeners and
 * wheel results to ConfigListeners, both posted on the handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.data.CadenceData;
import app.data.CrankWheelData;
import app.device.CodedTimeAccumulator;
import app.device.RolloverCounter;
import app.feature.PowerConfigSource;
import app.feature.ScaledSampleSource;
import app.feature.Telemetry;
import app.logging.TagLogger;
import sensor.ant.ProductType;
import units.AngularSpeed;
import units.TimePeriod;

public abstract class CrankWheelHelper extends CharacteristicHelper implements ScaledSampleSource, PowerConfigSource {

    private static final TagLogger log = new TagLogger("CrankWheelRevsHelper");

    private final CopyOnWriteArraySet<ScaledSampleListener> crankListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<ConfigListener> wheelListeners = new CopyOnWriteArraySet<>();

    private final Calculators calculators = new Calculators();

    public CrankWheelHelper(HostDevice host) {
        super(host);
    }

    @Override
    protected void onConnected() {
        log.info("onDeviceConnected");
        super.onConnected();
    }

    @Override
    protected void onStateChanging() {
        log.info("onDeviceNotConnected");
        super.onStateChanging();
    }

    @Override
    public void processPacket(Packet packet) {
        long timeMs = packet.getTimeMs();
        synchronized (calculators) {
            // The two instanceof checks are independent, so a packet of both types can feed both
            // calculators in one call.
            if (packet instanceof CadenceData) {
                CadenceData c = (CadenceData) packet;
                if (c.hasCrank()) {
                    calculators.crank.feed(timeMs, c);
                }
            }
            if (packet instanceof CrankWheelData) {
                CrankWheelData c = (CrankWheelData) packet;
                if (c.hasWheel()) {
                    calculators.wheel.feed(c, timeMs);
                }
            }
        }
    }

    /**
     * Returns null until the crank calculator has recorded its first reading.
     */
    public ScaledSample getLastCrankRevsData() {
        synchronized (calculators) {
            return calculators.crank.latest;
        }
    }

    /**
     * Posting is skipped when no crank listener is registered; otherwise delivery happens on the
     * handler's thread.
     */
    protected void notifyCrankRevsData(final ScaledSample crankRevsData) {
        log.verbose("notifyCrankRevsData", crankRevsData);
        if (crankListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScaledSampleListener listener : crankListeners) {
                    listener.onSample(crankRevsData);
                }
            }
        });
    }

    protected void notifyWheelRevsData(final PowerConfig wheelRevsData) {
        log.verbose("notifyWheelRevsData", wheelRevsData);
        if (wheelListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : wheelListeners) {
                    listener.onConfig(wheelRevsData);
                }
            }
        });
    }

    @Override
    public void addListener(ConfigListener l) {
        wheelListeners.add(l);
    }

    @Override
    public void removeListener(ConfigListener l) {
        wheelListeners.remove(l);
    }

    @Override
    public void addListener2(ScaledSampleListener l) {
        crankListeners.add(l);
    }

    @Override
    public void removeListener2(ScaledSampleListener l) {
        crankListeners.remove(l);
    }

    /**
     * Returns null until the wheel calculator has recorded its first reading.
     */
    @Override
    public PowerConfig getConfig() {
        synchronized (calculators) {
            return calculators.wheel.latest;
        }
    }

    @Override
    protected void clearListeners() {
        crankListeners.clear();
        wheelListeners.clear();
    }

    /**
     * Implementations run inside the lock on calculators, on the thread that called processPacket,
     * right after a zero-speed sample has been posted.
     */
    protected abstract void onAutoZeroDetected();

    /**
     * Holds per-stream counter and timer state; every call into it comes from processPacket under
     * the lock on calculators.
     */
    private abstract class RevsCalculator {

        final double maxRpm;
        final TagLogger log;
        /**
         * If the device time moves this far without a new event time, speed is forced to zero.
         */
        TimePeriod autoZeroPeriod;
        RolloverCounter counter;
        CodedTimeAccumulator timer;

        RevsCalculator(TimePeriod autoZeroPeriod, double maxRpm, String name) {
            this.autoZeroPeriod = autoZeroPeriod;
            this.maxRpm = maxRpm;
            this.log = new TagLogger("CrankWheelRevsHelper-" + name);
        }

        void update(long deviceTime, long rev, long revMax, int time, int timeMax, int timeScale) {
            // On the first reading, the counter and timer are seeded and a zero-speed sample is
            // recorded with zero totals and zero delta.
            if (timer == null || counter == null) {
                counter = new RolloverCounter(rev, deviceTime, revMax);
                // Integer division truncates: a timeMax of 0xFFFF with a timeScale of 1024 gives
                // 63 * 1000 = 63000.
                int resetInterval = timeMax / timeScale * 1000;
                timer = new CodedTimeAccumulator(resetInterval, timeScale, log.getTag());
                timer.addSample(time, deviceTime);
                record(deviceTime, rev, AngularSpeed.ZERO, 0, 0);
            } else if (timer.getLastRawTime() != time) {
                // Masking absorbs counter wrap: rev 2 after a last value of 65534 with revMax
                // 0xFFFF gives a delta of 4.
                long deltaRev = (rev - counter.getLastValue()) & revMax;
                // Example: a raw time delta of 2048 at timeScale 1024 is 2.0 s, and 2 revolutions
                // over 2.0 s gives 60 rpm.
                double deltaTime = ((time - timer.getLastRawTime()) & timeMax) * 1.0 / timeScale;
                double rpm = deltaRev / deltaTime * 60;
                // The && evaluates timer.addSample first, so the timer always takes the sample
                // even when the rpm exceeds maxRpm (255 for crank, 3000 for wheel).
                if (timer.addSample(time, deviceTime) && rpm < maxRpm) {
                    counter.update(rev, deviceTime);
                    record(deviceTime, rev, AngularSpeed.fromRpmRaw(convertRpm(rpm)), counter.getTotal(), timer.getLastDelta());
                } else {
                    log.warn("add spike rpm=", rpm, "deltaRevs=", deltaRev, "deltaTimeSec=", deltaTime, "resetting");
                    // Rebasing the counter to the current value drops the rejected delta from the
                    // total, and nothing is recorded.
                    counter.setValues(rev, deviceTime);
                }
            } else {
                // Measured from the counter's last change, so repeated packets with the same event
                // time eventually trigger auto-zero.
                long sinceLastRevTime = deviceTime - counter.getLastChange();
                if (sinceLastRevTime >= autoZeroPeriod.toMillis()) {
                    log.verbose("add time-based auto-zero detected");
                    // The period is extended and speed zeroed before the hook runs; below the
                    // threshold, the last sample is re-timed unchanged.
                    advance(deviceTime, true, true);
                    onAutoZeroDetected();
                } else {
                    advance(deviceTime, false, false);
                }
            }
        }

        abstract void advance(long deviceTime, boolean updatePeriod, boolean setSpeedZero);

        /**
         * Returns rpm unchanged by default; only the crank calculator adjusts it.
         */
        double convertRpm(double rpm) {
            return rpm;
        }

        abstract void record(long deviceTime, long rev, AngularSpeed spd, long accums, long delta);
    }

    /**
     * Crank stream: a 255 rpm spike cap, the DEFAULT_THRESHOLD quiet period, and CrankRevsData
     * samples.
     */
    private class CrankCalculator extends RevsCalculator {

        private CrankRevsData latest;

        CrankCalculator() {
            super(DEFAULT_THRESHOLD, 255, "Crank");
        }

        @Override
        double convertRpm(double rpm) {
            if (getHost().getConnectionState().equals(ProductType.KINETIC_IN_RIDE)) {
                // A linear adjustment applied under this condition: 100 rpm becomes 0.8652 * 100 +
                // 5.2617 = 91.7817.
                rpm = 0.8652 * rpm + 5.2617;
            }
            return rpm;
        }

        @Override
        void advance(long deviceTime, boolean updatePeriod, boolean setSpeedZero) {
            // Before the first record there is nothing to carry forward, so no sample is sent.
            if (latest == null) {
                return;
            }
            latest = latest.withTime(deviceTime, updatePeriod, setSpeedZero);
            notifyCrankRevsData(latest);
        }

        @Override
        void record(long deviceTime, long rev, AngularSpeed spd, long accums, long delta) {
            // The first sample has period 0; each later one adds the timer's last delta to the
            // previous sample's period.
            long period = 0;
            if (latest != null) {
                period = latest.getPeriod() + delta;
            }
            latest = new CrankRevsData(deviceTime, ((int) rev), spd, accums, period);
            // The CrankRevs capability is registered only once a positive speed is seen, so the
            // initial zero-speed seed does not register it.
            if (spd.isPositive()) {
                registerCapability(Telemetry.DataType.CrankRevs);
            }
            notifyCrankRevsData(latest);
        }

        void feed(long packetTime, CadenceData packet) {
            // Both the crank revolution count and the crank event time are masked at 16 bits.
            update(packetTime, packet.getCrankRevs(), 0xFFFF, packet.getCrankTime(), 0xFFFF, packet.getCrankRevsRollover());
        }
    }

    /**
     * Wheel stream: a 3000 rpm spike cap, the THRESHOLD quiet period, and WheelRevsData samples.
     */
    private class WheelCalculator extends RevsCalculator {

        private WheelRevsData latest;

        WheelCalculator() {
            super(THRESHOLD, 3000, "Wheel");
        }

        @Override
        void advance(long deviceTime, boolean updatePeriod, boolean setSpeedZero) {
            // Before the first record there is nothing to carry forward, so no config is sent.
            if (latest == null) {
                return;
            }
            latest = latest.advance(deviceTime, updatePeriod, setSpeedZero);
            notifyWheelRevsData(latest);
        }

        @Override
        void record(long deviceTime, long rev, AngularSpeed spd, long accums, long delta) {
            long period = 0;
            // The period accumulates the same way as for crank, starting from the previous
            // sample's accumulated period.
            if (latest != null) {
                period = latest.getAccumPeriodMs() + delta;
            }
            latest = new WheelRevsData(deviceTime, rev, spd, accums, period);
            // The WheelRevs capability is registered only once a positive speed is seen.
            if (spd.isPositive()) {
                registerCapability(Telemetry.DataType.WheelRevs);
            }
            notifyWheelRevsData(latest);
        }

        void feed(CrankWheelData packet, long packetTime) {
            update(packetTime, packet.getWheelTimestamp(), 0xFFFFFFFFL, packet.getWheelRevs(), 0xFFFF, packet.getWheelRevsRollover());
        }
    }

    /**
     * Grouping both calculators lets one monitor guard them, and the getters read their latest
     * fields under the same lock.
     */
    private class Calculators {

        final CrankCalculator crank = new CrankCalculator();
        final WheelCalculator wheel = new WheelCalculator();

    }
}
