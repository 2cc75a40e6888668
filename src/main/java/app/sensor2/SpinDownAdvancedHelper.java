/*
 * Runs a trainer calibration as a state machine: an optional warmup, a spindown with the brake
 * off, a spindown with the brake on, then reading the model brake strength and writing back a
 * computed brake factor. Each State subclass handles every Event, and the current one sits in
 * SharedState together with the spindown results it needs later. Events come from two places:
 * processPacket turns reply packets into events, and a poller feeds a poll event with elapsed
 * milliseconds and wheel speed. Outgoing requests are sent from inside the state handlers, and a
 * state only moves on when the matching reply or speed arrives. Any failure, abort or timeout
 * notifies listeners through onError and returns to ReadyState.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.device.FeatureSupport;
import app.feature.CalibrationStatus;
import app.feature.CalibrationType;
import app.feature.DeviceInfoSource2;
import app.feature.DeviceInfoSource2.DeviceInfoType;
import app.feature.PowerConfigSource;
import app.feature.Telemetry.DataType;
import app.feature.TrainerController;
import app.logging.Logger;
import app.logging.TagLogger;
import app.packets.calibration.InitBrakeOnSpindownPacket;
import app.packets.calibration.InitSpindownPacket;
import app.packets.calibration.ReadModelBrakeStrengthPacket;
import app.packets.calibration.ReadTrainerCalibrationCapabilitiesPacket;
import app.packets.calibration.SetBrakeStrengthFactorPacket;
import app.packets.calibration.SetModeResPacket;
import app.packets.calibration.SpindownResultPacket;
import app.threading.Poller;
import sensor.ant.ProductType;
import units.CircleRadius;
import units.Distance;
import units.Speed;

/**
 * Two paths drive the machine, processPacket and the poller's onPoll, and both take the
 * sharedState lock before dispatching. As a result, state handlers never run at the same time. A
 * handler may dispatch another event to the current state while it still holds the lock, which
 * works because Java monitors are reentrant.
 */
public class SpinDownAdvancedHelper extends ControlPointHelper implements TrainerController {

    private static final TagLogger LOG = new TagLogger("SpinDownAdvancedHelper");

    /**
     * Immutable holder for one spindown reading, with the firmware revision and serial number read
     * when the packet arrived (either may be null). The spindown states treat a result whose time
     * and temperature are both exactly 0 as the trainer speeding up during the spindown.
     */
    private static class SpinDownResultImpl implements SpinDownProgress {

        final int offset;
        final float temperature;
        final float time;
        final String version;
        final String serial;

        public float getTemperature() {
            return temperature;
        }

        public float getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temperature + ", time=" + time + ", version=" + version + ", serial=" + serial + "]";
        }

