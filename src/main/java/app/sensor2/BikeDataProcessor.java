/*
 * Turns each incoming CpmmPacket into bike telemetry records and posts them to registered
 * listeners. A packet that is a CpmmPacket goes through a fixed chain of sub-processors in one
 * ProcessorSet while holding that set's lock. First the time-source step produces an elapsed time.
 * The torque step then yields watts, which fill in the packet's power when the packet carries
 * none. The power step returns an accumulated value that feeds the pedal-power step, and the
 * remaining notifiers read packet fields directly. Each notifier keeps its latest record,
 * registers its telemetry capability, and posts listener callbacks to the inherited handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.device.CodedTimeAccumulator;
import app.device.RolloverCounter;
import app.feature.AckListener;
import app.feature.AckState;
import app.feature.TimedEnergyListener;
import app.feature.ExtremeMagnitudesListener;
import app.feature.TimedDeadSpotAnglesListener;
import app.feature.PowerConfigSource;
import app.feature.PedalPowerBalance;
import app.feature.PowerSink;
import app.feature.RevSource;
import app.feature.ScaledSampleSource;
import app.feature.SpeedSource;
import app.feature.Telemetry;
import app.feature.TimedEnergy;
import app.feature.TimedTorque;
import app.feature.TimedTorqueListener;
import app.feature.TimedDeadSpotAngles;
import app.feature.TimedRecord;
import app.feature.TimedTorqueEffectiveness;
import app.feature.TimedTorqueEffectivenessListener;
import app.feature.TimedWatts;
import app.feature.TrainerControl;
import app.logging.TagLogger;
import cpmm.CpmmPacket;
import units.Angle;
import units.Energy;
import units.Force;
import units.Power;
import units.TimePeriod;
import units.Torque;

public class BikeDataProcessor extends CrankWheelHelper implements SpeedSource, TrainerControl {
    /**
     * Shared log tag for the notifiers; the torque and time-source processors each create their
     * own, more specific logger.
     */
    private static final TagLogger LOG = new TagLogger("CPMM_Helper");

    /**
     * Single holder of all per-packet state; its monitor serialises packet passes against listener
     * registration and clearing.
     */
    private final ProcessorSet processors = new ProcessorSet();

    public BikeDataProcessor(HostDevice hostDevice) {
        super(hostDevice);
    }


    //
    // CrankWheelHelper overrides
    //

    @Override
    public void processPacket(Packet packet) {
        // The base class handles the packet before the bike pipeline runs; packets of any other
        // type stop after this call.
        super.processPacket(packet);

        if (packet instanceof CpmmPacket) {
            CpmmPacket tp = (CpmmPacket) packet;
            // Listener add, remove and clear take this same lock, so a listener set never changes
            // partway through one packet's pass. Each step's own synchronized method nests inside
            // it.
            synchronized (this.processors) {
                // timeMs is elapsed time from the chosen wheel, crank or system source, not the
                // packet's own clock; it is passed on to the torque, power, pedal-power and energy
                // steps.
                long timeMs = this.processors.timeSourceProcessor.processTimeSource(tp);
                // processTorque returns 0 when the packet has no torque or its source data is
                // missing. In that case a packet without its own power value gets 0 W written
                // here.
                double torquePower = this.processors.torqueProcessor.processTorque(tp, timeMs);
                if(!tp.hasPower())
                    tp.setPower(torquePower);
                // cpm is the integrator's accumulated value and becomes the second argument of
                // processPedalPower; the power step must therefore run before the pedal-power
                // step.
                double cpm = this.processors.powerNotifier.processPower(tp, timeMs);

                // processPedalPower reads tp.getPower(), so it sees the torque-derived watts set
                // above when the packet carried no power.
                this.processors.pedalPowerProcessor.processPedalPower(tp, cpm, timeMs);
                // These notifiers depend only on packet fields, apart from energy, which also
                // takes timeMs.
                this.processors.pedalSmoothnessNotifier.processPedalSmoothness(tp);
                this.processors.torqueEffectivenessNotifier.processTorqueEffectiveness(tp);
                this.processors.deadSpotAnglesNotifier.processDeadSpotAngles(tp);
                this.processors.energyNotifier.processEnergy(tp, timeMs);
                this.processors.extremeMagnitudesNotifier.processExtremeMagnitudes(tp);
            }
        }
    }

    /**
     * Reacts to the base class's auto-zero callback by logging only; no processor state is reset.
     */
    @Override
    protected void onAutoZeroDetected() {
        LOG.info("onAutoZeroDetected");
    }



    //
    // SpeedSource and TrainerControl interface methods
    //

    @Override
    public void setSlopeListener(SlopeListener listener) {
        // Adds to the pedal-power contribution set rather than replacing a single listener; adding
        // the same listener twice has no effect because the set ignores duplicates.
        synchronized (this.processors) {
            this.processors.pedalPowerProcessor.contributionListeners.add(listener);
        }
    }
    /**
     * Speed listeners receive the power records built in BikePowerNotifier.processPower.
     */
    @Override
    public void addSpeedListener(SpeedListener listener) {
        synchronized (this.processors) {
            this.processors.powerNotifier.listeners.add(listener);
        }
    }
    @Override
    public void removeSpeedListener(SpeedListener listener) {
        synchronized (this.processors) {
            this.processors.powerNotifier.listeners.remove(listener);
        }
    }
    @Override
    public void removeSlopeListener(SlopeListener listener) {
        synchronized (this.processors) {
            this.processors.pedalPowerProcessor.contributionListeners.remove(listener);
        }
    }
    /**
     * Base-class listeners are cleared first, then these sets under the processor lock so no
     * packet pass is posting to them at the same time.
     */
    @Override
    protected void clearListeners() {
        super.clearListeners();
        synchronized (this.processors) {
            this.processors.extremeMagnitudesNotifier.listeners.clear();
            this.processors.energyNotifier.listeners.clear();
            this.processors.deadSpotAnglesNotifier.listeners.clear();
            this.processors.powerNotifier.listeners.clear();
            this.processors.torqueProcessor.listeners.clear();
            this.processors.pedalPowerProcessor.balanceListeners.clear();
            this.processors.pedalPowerProcessor.contributionListeners.clear();
        }
    }




    //
    // BikeDataProcessor.BikePowerNotifier
    //


    private static class BikePedalPowerBalanceData extends BikePowerData implements PedalPowerBalance {
        /**
         * Left-side share in percent, taken from tp.getBalance().
         */
        private final float leftPercent;

        public BikePedalPowerBalanceData(long timeMs, double watts, double energyJoules, long durationMs, float leftPercent) {
            super(timeMs, watts, energyJoules, durationMs);
            this.leftPercent = leftPercent;
        }

        public float getLeftPercent() {
            return this.leftPercent;
        }

        @Override
        public String toString() {
            return "BikePedalPowerBalanceData [" + this.leftPercent + "% " + getSpeed() + "W " + getTimeMs() + "]";
        }
    }

    /**
     * Built only when the packet marks its balance as left-side, so here leftPercent is known to
     * be the left share.
     */
    private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements SlopeState {
        public BikePedalPowerContributionData(long timeMs, double watts, double energyJoules, long durationMs, float leftPercent) {
            super(timeMs, watts, energyJoules, durationMs, leftPercent);
        }

        /**
         * Reports the left-side percentage as the grade value for SlopeListener consumers.
         */
        @Override
        public float getGrade() {
            return getLeftPercent();
        }

        public Power getLeftPower() {
            // Splits getSpeed() by the left share: with getSpeed() at 200 and leftPercent at 52,
            // this gives 104 W and getRightPower gives 96 W.
            return Power.fromWatts(getSpeed() * getLeftPercent() / 100.0);
        }

        public Power getRightPower() {
            return Power.fromWatts(getSpeed() * (100.0 - getLeftPercent()) / 100.0);
        }

        /**
         * Complement of the left share, e.g. 48 when left is 52; the two always sum to 100.
         */
        public float getRightPercent() {
            return 100.0f - getLeftPercent();
        }

        @Override
        public String toString() {
            return "BikePedalPowerContributionData [left=" + getLeftPower() + " " + getGrade() + "% right=" + getRightPower() +
                    " " + getRightPercent() + "% " + getSpeed() + "W " + getTimeMs() + "]";
        }
    }

    /**
     * Integrates the packet's power over the elapsed time and announces each sample to the speed
     * listeners.
     */
    private class BikePowerNotifier {
        /**
         * CopyOnWriteArraySet lets the handler thread iterate while other threads add or remove
         * listeners, without a ConcurrentModificationException.
         */
        final Set<SpeedListener> listeners = new CopyOnWriteArraySet<SpeedListener>();

        /**
         * Most recent record, replaced on every processed packet.
         */
        SpeedValue lastData;

        /**
         * Created lazily from the first sample, since the integrator is seeded with an initial
         * value and time.
         */
        Integrator averager;

        /**
         * The log line is written even when nobody listens; the early return only skips posting.
         */
        void notifyPowerData(final SpeedValue data) {
            LOG.verbose("notifyBikePowerData", data);
            if (this.listeners.isEmpty())
                return;
            // Callbacks run on the handler's thread, not the packet thread. The set is read when
            // the Runnable runs, so listeners removed before then are not called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SpeedListener listener : listeners)
                        listener.onSpeed(data);
                }
            });
        }

        /**
         * Always produces a record, because tp.getPower() is set at the call site when the packet
         * had none.
         */
        synchronized double processPower(CpmmPacket tp, long timeMs) {
            double watts = tp.getPower();
            // The first packet seeds the integrator instead of being added as a sample; later
            // packets add a sample at their elapsed time.
            if (this.averager == null)
                this.averager = new Integrator(Integrator.RateUnit.PER_SECOND, watts, timeMs);
            else
                this.averager.addSample(watts, timeMs);
            // The accumulated value of the per-second integrator; it is both stored in the record
            // and returned to drive the pedal-power step.
            double power = averager.getAccumEvents();
            // The record combines the packet's clock time with the raw watts, the accumulated
            // value and the source-based elapsed time.
            notifyPowerData(this.lastData = new BikePowerData(tp.getTimeMs(), watts, power, timeMs));
            registerCapability(Telemetry.DataType.BikePower);
            return power;
        }
    }

    //
    // BikeDataProcessor.BikeEnergyNotifier
    //

    private static class BikeEnergyData extends TimedRecord implements TimedEnergy {
        private final Energy accumulatedEnergy;
        private final TimePeriod power;

        public BikeEnergyData(long timeMs, Energy accumulatedEnergy, TimePeriod power) {
            super(timeMs);
            this.accumulatedEnergy = accumulatedEnergy;
            this.power = power;
        }

        @Override
        public String toString() {
            return "BikeEnergy.Data [accumulatedEnergy=" + this.accumulatedEnergy + "]";
        }
    }

    private class BikeEnergyNotifier {
        final Set<TimedEnergyListener> listeners = new CopyOnWriteArraySet<TimedEnergyListener>();

        TimedEnergy lastData;

        /**
         * Raw kilojoule readings are fed through a counter constructed with 0xFFFF, the largest
         * 16-bit value, as its rollover limit; it is created lazily on the first packet with
         * energy.
         */
        RolloverCounter accumulator;

        void notifyEnergyData(final TimedEnergy data) {
            LOG.verbose("notifyBikeEnergyData", data);
            if (this.listeners.isEmpty())
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TimedEnergyListener listener : listeners)
                        listener.onEnergy(data);
                }
            });
        }

        /**
         * Packets without kilojoules leave the counter and lastData untouched and post nothing.
         */
        synchronized void processEnergy(CpmmPacket tp, long timeMs) {
            if (!tp.hasKilojoules())
                return;

            int kjoules = tp.getKilojoules();
            if (this.accumulator == null)
                this.accumulator = new RolloverCounter(kjoules, timeMs, 0xFFFF);
            else
                this.accumulator.update(kjoules, timeMs);

            // The counter's running total, in kilojoules, is converted to an Energy.
            long totalKjoules = this.accumulator.getTotal();
            Energy accumulatedEnergy = Energy.fromKilojoules(totalKjoules);
            // The counter's count is read as milliseconds to form the timespan.
            TimePeriod timespan = TimePeriod.ofMillis(this.accumulator.getCount());
            notifyEnergyData(this.lastData = new BikeEnergyData(tp.getTimeMs(), accumulatedEnergy, timespan));
            registerCapability(Telemetry.DataType.BikeEnergy);
        }
    }

    //
    // BikeDataProcessor.BikeDeadSpotAnglesNotifier
    //


    private static class BikeDeadSpotAnglesData extends TimedRecord implements TimedDeadSpotAngles {
        private final Angle topDeadSpotAngle;
        private final Angle bottomDeadSpotAngle;

        public BikeDeadSpotAnglesData(long timeMs,
                                      Angle topDeadSpotAngle, Angle bottomDeadSpotAngle) {
            super(timeMs);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        @Override
        public String toString() {
            return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + this.topDeadSpotAngle + ", bottomDeadSpotAngle=" +
                   this.bottomDeadSpotAngle + "]";
        }
    }

    /**
     * Publishes the top and bottom dead-spot angles; either side may be absent.
     */
    private class BikeDeadSpotAnglesNotifier {
        final Set<TimedDeadSpotAnglesListener> listeners = new CopyOnWriteArraySet<TimedDeadSpotAnglesListener>();

        TimedDeadSpotAngles lastData;

        void notifyDeadSpotAnglesData(final TimedDeadSpotAngles data) {
            LOG.verbose("notifyBikeDeadSpotAnglesData", data);
            if (this.listeners.isEmpty())
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TimedDeadSpotAnglesListener listener : listeners)
                        listener.onDeadSpotAngles(data);
                }
            });
        }

        /**
         * The top angle is taken from the packet's heart-rate field and the bottom from its
         * cadence field; a record is built when at least one of them is present.
         */
        synchronized void processDeadSpotAngles(CpmmPacket tp) {
            boolean hasTopDeadSpot = tp.hasHeartRate();
            boolean hasBottomDeadSpot = tp.hasCadence();
            if (!hasTopDeadSpot && !hasBottomDeadSpot)
                return;

            // Both raw values are read unconditionally, but each is used only when its flag is
            // set.
            int topDegrees = tp.getHeartRate();
            int bottomDegrees = tp.getCadence();
            // Each present value goes through Angle.fromRadians. An absent side is stored as null,
            // so consumers must accept null angles.
            Angle topAngle = hasTopDeadSpot ? Angle.fromRadians(topDegrees) : null;
            Angle bottomAngle = hasBottomDeadSpot ? Angle.fromRadians(bottomDegrees) : null;
            notifyDeadSpotAnglesData(this.lastData = new BikeDeadSpotAnglesData(tp.getTimeMs(), topAngle, bottomAngle));
            registerCapability(Telemetry.DataType.BikeDeadSpotAngles);
        }
    }

    //
    // BikeDataProcessor.BikeExtremeMagnitudesNotifier
    //

    private static class BikeExtremeMagnitudesData extends TimedRecord implements TimedWatts {
        private final Angle angleMagnitudeMax, angleMagnitudeMin;
        private final Force forceMagnitudeMax, forceMagnitudeMin;
        private final Torque torqueMagnitudeMax, torqueMagnitudeMin;

        public BikeExtremeMagnitudesData(long timeMs,
                                         Angle angleMagnitudeMax, Angle angleMagnitudeMin,
                                         Force forceMagnitudeMax, Force forceMagnitudeMin,
                                         Torque torqueMagnitudeMax, Torque torqueMagnitudeMin) {
            super(timeMs);
            this.angleMagnitudeMax = angleMagnitudeMax;
            this.angleMagnitudeMin = angleMagnitudeMin;
            this.forceMagnitudeMax = forceMagnitudeMax;
            this.forceMagnitudeMin = forceMagnitudeMin;
            this.torqueMagnitudeMax = torqueMagnitudeMax;
            this.torqueMagnitudeMin = torqueMagnitudeMin;
        }

        @Override
        public String toString() {
            return "Data [" +
                    "extremeAngleMagnitudeMax=" + this.angleMagnitudeMax +
                    ", extremeAngleMagnitudeMin=" + this.angleMagnitudeMin +
                    ", extremeForceMagnitudeMax=" + this.forceMagnitudeMax +
                    ", extremeForceMagnitudeMin=" + this.forceMagnitudeMin +
                    ", extremeTorqueMagnitudeMax=" + this.torqueMagnitudeMax +
                    ", extremeTorqueMagnitudeMin=" + this.torqueMagnitudeMin +
                    "]";
        }
    }

    /**
     * Publishes the min/max angle, force and torque magnitudes as a TimedWatts record.
     */
    private class BikeExtremeMagnitudesNotifier {
        final Set<ExtremeMagnitudesListener> listeners = new CopyOnWriteArraySet<ExtremeMagnitudesListener>();

        TimedWatts lastData;

        void notifyExtremeMagnitudesData(final TimedWatts data) {
            LOG.verbose("notifyBikeExtremeMagnitudesData", data);
            if (this.listeners.isEmpty())
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ExtremeMagnitudesListener listener : listeners)
                        listener.onExtremeMagnitudes(data);
                }
            });
        }

        /**
         * Returns only when all three groups are absent. Otherwise a record is built in which each
         * missing group's max and min are null.
         */
        synchronized void processExtremeMagnitudes(CpmmPacket tp) {
            boolean hasExtremeAngles = tp.hasExtremeAngles();
            boolean hasExtremeForce = tp.hasExtremeForce();
            boolean hasExtremeTorque = tp.hasExtremeTorque();
            if (!hasExtremeAngles && !hasExtremeForce && !hasExtremeTorque)
                return;

            // Every raw value is read regardless of flags; the ternaries below discard those whose
            // group is absent.
            int angleMagnitudeMax = tp.getAngleMax();
            int angleMagnitudeMin = tp.getAngleMin();
            int forceMagnitudeMax = tp.getForceMax();
            int forceMagnitudeMin = tp.getForceMin();
            double torqueMagnitudeMax = tp.getTorqueMax();
            double torqueMagnitudeMin = tp.getTorqueMin();
            Angle angleMax = hasExtremeAngles ? Angle.fromRadians(angleMagnitudeMax) : null;
            Angle angleMin = hasExtremeAngles ? Angle.fromRadians(angleMagnitudeMin) : null;
            Force forceMax = hasExtremeForce ? Force.fromNewtons(forceMagnitudeMax) : null;
            Force forceMin = hasExtremeForce ? Force.fromNewtons(forceMagnitudeMin) : null;
            Torque torqueMax = hasExtremeTorque ? Torque.fromNm(torqueMagnitudeMax) : null;
            Torque torqueMin = hasExtremeTorque ? Torque.fromNm(torqueMagnitudeMin) : null;
            notifyExtremeMagnitudesData(this.lastData = new BikeExtremeMagnitudesData(
                    tp.getTimeMs(), angleMax, angleMin, forceMax, forceMin, torqueMax, torqueMin));
            registerCapability(Telemetry.DataType.BikeExtremeMagnitudes);
        }
    }

    //
    // BikeDataProcessor.BikePedalSmoothnessNotifier (aka Ack)
    //

    private static class BikePedalSmoothnessData extends TimedRecord implements AckState {
        private final boolean isCombined;
        private final float combinedPercent, leftPercent, rightPercent;

        public BikePedalSmoothnessData(long timeMs, boolean isCombined, float combinedPercent, float leftPercent, float rightPercent) {
            super(timeMs);
            this.isCombined = isCombined;
            this.combinedPercent = combinedPercent;
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }

        @Override
        public String toString() {
            return "BikePedalSmoothnessData [isCombined=" + this.isCombined +
                    " combined=" + this.combinedPercent + "% left=" + this.leftPercent + "% right=" + this.rightPercent + "%]";
        }
    }

    /**
     * Publishes pedal smoothness either as one combined percentage or as separate left and right
     * percentages.
     */
    private class BikePedalSmoothnessNotifier {
        final Set<AckListener> listeners = new CopyOnWriteArraySet<AckListener>();

        AckState lastData;

        void notifyPedalSmoothnessData(final AckState data) {
            LOG.verbose("notifyBikePedalSmoothnessData", data);
            if (this.listeners.isEmpty())
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AckListener listener : listeners)
                        listener.onAck(data);
                }
            });
        }

        /**
         * Packets without smoothness data leave lastData as it was.
         */
        synchronized void processPedalSmoothness(CpmmPacket tp) {
            if (!tp.hasSmooth())
                return;

            long timeMs = tp.getTimeMs();
            // -1.0f marks the unused fields: in single mode left and right are -1, otherwise
            // combined is -1.
            if (tp.isSmoothSingle())
                this.lastData = new BikePedalSmoothnessData(timeMs, true, tp.getSmooth(), -1.0f, -1.0f);
            else
                this.lastData = new BikePedalSmoothnessData(timeMs, false, -1.0f, tp.getSmoothLeft(), tp.getSmoothRight());
            // Here the capability is registered before notifying; either order reaches the same
            // state.
            registerCapability(Telemetry.DataType.BikePedalSmoothness);
            notifyPedalSmoothnessData(this.lastData);
        }
    }

    //
    // BikeDataProcessor.BikeTorqueEffectivenessNotifier
    //

    private static class BikeTorqueEffectivenessData extends TimedRecord implements TimedTorqueEffectiveness {
        private final float leftPercent, rightPercent;

        @Override
        public String toString() {
            return "BikeTorqueEffectivenessData [ left=" + this.leftPercent + "% right=" + this.rightPercent + "%]";
        }

        private BikeTorqueEffectivenessData(long timeMs, float leftPercent, float rightPercent) {
            super(timeMs);
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }
    }

    /**
     * Publishes left and right torque effectiveness percentages whenever the packet carries them.
     */
    private class BikeTorqueEffectivenessNotifier {
        final Set<TimedTorqueEffectivenessListener> listeners = new CopyOnWriteArraySet<TimedTorqueEffectivenessListener>();

        TimedTorqueEffectiveness lastData;

        void notifyTorqueEffectivenessData(final TimedTorqueEffectiveness data) {
            LOG.verbose("notifyBikeTorqueEffectivenessData", data);

            if (this.listeners.isEmpty())
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TimedTorqueEffectivenessListener listener : listeners)
                        listener.onTorqueEffectiveness(data);
                }
            });
        }

        synchronized void processTorqueEffectiveness(CpmmPacket tp) {
            if (!tp.hasTorqueEffect())
                return;

            this.lastData = new BikeTorqueEffectivenessData(tp.getTimeMs(),tp.getTorqueEffectLeft(), tp.getTorqueEffectRight());
            registerCapability(Telemetry.DataType.BikeTorqueEffectiveness);
            notifyTorqueEffectivenessData(this.lastData);
        }
    }

    //
    // BikeDataProcessor.BikePedalPowerNotifier
    //

    private class BikePedalPowerNotifier {
        final Set<PowerSink> balanceListeners = new CopyOnWriteArraySet<PowerSink>();
        final Set<SlopeListener> contributionListeners = new CopyOnWriteArraySet<SlopeListener>();

        /**
         * Latest balance record; it is replaced whenever a packet has balance data.
         */
        PedalPowerBalance balanceData;
        /**
         * Latest contribution record; it is updated only for left-side balance packets.
         */
        SlopeState contributionData;

        void notifyPedalPowerBalanceData(final PedalPowerBalance data) {
            LOG.verbose("notifyBikePedalPowerBalanceData", data);

            if (this.balanceListeners.isEmpty())
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (PowerSink listener : balanceListeners)
                        listener.onPower(data);
                }
            });
        }

        void notifyPedalPowerContributionData(final SlopeState data) {
            LOG.verbose("notifyBikePedalPowerContributionData", data);

            if (this.contributionListeners.isEmpty())
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SlopeListener listener : contributionListeners)
                        listener.onSlope(data);
                }
            });
        }


        /**
         * At the call site, speed receives the accumulated value from processPower and deltaMs
         * receives the source-based elapsed time. Both fill the energyJoules and durationMs slots
         * of the records.
         */
        synchronized void processPedalPower(CpmmPacket tp, double speed, long deltaMs) {
            // Without balance data neither record is built, so both previous records remain.
            if (!tp.hasBalance())
                return;

            double power = tp.getPower();
            long timeMs = tp.getTimeMs();
            float left = tp.getBalance();
            this.balanceData = new BikePedalPowerBalanceData(timeMs, power, speed, deltaMs, left);
            notifyPedalPowerBalanceData(this.balanceData);
            registerCapability(Telemetry.DataType.BikePedalPowerBalance);

            // A balance record is posted for every balance packet. The contribution record is
            // built only when the balance is marked as left-side.
            if (!tp.isBalanceLeft())
                return;

            this.contributionData = new BikePedalPowerContributionData(timeMs, power, speed, deltaMs, left);
            notifyPedalPowerContributionData(this.contributionData);
            registerCapability(Telemetry.DataType.BikePedalPowerContribution);
        }
    }


    //
    // BikeDataProcessor.BikeTorqueProcessor
    //

    private static class BikeTorqueData extends TimedRecord implements TimedTorque {
        private final double watts, newtonMeters, angularVelocity, accumulatedTorque;
        private final long accumulatedTimeMs;
        private final RevSource torqueSource;

        public BikeTorqueData(long timeMs, double watts, double newtonMeters,
                              double angularVelocity, double accumulatedTorque, long accumulatedTimeMs,
                              RevSource torqueSource) {
            super(timeMs);
            this.watts = watts;
            this.newtonMeters = newtonMeters;
            this.angularVelocity = angularVelocity;
            this.accumulatedTorque = accumulatedTorque;
            this.accumulatedTimeMs = accumulatedTimeMs;
            this.torqueSource = torqueSource;
        }


        @Override
        public String toString() {
            return "BikeTorqueData [" +
                    this.watts + "W " +
                    this.newtonMeters + "Nm " +
                    this.angularVelocity + "rad/sec " +
                    this.accumulatedTorque + "Nm (accum) " +
                    this.accumulatedTimeMs + "ms (accum) " +
                    this.torqueSource + "]";
        }
    }

    /**
     * Derives power from the 32-bit-labelled torque counter and the revolutions counted since the
     * previous packet.
     */
    private class BikeTorqueProcessor {
        final TagLogger logger = new TagLogger("CPMM_Helper.TorqueProcessor");
        final Set<TimedTorqueListener> listeners = new CopyOnWriteArraySet<TimedTorqueListener>();

        TimedTorque lastData;

        /**
         * Wraps the raw torque ticks with a 0xFFFF limit; getDelta is the change since the last
         * update and getTotal the running sum, both in 1/32 Nm.
         */
        RolloverCounter accumulator;

        // Last revolution count seen, shared by the crank and wheel torque sources
        long lastCrankRevs = -1;

        void notifyTorqueData(final TimedTorque data) {
            logger.verbose("notifyBikeTorqueData", data);
            if (this.listeners.isEmpty())
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TimedTorqueListener listener : listeners)
                        listener.onTorque(data);
                }
            });
        }

        /**
         * Its return value becomes the packet's power when the packet has none, so every early
         * return here yields 0 W for such a packet.
         */
        synchronized double processTorque(CpmmPacket tp, long timeMs) {
            if (!tp.hasTorque32())
                return 0;

            RevSource torqueSource = tp.getTorque32Source();
            int torque32Bits = tp.getTorque32();
            // The counter advances before the source checks below, so a packet that later returns
            // 0 has still been counted.
            if (this.accumulator == null)
                this.accumulator = new RolloverCounter(torque32Bits, timeMs, 0xFFFF);
            else
                this.accumulator.update(torque32Bits, timeMs);

            long currentRevs, lastRevs, numberRevs;
            double Tp;
            double deltaTorqueNm;
            // Crank and wheel branches follow the same steps and differ only in where the
            // revolution count and angular velocity come from.
            if (torqueSource.isCrank()) {
                ScaledSampleSource.ScaledSample crankData = getLastCrankRevsData();
                if (crankData == null) {
                    this.logger.error("process torqueSource is crank, but no crank revs data found");
                    return 0;
                }
                // The crank sample's scale is truncated to a whole revolution count.
                currentRevs = (long) crankData.getScale();
                lastRevs = this.lastCrankRevs;

                // The first packet (lastRevs still -1) counts 0 revolutions. For example, last 10
                // and current 13 give 3, and a raw delta of 96 then averages to 96 / 32 / 3 = 1.0
                // Nm.
                numberRevs = lastRevs < 0 ? 0 : currentRevs - lastRevs;
                this.lastCrankRevs = currentRevs;
                // Angular velocity in rad/s, taken from the crank sample's unit.
                Tp = crankData.getUnit().toRadiansPerSecond();

                // Torque delta (1/32 Nm units) averaged over the revolutions since the last packet
                deltaTorqueNm = (numberRevs > 0 ? this.accumulator.getDelta() / 32.0 / numberRevs : 0);
            } else if (torqueSource.isWheel()) {
                // For a wheel source, the revolution count comes from the power config's factor
                // and the angular velocity from its unit.
                PowerConfigSource.PowerConfig wheelData = getConfig();
                if (wheelData == null) {
                    this.logger.error("process torqueSource is wheel, but no wheel revs data found");
                    return 0;
                }
                currentRevs = (long) wheelData.getFactor();
                lastRevs = this.lastCrankRevs;

                // A zero or negative revolution difference, for example after switching between
                // sources that share lastCrankRevs, yields a torque delta of 0 instead of a
                // division by zero.
                numberRevs = lastRevs < 0 ? 0 : currentRevs - lastRevs;
                this.lastCrankRevs = currentRevs;
                Tp = wheelData.getUnit().toRadiansPerSecond();

                // Torque delta (1/32 Nm units) averaged over the revolutions since the last packet
                deltaTorqueNm = (numberRevs > 0 ? this.accumulator.getDelta() / 32.0 / numberRevs : 0);
            } else {
                this.logger.error("process unexpected torqueSource", torqueSource);
                return 0;
            }

            long time = tp.getTimeMs();
            // Instantaneous power from the averaged torque delta and the angular velocity; it is
            // stored in the record and returned to processPacket.
            double watts = Power.multiply(deltaTorqueNm, Tp);
            // The counter's running total is scaled from 1/32 Nm units to Nm.
            double torque = this.accumulator.getTotal() / 32.0;
            long accumTimeMs = this.accumulator.getCount();
            notifyTorqueData(this.lastData = new BikeTorqueData(time, watts, deltaTorqueNm, Tp, torque, accumTimeMs, torqueSource));
            registerCapability(Telemetry.DataType.BikeTorque);
            return watts;
        }
    }

    //
    // BikeDataProcessor.TimeSourceProcessor
    //

    private enum TimeSource {
        WHEEL, CRANK, SYSTEM
    }

    /**
     * Picks a single elapsed-time base per packet: wheel revolutions if present, else crank
     * revolutions, else the packet clock measured from the first such packet.
     */
    private class TimeSourceProcessor {
        final TagLogger logger = new TagLogger("CPMM_Helper.TimeProcessor");

        /**
         * Each counter is created lazily, with rollover limits taken from the first packet that
         * carries its data; limits in later packets are ignored.
         */
        CodedTimeAccumulator wheelCounter, crankCounter;

        /**
         * Null until the first packet, which triggers the one-time verbose log below.
         */
        TimeSource lastSource = null;

        /**
         * -1 means no system-clock packet has been seen yet.
         */
        long startTimeMs = -1;

        synchronized long processTimeSource(CpmmPacket tp) {
            TimeSource source;
            long result, timeMs = tp.getTimeMs();

            if (tp.hasWheel()) {
                if (this.wheelCounter == null) {
                    int timeRollover = tp.getWheelTimeRollover();
                    int revsRollover = tp.getWheelRevsRollover();
                    this.wheelCounter = new CodedTimeAccumulator(timeRollover, revsRollover, "CPM-wheelRevs-pwr");
                }
                // Adds this packet's raw wheel revolutions with the packet time; the result is the
                // counter's accumulated time, not the packet clock.
                this.wheelCounter.addSample(tp.getWheelRevs(), timeMs);
                result = this.wheelCounter.getAccumulatedTime();
                source = TimeSource.WHEEL;
            } else if (tp.hasCrank()) {
                if (this.crankCounter == null) {
                    int revsRollover = tp.getCrankRevsRollover();
                    int timeRollover = tp.getCrankTimeRollover();
                    this.crankCounter = new CodedTimeAccumulator(revsRollover, timeRollover, "CPM-crankRevs-pwr");
                }
                this.crankCounter.addSample(tp.getCrankRevs(), timeMs);
                result = this.crankCounter.getAccumulatedTime();
                source = TimeSource.CRANK;
            } else {
                // The first system-clock packet fixes the start, so it yields 0. For example, a
                // start of 5000 ms followed by a packet at 6200 ms yields 1200.
                if (this.startTimeMs == -1)
                    this.startTimeMs = timeMs;
                result = timeMs - this.startTimeMs;
                source = TimeSource.SYSTEM;
            }

            // A change of source is only logged: the new source's value is returned anyway, and
            // the other counters keep their state for a later switch back.
            if (this.lastSource != null && this.lastSource != source)
                this.logger.error("process time source changed from", lastSource, "to", source);
            else if (this.lastSource == null)
                this.logger.verbose("process using time source", source);

            this.lastSource = source;

            return result;
        }
    }



    //
    // BikeDataProcessor notifiers and processors
    //

    private class ProcessorSet {
        /**
         * Declaration order here does not matter; processPacket alone fixes the order in which the
         * steps run.
         */
        final BikeTorqueProcessor torqueProcessor = new BikeTorqueProcessor();
        final BikePedalPowerNotifier pedalPowerProcessor = new BikePedalPowerNotifier();

        final TimeSourceProcessor timeSourceProcessor = new TimeSourceProcessor();

        final BikePowerNotifier powerNotifier = new BikePowerNotifier();
        final BikeEnergyNotifier energyNotifier = new BikeEnergyNotifier();
        final BikeDeadSpotAnglesNotifier deadSpotAnglesNotifier = new BikeDeadSpotAnglesNotifier();
        final BikeExtremeMagnitudesNotifier extremeMagnitudesNotifier = new BikeExtremeMagnitudesNotifier();

        final BikePedalSmoothnessNotifier pedalSmoothnessNotifier = new BikePedalSmoothnessNotifier();
        final BikeTorqueEffectivenessNotifier torqueEffectivenessNotifier = new BikeTorqueEffectivenessNotifier();

    }
}