        private SpinDownResultImpl(int offset, float temperature, float time, String version, String serial) {
            this.offset = offset;
            this.temperature = temperature;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }
    }

    /**
     * Fixed 2.096 m circumference used for every wheel speed conversion in readWheelSpeed. No
     * wheel size is read from the device.
     */
    private final static CircleRadius wheelCircumference = CircleRadius.fromCircumference(Distance.ofMeters(2.096));

    /**
     * The copy-on-write set ignores a listener that is added twice. Iterating over it works on a
     * snapshot, so posted notifications and handleFailure can loop over it while listeners are
     * added or cleared on another thread.
     */
    private final CopyOnWriteArraySet<SpinDownListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Single lock and store for the current state and the results passed between states; every
     * field is read and written while holding this object's monitor.
     */
    private final SharedState sharedState = new SharedState();

    /**
     * Drives time-based checks: each onPoll hands the current state a poll event with the poller's
     * elapsed milliseconds and the wheel speed. gotoState starts it when an active state is
     * entered and stops it on return to ReadyState, so ReadyState only receives polls that were
     * already in flight.
     */
    private final Poller pollTimer = new Poller(1000, "SpinDownAdvancedHelper") {
        @Override
        protected void onPoll() {
            synchronized (sharedState) {
                // A missing reading is replaced with Speed.ZERO, so the spin-up states see a
                // stationary wheel and keep waiting until their timeout rather than failing at
                // once.
                Speed speed = readWheelSpeed();
                if (speed == null) {
                    LOG.warn("onPoll KICKR speed unknown");
                    speed = Speed.ZERO;
                }
                // Poll payload order is fixed: data[0] is the elapsed time as a boxed long and
                // data[1] is the Speed. Every poll handler casts in that order.
                sharedState.state.handleEvent(Event.poll, pollTimer.getElapsedMillis(), speed);
            }
        }
    };

    public SpinDownAdvancedHelper(ControlPointHost host) {
        super(host, 0xE005);
    }

    /**
     * Replaces the current state under the lock, starts or stops the poller according to the new
     * state's isActive, and reports the change to listeners. It returns true in every case, so
     * callers ignore its result.
     */
    private boolean gotoState(State newState) {
        boolean changed;
        synchronized (sharedState) {

            // Listeners see TrainerState values, not State classes, and several classes share one
            // value. Moving from WaitStartWarmUpState to WarmingUpState, for example, stays at
            // WARMING_UP and sends no onStateChanged.
            changed = sharedState.state.getStateType() != newState.getStateType();

            LOG.info("gotoState from", sharedState.state, "to", newState);

            LOG.withPrefix("" + newState.toString());

            sharedState.state = newState;

            // Only ReadyState reports inactive. Each entry into any other state calls
            // pollTimer.start again, including a move from one active state to another.
            if (newState.isActive()) {
                pollTimer.start();
            } else {
                pollTimer.stopPolling();
                // Going back to ReadyState drops the brake-off and brake-on results, so a later
                // factor computation can only use results from the same run. startResult and
                // currentResult are left as they are.
                sharedState.baselineResult = null;
                sharedState.latestResult = null;
            }
        }

        // The notification is posted after the synchronized block, and only when the TrainerState
        // value actually changed.
        if (changed) {
            notifySpinDownStateChanged(newState.getStateType());
        }

        return true;
    }

    /**
     * Payloads by event: start carries a Boolean warmup flag in data[0], spindown_result carries a
     * SpinDownResultImpl, read_brake_model_strength_ok carries the slope as a Double, and poll
     * carries the elapsed Long and the Speed. All other events carry nothing.
     */
    private enum Event {
        start, start_warmup_mode_set, start_warmup_mode_failed, start_spindown_rsp_ok, start_spindown_rsp_failed, on_speed, spindown_result, set_brake_strength_factor_result_ok, set_brake_strength_factor_result_failed, read_brake_model_strength_ok, read_brake_model_strength_failed, abort, reset_brake_strength, poll
    }

    /**
     * Base class for one step of the procedure. Every subclass switches over all Event constants,
     * rejects the events it does not expect by logging them and returning false, and leaves the
     * state unchanged in that case.
     */
    private abstract class State {
        abstract TrainerState getStateType();

        /**
         * @return false when the event was unexpected or the procedure failed
         */
        abstract boolean handleEvent(Event event, Object... data);

        /**
         * Calls onError on each listener directly on the calling thread, unlike the other
         * notifications, which are posted. It then returns to ReadyState, which stops the poller
         * and clears the results. The false it returns is passed back up as the handler's result.
         */
        boolean handleFailure(TrainerError failure) {
            LOG.error("handleFailureGoToReady", failure);
            for (SpinDownListener listener : listeners) {
                listener.onError(failure);
            }
            gotoState(new ReadyState());
            return false;
        }

        /**
         * Decides in gotoState whether the poller runs. Only ReadyState overrides this and returns
         * false.
         */
        boolean isActive() {
            return true;
        }

        @Override
        public abstract String toString();
    }

    /**
     * Idle state. It starts a run, and it also accepts a stand-alone brake factor reset without
     * leaving the state.
     */
    private class ReadyState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.READY;
        }

        @Override
        boolean handleEvent(Event event, Object... data) {

            LOG.debug("handleEvent", event);

            switch (event) {
                case start: {
                    // Unboxing cast: the caller must pass a Boolean as the first datum, otherwise
                    // a ClassCastException or NullPointerException is thrown here.
                    boolean shouldWarm = (boolean) data[0];
                    LOG.info("handleEvent", event, "includeWarmup=" + shouldWarm);
                    // With warmup, the request sent first is the one whose reply has opcode 60.
                    // Without warmup, the brake-off spindown start request is sent immediately,
                    // and the warmup states are skipped.
                    if (shouldWarm) {
                        if (sendStartWarmupReq()) {
                            LOG.info("handleEvent", event, "sendStartWarmupReq OK");
                            gotoState(new WaitStartWarmUpState());
                        } else {
                            LOG.info("handleEvent", event, "sendStartWarmupReq FAILED");
                            return handleFailure(TrainerError.START_WARMUP_REQUEST_FAILED);
                        }
                    } else {
                        if (sendStartBrakeOffReq()) {
                            LOG.info("handleEvent", event, "sendStartBrakeOffReq OK");
                            gotoState(new WaitStartBrakeOffResponseState());
                        } else {
                            LOG.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailure(TrainerError.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                }
                    return true;
                case reset_brake_strength: {
                    // Writes a factor of 1.0 and returns whether the command write succeeded. The
                    // machine stays in ReadyState and does not wait for the opcode 53 reply.
                    byte[] req = SetBrakeStrengthFactorPacket.encodeRequest(1.0);
                    return executeWriteBytesToHandle(req, 53).isCommandOk();
                }
                // Replies and polls that arrive while idle are only logged. They never start or
                // change a run.
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case abort:
                case poll:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

            }

            // Reached only for an Event constant missing from the switch above; every current
            // constant is listed.
            Logger.logAssert(event);
            return false;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the opcode 60 reply to the warmup request. It shares the WARMING_UP value with
     * WarmingUpState, so listeners see no change when the reply arrives.
     */
    private class WaitStartWarmUpState extends State {

        @Override
        TrainerState getStateType() {
            return TrainerState.WARMING_UP;
        }

        @Override
        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;
                case start_warmup_mode_set: {
                    LOG.info("handleEvent", event);
                    gotoState(new WarmingUpState());
                    return true;
                }
                case start_warmup_mode_failed: {
                    return handleFailure(TrainerError.START_WARMUP_RSP_FAILED);
                }
                case abort:
                    return handleFailure(TrainerError.ABORTED);
                // Fails once the poller's elapsed time exceeds 60000 ms. For example, 60000 still
                // waits and 61000 fails.
                case poll:
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        if (elapsedMs > 60 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.START_WARMUP_RSP_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }
    }

    /**
     * Has no reply to wait for. It only counts poll time until the ANGLE_180 threshold, then moves
     * on to the brake-off spindown.
     */
    private class WarmingUpState extends State {

        @Override
        TrainerState getStateType() {
            return TrainerState.WARMING_UP;
        }

        @Override
        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                case abort:
                    return handleFailure(TrainerError.ABORTED);
                case poll:
                    long elapsedMs = (long) data[0];
                    // Warmup ends on the first poll whose elapsed time reaches
                    // ANGLE_180.getMillis(). At that point the brake-off start request is sent,
                    // and its opcode 52 reply is handled by the next state.
                    if (elapsedMs >= ANGLE_180.getMillis()) {
                        LOG.error("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + elapsedMs);

                        if (sendStartBrakeOffReq()) {
                            LOG.info("handleEvent", event, "sendStartBreakOffReq OK");
                            gotoState(new WaitStartBrakeOffResponseState());
                        } else {
                            LOG.error("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailure(TrainerError.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    } else if (elapsedMs % 5000L == 0) {
                        LOG.debug("handleEvent", event, "still waiting");
                    }
                    return true;
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "WARMING_UP";
        }

    }

    /**
     * Waits for the brake-off start reply. processPacket maps opcodes 52 and 194 to the same two
     * events, so the current state, not the packet, decides which step the reply belongs to.
     */
    private class WaitStartBrakeOffResponseState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_OFF_SPINUP;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                // The move to BrakeOffSpinUpState keeps the BRAKE_OFF_SPINUP value, so listeners
                // receive no new state here.
                case start_spindown_rsp_ok: {
                    gotoState(new BrakeOffSpinUpState());
                    return true;
                }
                case start_spindown_rsp_failed: {
                    return handleFailure(TrainerError.START_BRAKE_OFF_RSP_FAILED);
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        if (elapsedMs > 60 * 1000) {
                            LOG.error("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + elapsedMs);
                            return handleFailure(TrainerError.START_BRAKE_OFF_RSP_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }
    }

    /**
     * Waits, brake off, for the wheel to reach the ANGLE_36 speed. The only way out besides
     * failure is the on_speed event this state sends to itself from its poll handler.
     */
    private class BrakeOffSpinUpState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_OFF_SPINUP;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;
                case on_speed: {

                    gotoState(new BrakeOffSpinDownState());
                    return true;
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long pollTimeMs = (long) data[0];
                        // A spin-up may take up to 360000 ms of poller time before it fails.
                        if (pollTimeMs > 360 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.BRAKE_OFF_SPINUP_TIMEOUT);
                        }
                        Speed speed = (Speed)data[1];
                        if (speed == null) {
                            return handleFailure(TrainerError.KICKR_NOT_PROVIDING_DATA);
                        }
                        // At or above the threshold, on_speed goes to sharedState.state, which is
                        // still this object, so this same handler moves to BrakeOffSpinDownState.
                        // The comparison is in metres per second on both sides.
                        if (speed.getSpeedMps() >= ANGLE_36.getSpeedMps()) {
                            sharedState.state.handleEvent(Event.on_speed);
                        } else if (pollTimeMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }
    }

    /**
     * Waits for the brake-off spindown result (opcode 49). It stores that result as the baseline
     * for the brake factor and then starts the brake-on spindown.
     */
    private class BrakeOffSpinDownState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_OFF_SPINDOWN;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;
                case spindown_result: {
                    SpinDownResultImpl result = (SpinDownResultImpl)data[0];
                    // Both values must be exactly zero to fail. A result with time 0 and
                    // temperature 21, for example, is accepted.
                    if ((result.getTime() == 0) && (result.getTemperature() == 0)) {
                        return handleFailure(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }

                    // store result
                    synchronized (sharedState) {
                        // baselineResult is what the factor formula reads later; it stays set
                        // until the next return to ReadyState clears it.
                        sharedState.startResult = result;
                        sharedState.baselineResult = result;
                    }

                    notifyBrakeOffSpindownResult(result);

                    // The request expects an opcode 194 reply. The log text names the brake-off
                    // request, but the call is sendStartBrakeOnReq.
                    if (sendStartBrakeOnReq()) {
                        LOG.info("handleEvent", event, "sendStartBrakeOffReq OK");
                        gotoState(new WaitStartBrakeOnResponseState());
                    } else {
                        LOG.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return handleFailure(TrainerError.START_BRAKE_ON_REQUEST_FAILED);
                    }
                    return true;
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        // A spindown may take up to 180000 ms of poller time before it fails.
                        if (elapsedMs > 180 * 1000) {
                            LOG.error("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: " + elapsedMs);
                            return handleFailure(TrainerError.BRAKE_OFF_SPINDOWN_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }

    }

    /**
     * Waits for the opcode 194 reply to the brake-on start request. It shares BRAKE_ON_SPINUP with
     * BrakeOnSpinUpState.
     */
    private class WaitStartBrakeOnResponseState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_ON_SPINUP;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                case start_spindown_rsp_ok: {
                    gotoState(new BrakeOnSpinUpState());
                    return true;
                }
                case start_spindown_rsp_failed: {
                    return handleFailure(TrainerError.START_BRAKE_ON_RSP_FAILED);
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        if (elapsedMs > 60 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.START_BRAKE_ON_RSP_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }

    }

    /**
     * Same as the brake-off spin-up, using the same ANGLE_36 speed threshold and the same 360000
     * ms limit, but leading into the brake-on spindown.
     */
    private class BrakeOnSpinUpState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_ON_SPINUP;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;
                case on_speed: {
                    gotoState(new BrakeOnSpinDownState());
                    return true;
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        if (elapsedMs > 360 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.BRAKE_ON_SPINUP_TIMEOUT);
                        }
                        Speed speed = (Speed)data[1];
                        if (speed == null) {
                            return handleFailure(TrainerError.KICKR_NOT_PROVIDING_DATA);
                        }
                        if (speed.getSpeedMps() >= ANGLE_36.getSpeedMps()) {
                            // Unlike the brake-off spin-up, this returns the nested handler's
                            // result, which is true after the move to BrakeOnSpinDownState.
                            return sharedState.state.handleEvent(Event.on_speed);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }
    }

    /**
     * Waits for the brake-on spindown result. It stores that result as latestResult and asks the
     * trainer for the model brake strength (opcode 195).
     */
    private class BrakeOnSpinDownState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.BRAKE_ON_SPINDOWN;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                case spindown_result: {

                    synchronized (sharedState) {
                        SpinDownResultImpl result = (SpinDownResultImpl)data[0];
                        // A null result is tolerated: nothing is stored, but the read request is
                        // still sent. latestResult then stays null, and the following
                        // read_brake_model_strength_ok fails with ABORTED.
                        if (result != null) {
                            if ((result.getTime() == 0) && (result.getTemperature() == 0)) {
                                return handleFailure(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }
                            // store result
                            sharedState.currentResult = result;
                            sharedState.latestResult = result;

                            notifyBrakeOnSpindownResult(result);
                        }

                        // Sent while still holding the lock, so the reply cannot be processed
                        // until this handler returns and the state has already changed.
                        if (sendReadBrakeModelStrengthReq()) {
                            LOG.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                            gotoState(new WaitDetermineModelValuesState());
                        } else {
                            LOG.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                            return handleFailure(TrainerError.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                        }
                    }
                    return true;
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        if (elapsedMs > 180 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.BRAKE_ON_SPINDOWN_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }
    }

    /**
     * Turns the two spindown times and the slope read from the trainer into a brake factor and
     * writes it. It retries the read on a timeout, and for one product type it falls back to a
     * local temperature formula.
     */
    private class WaitDetermineModelValuesState extends State {

        @Override
        TrainerState getStateType() {
            return TrainerState.FINALIZING;
        }

        /**
         * Belongs to this state object, so each run through this step starts again at zero.
         */
        int retries = 0;

        @Override
        boolean handleEvent(Event event, Object... data) {

            switch (event) {
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                case read_brake_model_strength_ok: {
                    double slope = (double)data[0];

                    synchronized (sharedState) {
                        // Both results must come from the current run, because gotoState clears
                        // them on every return to ReadyState.
                        if (sharedState.baselineResult == null || sharedState.latestResult == null) {
                            LOG.error("handleEvent", event, "");
                            return handleFailure(TrainerError.ABORTED);
                        }

                        // The factor is the difference of the reciprocal spindown times divided by
                        // the slope. For example, a brake-on time of 10 and a brake-off time of 20
                        // give 0.1 - 0.05 = 0.05, and a slope of 0.05 gives a factor of 1.0.
                        double brakeFactor = ((double) (1f / sharedState.latestResult.getTime()) - 1f / sharedState.baselineResult.getTime()) / slope;

                        sharedState.brakeFactor = brakeFactor;

                        // Listeners hear of the factor as soon as the write succeeds. The
                        // trainer's opcode 53 reply is judged later by FinalizingState.
                        if (sendSetBrakeFactor(brakeFactor)) {
                            LOG.info("handleEvent", event, "sendSetBrakeFactor OK");
                            notifyDeterminedBrakeFactor(brakeFactor);
                            gotoState(new FinalizingState());
                        } else {
                            LOG.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                            return handleFailure(TrainerError.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        }

                    }
                }
                    return true;
                case read_brake_model_strength_failed: {
                    return handleFailure(TrainerError.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        // A poll past 45000 ms with no opcode 195 reply takes one of two branches,
                        // chosen by the connected product type.
                        if (elapsedMs > 45 * 1000) {

                            // For this product type there is no retry: the factor is computed on
                            // the device from the spindown results and a temperature formula
                            // instead of the trainer's slope.
                            if (getHost().getConnectionState() == ProductType.WAHOO_KICKR_SNAP) {

                                LOG.info("using legacy default values for SNAP");

                                // This is the same numerator as the main formula. With times of 10
                                // and 20 it is 0.05.
                                double valueModelKG = (double) (1f / sharedState.latestResult.getTime()) - 1f / sharedState.baselineResult.getTime();

                                // -1 marks "no default found". It is replaced only when a device
                                // info source exists and reports one of the three hardware
                                // revisions below; otherwise the run fails.
                                double valueDefaultKG = -1;
                                {
                                    DeviceInfoSource2 deviceInfoSrc = (DeviceInfoSource2) getHost().findMatch(DataType.DeviceInfo);
                                    if (deviceInfoSrc != null) {
                                        String version = deviceInfoSrc.readInfo(DeviceInfoType.HARDWARE_REVISION);
                                        if (version.equals("DX") || version.equals("1") || version.equals("2")) {
                                            // This is linear in the brake-on temperature. At 25 it
                                            // gives -0.01669 + 0.0819 = 0.06521, so a model value
                                            // of 0.05 yields a factor of about 0.767.
                                            valueDefaultKG = -0.0006676d * sharedState.latestResult.getTemperature() + 0.0819d;
                                        }
                                    }
                                }
                                if (valueDefaultKG == -1) {
                                    return handleFailure(TrainerError.KICKR_NOT_PROVIDING_DATA);
                                }

                                double brakeFactor = valueModelKG / valueDefaultKG;

                                sharedState.brakeFactor = brakeFactor;

                                if (sendSetBrakeFactor(brakeFactor)) {
                                    LOG.info("handleEvent", event, "sendSetBrakeFactor OK");
                                    notifyDeterminedBrakeFactor(brakeFactor);
                                    gotoState(new FinalizingState());
                                } else {
                                    LOG.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                                    return handleFailure(TrainerError.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }

                            } else {

                                // Timed out waiting for the brake model strength response: retry the read.
                                if (retries < 2) {
                                    if (sendReadBrakeModelStrengthReq()) {
                                        LOG.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                        ++retries;
                                        return true;
                                    } else {
                                        LOG.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                        return handleFailure(TrainerError.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                                    }
                                } else {
                                    LOG.error("retrying sendReadModelBrakeStrengthReq timed out twice");
                                    return handleFailure(TrainerError.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }
                            }
                        }
                        return true;
                    }
                }
            }

            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }

    }

    /**
     * Waits for the opcode 53 reply to the brake factor write. Success ends the run normally in
     * ReadyState with no call to onError.
     */
    private class FinalizingState extends State {

        @Override
        public TrainerState getStateType() {
            return TrainerState.FINALIZING;
        }

        boolean handleEvent(Event event, Object... data) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;
                // Returning to ReadyState stops the poller and clears the results.
                // sharedState.brakeFactor keeps the written value.
                case set_brake_strength_factor_result_ok: {
                    gotoState(new ReadyState());
                    return true;
                }
                case set_brake_strength_factor_result_failed: {
                    return handleFailure(TrainerError.SET_BRAKE_STRENGTH_RSP_FAILED);
                }
                case abort: {
                    return handleFailure(TrainerError.ABORTED);
                }
                case poll: {
                    synchronized (sharedState) {
                        long elapsedMs = (long) data[0];
                        // The reply may take up to 2 * 60 * 1000 = 120000 ms of poller time before
                        // the run fails.
                        if (elapsedMs > 2 * 60 * 1000) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(TrainerError.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        } else if (elapsedMs % 5000L == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }

            Logger.logAssert(event);
            return false;
        }

        @Override
        public String toString() {
            return "FINALIZING";
        }

    }

    /**
     * Posts the brake-off spindown result to the listeners.
     */
    private void notifyBrakeOffSpindownResult(final SpinDownProgress result) {
        LOG.info("sendBrakeOffSpindownResult", result);
        // With no listeners nothing is posted. The set is read again when the runnable runs, so a
        // listener added in between still receives the result.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : listeners) {
                    listener.onBrakeOffResult(result);
                }
            }
        });
    }

    /**
     * Posts the brake-on spindown result to the listeners.
     */
    private void notifyBrakeOnSpindownResult(final SpinDownProgress result) {
        LOG.info("sendBrakeOnSpindownResult", result);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : listeners) {
                    listener.onBrakeOnResult(result);
                }
            }
        });
    }

    /**
     * Posts the computed factor to each listener through the inherited handler. It is called only
     * after the factor write has succeeded.
     */
    private void notifyDeterminedBrakeFactor(final double value) {
        LOG.info("sendDeterminedBrakeFactor", value);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : listeners) {
                    listener.onBrakeFactorDetermined(value);
                }
            }
        });
    }

    /**
     * Called by gotoState only when the TrainerState value changes. Delivery is posted, so
     * listeners receive it after the state has already been replaced.
     */
    private void notifySpinDownStateChanged(final TrainerState state) {
        LOG.info("notifySpinDownStateChanged", state);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * The second argument, 195, matches the opcode that processPacket turns into the
     * read_brake_model_strength events.
     */
    private boolean sendReadBrakeModelStrengthReq() {
        LOG.info("sendReadBrakeModelStrengthReq");
        byte[] req = ReadModelBrakeStrengthPacket.encodeRequest(30);
        return executeWriteBytesToHandle(req, 195).isCommandOk();
    }

    /**
     * Also used for the ReadyState reset with a value of 1.0. Either way, the reply is handled by
     * processPacket case 53.
     */
    private boolean sendSetBrakeFactor(double value) {
        LOG.info("sendSetBrakeFactor");
        byte[] req = SetBrakeStrengthFactorPacket.encodeRequest(value);
        return executeWriteBytesToHandle(req, 53).isCommandOk();
    }

    private boolean sendStartBrakeOffReq() {
        LOG.info("sendStartBreakOffReq");

        // This one sends the single op code byte, not a request packet. Its response is opcode 52.
        return executeWriteByte(InitSpindownPacket.getOpcode(), 52).isCommandOk();
    }

    /**
     * The reply comes back as opcode 194, which processPacket maps to the shared
     * start_spindown_rsp events.
     */
    private boolean sendStartBrakeOnReq() {
        LOG.info("sendStartBrakeOnReq");

        byte[] req = InitBrakeOnSpindownPacket.encodeRequest(.3f);
        return executeWriteBytesToHandle(req, 194).isCommandOk();
    }

    /**
     * The reply comes back as opcode 60, which becomes start_warmup_mode_set or
     * start_warmup_mode_failed.
     */
    private boolean sendStartWarmupReq() {
        LOG.info("sendStartWarmupReq");

        byte[] req = SetModeResPacket.encodeRequest(0.3f);
        return executeWriteBytesToHandle(req, 60).isCommandOk();
    }

    /**
     * Registers the SpinDownAdvanced capability immediately for one product type. Other devices
     * can only gain it from a capabilities packet (opcode 57) in processPacket.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        ProductType deviceType = getHost().getConnectionState();
        if (deviceType == ProductType.WAHOO_KICKR_SNAP) {
            registerCapability(DataType.SpinDownAdvanced);
        } else {
            LOG.info("onDeviceConnected", deviceType, "does not support SpinDownAdvanced");
        }
    }

    /**
     * Turns each reply packet into an event for the current state, holding the lock for the whole
     * dispatch. Opcodes not listed are ignored. The cast in each case assumes the packet object
     * for that opcode is of the matching class.
     */
    @Override
    public void processPacket(Packet packet) {

        int opcode = packet.getType();
        switch (opcode) {
            // Reads the serial number and firmware revision at the moment the result arrives.
            // Without a device info source, both stay null in the result.
            case 49: { // spindown result

                SpindownResultPacket msg = (SpindownResultPacket) packet;

                synchronized (sharedState) {
                    DeviceInfoSource2 deviceInfo = (DeviceInfoSource2) getHost().findMatch(DataType.DeviceInfo);
                    String version = null;
                    String serialNumber = null;
                    if (deviceInfo != null) {
                        serialNumber = deviceInfo.readInfo(DeviceInfoType.SERIAL_NUMBER);
                        version = deviceInfo.readInfo(DeviceInfoType.FIRMWARE_REVISION);
                    }
                    SpinDownResultImpl temp = new SpinDownResultImpl(msg.getOffset(), msg.getTemperature(), msg.getTime(), version, serialNumber);
                    sharedState.state.handleEvent(Event.spindown_result, temp);
                }
            }
                break;
            // The outcome of the packet alone decides which event is sent. Whether it fits the
            // current step is left to the state, which logs and ignores it if it does not.
            case 194: { // brake-on spindown start response
                InitBrakeOnSpindownPacket msg = (InitBrakeOnSpindownPacket) packet;
                synchronized (sharedState) {
                    if (msg.isSuccess()) {
                        sharedState.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        sharedState.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                    break;
                }
            }
            // Produces the same events as opcode 194; only WaitStartBrakeOffResponseState acts on
            // them after a brake-off start.
            case 52: { // brake-off spindown start response
                InitSpindownPacket msg = (InitSpindownPacket) packet;
                synchronized (sharedState) {
                    if (msg.isSuccess()) {
                        sharedState.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        sharedState.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
            }
                break;
            // FinalizingState is the only state that acts on these events.
            case 53: { // set brake strength factor response
                SetBrakeStrengthFactorPacket msg = (SetBrakeStrengthFactorPacket) packet;
                synchronized (sharedState) {
                    if (msg.isSuccess()) {
                        sharedState.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                    } else {
                        sharedState.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                    }
                }
            }
                break;
            // The slope goes in data[0] and must box to a Double for the cast in
            // WaitDetermineModelValuesState.
            case 195: { // read model brake strength response
                ReadModelBrakeStrengthPacket msg = (ReadModelBrakeStrengthPacket) packet;
                synchronized (sharedState) {
                    if (msg.isSuccess()) {
                        sharedState.state.handleEvent(Event.read_brake_model_strength_ok, msg.getModelBrakeStrength());
                    } else {
                        sharedState.state.handleEvent(Event.read_brake_model_strength_failed);
                    }
                }
            }
                break;
            // WaitStartWarmUpState is the only state that acts on these events.
            case 60: { // warmup mode response
                SetModeResPacket msg = (SetModeResPacket) packet;
                synchronized (sharedState) {
                    if (msg.isSuccess()) {
                        sharedState.state.handleEvent(Event.start_warmup_mode_set);
                    } else {
                        sharedState.state.handleEvent(Event.start_warmup_mode_failed);
                    }
                }
            }
                break;

            // capabilities

            case 57: {
                // Handled outside the state machine: a successful reply is stored as deviceStatus
                // and may register the capability. Failed replies are ignored.
                ReadTrainerCalibrationCapabilitiesPacket msg = (ReadTrainerCalibrationCapabilitiesPacket) packet;
                if (msg.isSuccess()) {

                    synchronized (sharedState) {
                        sharedState.deviceStatus = msg;
                    }

                    if (msg.hasCalibrationFlag(CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                        registerCapability(DataType.SpinDownAdvanced);
                    } else {
                        // When the calibration flag is missing, the capability flag alone is
                        // enough, but only if feature 21 is enabled.
                        if (FeatureSupport.isFeatureEnabled(21) && msg.hasCapabilityFlag(CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                            registerCapability(DataType.SpinDownAdvanced);
                        }
                    }

                }

            }
                break;
            default:
                break;
        }
    }

    /**
     * Converts the wheel revolution source's angular unit to a linear speed using the fixed
     * circumference. It returns null when either the source or its config is missing, which onPoll
     * turns into zero.
     */
    public Speed readWheelSpeed() {
        PowerConfigSource src = (PowerConfigSource) getHost().findMatch(DataType.WheelRevs);
        if (src != null) {
            PowerConfigSource.PowerConfig cfg = src.getConfig();
            if (cfg != null) {
                return Speed.fromAngularAndWheel(cfg.getUnit(), wheelCircumference);
            }
        }
        return null;
    }

    /**
     * Adds to the set instead of replacing, so every listener registered here receives all later
     * notifications until clearListeners runs.
     */
    @Override
    public void setStateListener(SpinDownListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners removed here get no callbacks posted afterwards, because each posted runnable
     * reads the set at the time it runs.
     */
    @Override
    protected void clearListeners() {
        LOG.info("clearListeners");
        listeners.clear();
    }

    /**
     * Created once per helper and never replaced, so it can serve as the lock object for the
     * lifetime of the helper.
     */
    private class SharedState { // All guarded by synchronizing on this instance
        /**
         * Set together with baselineResult from the brake-off spindown, but not cleared on return
         * to ReadyState.
         */
        SpinDownResultImpl startResult;
        /**
         * The brake-off result used as the second term of the factor formula.
         */
        SpinDownResultImpl baselineResult;
        /**
         * Set together with latestResult from the brake-on spindown, but not cleared on return to
         * ReadyState.
         */
        SpinDownResultImpl currentResult;
        /**
         * The brake-on result: its time is the first term of the factor formula and its
         * temperature feeds the fallback formula.
         */
        SpinDownResultImpl latestResult;
        /**
         * The last successful capabilities packet, replaced each time a new one arrives.
         */
        CalibrationStatus deviceStatus;
        /**
         * Every helper starts idle, so the first valid event is start or reset_brake_strength.
         */
        State state = new ReadyState();
        /**
         * The last factor computed, kept across runs until a later computation overwrites it.
         */
        double brakeFactor = 0;
    }
}
