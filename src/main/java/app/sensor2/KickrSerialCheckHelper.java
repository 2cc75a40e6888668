/*
 * Runs a state machine that reads a connected trainer's serial number and, when that serial is not
 * accepted, asks the user for one. It writes the user's serial with an Ant Id, reads the brake
 * strength factor and writes it back (or asks the user for one, or runs an advanced spindown),
 * then waits for the device to reboot. Device responses in processPacket, ticks of pollTimer and
 * spindown callbacks each become a SerialCheckEvent, which goes to the current SerialCheckState
 * while the serialCheck lock is held. Each state answers by sending commands and calling setState,
 * and it reports outcomes to OperationListeners through handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import app.device.FeatureSupport;
import app.feature.ErrorCode;
import app.feature.OperationListener;
import app.feature.Telemetry;
import app.feature.TrainerController;
import app.feature.ValueProvider;
import app.logging.Logger;
import app.logging.StringFormats;
import app.logging.TagLogger;
import app.packets.calibration.ReadBrakeStrengthFactorPacket;
import app.packets.calibration.ReadDeviceInfoPacket;
import app.packets.calibration.SetBrakeStrengthFactorPacket;
import app.selftest.SelfTestCommandPacket;
import app.threading.Poller;
import sensor.ant.ProductType;

/**
 * Implements the workflow for verifying that a KICKR has a supported serial number. If the serial
 * reported by the device is not supported, the user is asked to enter one, which is written to the
 * device together with its Ant Id (or a random one when the Ant Id is out of range). Afterwards the
 * brake strength factor is restored and the device is rebooted.
 */
public class KickrSerialCheckHelper extends ControlPointHelper {
    private static final TagLogger log = new TagLogger("KickrSerialCheckHelper");

    /**
     * Holds the listeners that receive outcomes. A copy-on-write set drops duplicate listeners,
     * and it lets notification loop over a snapshot while listeners are added or cleared on other
     * threads.
     */
    private final CopyOnWriteArraySet<OperationListener> listeners = new CopyOnWriteArraySet<>();


    public KickrSerialCheckHelper(ControlPointHost host) {
        super(host, 57349);
    }


    /**
     * Shared by every state and used as the lock for all transitions. setState, dispatchEvent,
     * processPacket and the spindown callbacks all synchronize on it, so only one event is handled
     * at a time.
     */
    private final SerialCheckContext serialCheck = new SerialCheckContext();
    /**
     * Drives timeouts. States whose hasTimeout is true compare the elapsed seconds that arrive
     * with each on_poll event against a limit of 300 seconds.
     */
    private final Poller pollTimer = new Poller(1000, "KickrSerialCheckHelper") {
        @Override
        protected void onPoll() {
            // The result of handling is dropped here. An expired state moves itself to ReadyState
            // through failWith.
            dispatchEvent(SerialCheckEvent.on_poll, pollTimer.getElapsedSeconds());
        }
    };

    /**
     * The KickrSerialCheck capability is registered only when three things hold: feature 20 is
     * enabled, the product passes isKickrWithFlag(false), and it is neither a KICKR CORE nor a
     * KICKR BIKE. In every other case only a log line is written.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        if (FeatureSupport.isFeatureEnabled(20)) {
            ProductType productType = getHost().getConnectionState();
            if (productType.isKickrWithFlag(false)) {
                // These two products pass the kickr check but are still excluded, so the
                // capability is never offered for them.
                if (productType == ProductType.WAHOO_KICKR_CORE || productType == ProductType.WAHOO_KICKR_BIKE) {
                    log.warn("onDeviceConnected", productType, "core doesn't support KickrSerialCheck");
                } else {
                    registerCapability(Telemetry.DataType.KickrSerialCheck);
                }
            } else {
                log.warn("onDeviceConnected", productType, "not a kickr");
            }
        } else {
            log.info("onDeviceConnected feature not enabled");
        }
    }

    @Override
    protected void clearListeners() {
        log.info("clearListeners");
        this.listeners.clear();
    }
    // ======================================================================
    // Notify Listeners
    // ======================================================================
    private interface ListenerNotification {
        void consume(OperationListener listener);
    }

    /**
     * Runs the given callback for each listener. The loop runs later, inside a Runnable posted to
     * handler, so listeners are called on handler's thread and not on the thread that changed
     * state.
     */
    private void notifyListeners(final ListenerNotification s) {
        // Nothing is posted when no listener is registered. A listener added after this check but
        // before the post runs is not notified.
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    s.consume(listener);
                }
            }
        });
    }

    /**
     * Only reports the error. The caller is responsible for the state change: failWith moves to
     * ReadyState, and the spindown-unavailable path calls advanceToNextState.
     */
    private void notifyFailed(final ErrorCode error_code) {
        log.info("notifyFailed");
        notifyListeners(new ListenerNotification() {
            @Override
            public void consume(OperationListener listener) {
                listener.onFailed(error_code);
            }
        });
    }

    private void notifyComplete() {
        log.info("notifyComplete");
        notifyListeners(new ListenerNotification() {
            @Override
            public void consume(OperationListener listener) {
                listener.onComplete();
            }
        });
    }

    private void notifyRequireInputBrakeStrength() {
        log.info("notifyRequireInputBrakeStrength");
        notifyListeners(new ListenerNotification() {
            @Override
            public void consume(OperationListener listener) {
                listener.onRequireInputBrakeStrength();
            }
        });
    }

    private void notifyRequireAdvancedSpindown() {
        log.info("notifyRequireAdvancedSpindown");
        notifyListeners(new ListenerNotification() {
            @Override
            public void consume(OperationListener listener) {
                listener.onRequireAdvancedSpindown();
            }
        });
    }

    /**
     * Sent both when the device's serial is rejected and again after each invalid user entry, as
     * long as attempts remain.
     */
    private void notifyRequireUserSerialInput() {
        log.info("notifyRequireUserSerialInput");
        notifyListeners(new ListenerNotification() {
            @Override
            public void consume(OperationListener listener) {
                listener.onRequireUserSerialInput();
            }
        });
    }

    /**
     * Removes every "TRNR" and "TR20" from the text and then parses the rest as a long. For
     * example, "TRNR12345" becomes 12345. Text that is not numeric, or that overflows a long,
     * throws NumberFormatException and yields -1. Surrounding spaces are not stripped, so " 12"
     * also yields -1.
     */
    private long parseSerial(String serial_str) {
        String sn = serial_str.replaceAll("TRNR", "");
        sn = sn.replaceAll("TR20", "");
        try {
            long sn_long = Long.parseLong(sn);
            // Zero and negative results are folded into the same -1 failure value. For example,
            // "TR20-5" parses to -5 and returns -1.
            return sn_long > 0 ? sn_long : -1;
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    /**
     * A serial passes only if the product is a plain WAHOO_KICKR or a WAHOO_KICKR_SNAP and the
     * serial is neither of the two listed values. For any other product this returns false, so the
     * user is always asked to enter a serial.
     */
    private boolean isSerialSupported(long sn) {
        final ProductType type = getHost().getConnectionState();
        return (type.equals(ProductType.WAHOO_KICKR) || type.equals(ProductType.WAHOO_KICKR_SNAP))
                && (sn != 94967295L && sn != 4294967295L);
    }

    /**
     * Accepts 1 through 65535. The -1 that UserSerialEntryState uses when no device info is stored
     * fails this test, so a random id is chosen in that case.
     */
    private boolean isSerialInRange(long sn) {
        return sn > 0 && sn < 0x10000;
    }

    // ======================================================================
    // Command Send Helpers
    // ======================================================================
    private boolean sendRebootRequest() {
        log.info("sendRebootRequest");
        // 0x69 (105) has no case in processPacket, so no response event follows. DeviceRebootState
        // watches the connection instead.
        return executeWriteByteAtHandle(57346, (byte) 8, 0x69).isCommandOk();
    }

    private boolean sendGetDeviceInfo() {
        log.info("sendGetDeviceInfo");
        // The last argument, 0x5a, equals 90, which is the packet type that processPacket turns
        // into a get_serial_rsp event. ReadyState advances only when this returns true.
        return executeWriteBytesToHandle(ReadDeviceInfoPacket.encodeRequest(64748), 0x5a).isCommandOk();
    }

    private void sendSetBrakeFactor(double brakeFactor) {
        log.info("sendSetBrakeFactor");
        // The send result is not checked here. The outcome reaches the state machine as packet
        // type 53 (0x35), which becomes a set_brake_strength_rsp event.
        executeWriteBytesToHandle(SetBrakeStrengthFactorPacket.encodeRequest(brakeFactor), 0x35);
    }

    private void sendGetBrakeStrengthFactor() {
        log.info("sendGetBrakeStrengthFactor");
        // 0x46 equals 70, which is the packet type that processPacket turns into a
        // get_device_brake_strength_rsp event.
        executeWriteByte(ReadBrakeStrengthFactorPacket.getOpcode(), 0x46);
    }

    private void sendSetSerial(long sn, long ant_id) {
        // Packs the serial and the Ant Id into one request. The tag 0x23 equals 35, which is the
        // response type that processPacket maps to set_serial_rsp events.
        final byte[] ultility_data_request = SelfTestCommandPacket.buildRequest(sn, ant_id);
        executeWriteBytes(57346, ultility_data_request, 0x23);
    }

    // ======================================================================
    // Serial Check Helpers
    // ======================================================================
    /**
     * Receives the advanced spindown result and forwards it to the current state.
     */
    TrainerController.SpinDownListener spinDownListener = new TrainerController.SpinDownListener() {
        @Override
        public void onStateChanged(TrainerController.TrainerState state) {
        }

        @Override
        public void onBrakeOffResult(TrainerController.SpinDownProgress progress) {
        }

        @Override
        public void onBrakeOnResult(TrainerController.SpinDownProgress progress) {
        }

        // The factor reported by the spindown is passed as the event argument.
        // AdvancedSpinDownState moves on for both success and failure.
        @Override
        public void onBrakeFactorDetermined(double brakeFactor) {
            log.info("<< SpinDownAdvanced onBrakeFactorCalculated", brakeFactor);
            // Called from the trainer's side, so it takes the same lock as dispatchEvent before it
            // touches the current state.
            synchronized (serialCheck) {
                serialCheck.state.handleEvent(SerialCheckEvent.advanced_spindown_complete_success, brakeFactor);
            }
        }

        @Override
        public void onError(TrainerController.TrainerError error) {
            log.info("<< SpinDownAdvanced onSpindownFailed", error);
            synchronized (serialCheck) {
                serialCheck.state.handleEvent(SerialCheckEvent.advanced_spindown_complete_failed);
            }
        }
    };

    /**
     * Get a random value in our range from 1-65535. Used as the ant id when the device's one is
     * out of range.
     *
     * @return a 16-bit value (1-65535)
     */
    private int randomSerialNumber() {
        // Math.abs(nextInt()) % 0xFFFF gives 0 to 65534, and adding 1 moves the result to 1 to
        // 65535. For example, an absolute value of 65535 gives 0, which becomes 1. An absolute
        // value of 70000 gives 4465, which becomes 4466.
        final Random r = new Random();
        return Math.abs(r.nextInt()) % 0xFFFF + 1;
    }

    /**
     * Events handled by the serial check state machine.
     */
    private enum SerialCheckEvent {
        /**
         * Expected arguments: on_poll takes the elapsed seconds as a long, get_serial_rsp_ok a
         * Long serial, user_entered_serial a String, and get_device_brake_strength_rsp_ok and
         * input_brake_strength_value a Double (input may be null).
         * advanced_spindown_complete_success takes the factor, and the other events take none.
         */
        user_begin,
        on_poll,
        get_serial_rsp_ok,
        get_serial_rsp_failed,
        user_entered_serial,
        set_serial_rsp_ok,
        set_serial_rsp_failed,
        get_device_brake_strength_rsp_ok,
        get_device_brake_strength_rsp_failed,
        input_brake_strength_value,
        advanced_spindown_complete_success,
        advanced_spindown_complete_failed,
        set_brake_strength_rsp_ok,
        set_brake_strength_rsp_failed,
        user_cancel,
    }

    /**
     * Data that lives across states. It is guarded by synchronizing on this object.
     */
    private class SerialCheckContext {
        /**
         * Each run starts from ReadyState, and every failure or cancel path returns to it.
         */
        SerialCheckState state = new ReadyState();
        /**
         * Set from each successful device info response and read later for its Ant Id. Nothing
         * here clears it, so it keeps the last successful response.
         */
        ValueProvider serialInfo;   // Device info received from the device
        /**
         * Decides, in advanceToNextState, whether the run ends with a reboot.
         */
        boolean serialSet = false;  // if TRUE, we have already changed serial
    }

    private abstract class SerialCheckState {
        /**
         * Returns true when the current state accepted the event and false when the event was
         * unexpected, invalid or led to a failure.
         */
        abstract boolean handleEvent(SerialCheckEvent event, Object... args);

        public abstract String toString();

        /**
         * Tells setState which of the two pollTimer calls to make. States that return true fail on
         * an on_poll event after 300 seconds.
         */
        abstract boolean hasTimeout();

        /**
         * Reports the error to listeners, returns to ReadyState and returns false. It does not
         * reboot, even when serialSet is true.
         */
        boolean failWith(SerialCheckEvent event, ErrorCode errorCode) {
            log.info("handleEvent error", event, errorCode);
            notifyFailed(errorCode);
            setState(new ReadyState());
            return false;
        }

        /**
         * Ends the brake-factor part of the run. If a serial was written, it requests a reboot and
         * waits in DeviceRebootState. Otherwise it goes straight to ReadyState. It always returns
         * true.
         */
        boolean advanceToNextState() {
            synchronized (serialCheck) {
                if (serialCheck.serialSet) {
                    sendRebootRequest();
                    setState(new DeviceRebootState());
                } else {
                    setState(new ReadyState());
                }
                return true;
            }
        }

        /**
         * Logs the event and returns true, so the caller treats it as handled even though the
         * state does not change.
         */
        boolean ignoreEvent(SerialCheckEvent event) {
            log.info("handleEvent ignore", event);
            return true;
        }

        /**
         * Logs the event and returns false. The state stays as it is.
         */
        boolean unexpectedEvent(SerialCheckEvent event) {
            log.info("handleEvent unexpected", event);
            return false;
        }
    }

    /**
     * Used when we were successful in resetting serial. This waits for device to shutdown and come
     * back. Start over again if it doesn't come back in 5 minutes.
     */
    private class DeviceRebootState extends SerialCheckState {
        /**
         * Both flags start false in each new instance, so every reboot wait has to see the device
         * drop and then return.
         */
        private boolean wentDown = false;
        private boolean cameBack = false;

        @Override
        public String toString() {
            return "WAIT_DEVICE_REBOOT";
        }

        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case user_cancel: {
                    return ignoreEvent(event);
                }
                case on_poll: {
                    // Expects args[0] to unbox to a long. onPoll supplies it.
                    final long elapsedSeconds = (long) args[0];
                    final long GIVE_UP_AFTER = 5 * 60;
                    // Gives up after 300 seconds without seeing the drop and return. The run then
                    // ends in ReadyState with ERROR_REBOOTING_DEVICE.
                    if (elapsedSeconds > GIVE_UP_AFTER) {   // Give up if we don't reconnect
                        return failWith(event, ErrorCode.ERROR_REBOOTING_DEVICE);
                    }

                    final HostDevice host = getHost();
                    // A connection that was never lost does not count. For example, polls that
                    // read connected, then disconnected, then connected set wentDown on the second
                    // poll and cameBack on the third, and the run completes there.
                    if (!wentDown) {            // DEVICE NEEDS TO GO DOWN BEFORE COMING BACK
                        if (!host.isConnected()) {
                            wentDown = true;
                        }
                    } else {                     // DEVICE HAS WENT DOWN, CHECK IF WE'RE UP
                        if (host.isConnected()) {
                            cameBack = true;
                        }
                    }
                    // The run reports success only here, after a serial write and a completed
                    // reboot.
                    if (wentDown && cameBack) {
                        notifyComplete();
                        return setState(new ReadyState());
                    }
                    return ignoreEvent(event);
                }
                default: {
                    // Every enum constant has a case above, so this branch is reached only by an
                    // event added to the enum without a case here.
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Waits for a request to set the brake strength to complete
     */
    private class SetBrakeStrengthState extends SerialCheckState {
        @Override
        public String toString() {
            return "WAIT_SET_BRAKE_STRENGTH";
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed: {
                    return unexpectedEvent(event);
                }
                // Unlike the earlier states, a cancel here still goes through advanceToNextState,
                // so a serial that was already written is followed by a reboot.
                case set_brake_strength_rsp_ok:
                case user_cancel: {
                    return advanceToNextState();
                }
                case set_brake_strength_rsp_failed: {
                    // The failure is reported and the state is set to ReadyState.
                    // advanceToNextState then overrides that with DeviceRebootState when serialSet
                    // is true, so listeners may receive onFailed and later onComplete.
                    failWith(event, ErrorCode.BLUETOOTH_ERROR);
                    return advanceToNextState();
                }
                case on_poll: {
                    final long elapsedSeconds = (long) args[0];
                    // A timeout ends in ReadyState without a reboot, even after a serial write.
                    if (elapsedSeconds > 300) {   // TIMEOUT
                        return failWith(event, ErrorCode.TIMEOUT);
                    }
                    return ignoreEvent(event);
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }

        }
    }

    /**
     * Waits for user input for advanced spindown to complete
     */
    private class AdvancedSpinDownState extends SerialCheckState {
        @Override
        public String toString() {
            return "PERFORMING_ADV_SPINDOWN";
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return unexpectedEvent(event);
                // The spindown result is not written to the device here. Success, failure and
                // cancel all end the run the same way.
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case user_cancel: {
                    return advanceToNextState();
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Tell user to input their brake strength (if they know it)
     */
    private class InputBrakeStrengthState extends SerialCheckState {
        @Override
        public String toString() {
            return "WAIT_INPUT_BRAKE_STRENGTH";
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case input_brake_strength_value: {
                    Double bsf = (Double) args[0];
                    // A factor is written only if it is present and greater than zero. A null,
                    // zero or negative value means the user does not know the factor, so an
                    // advanced spindown is tried.
                    if ((bsf != null) && (!(bsf <= 0))) {
                        sendSetBrakeFactor(bsf);
                        setState(new SetBrakeStrengthState());
                    } else {
                        // Looks up a controller that offers SpinDownAdvanced. A null result means
                        // no spindown can be run.
                        final TrainerController trainer = (TrainerController) getHost().findMatch(Telemetry.DataType.SpinDownAdvanced);
                        if (trainer != null) {
                            notifyRequireAdvancedSpindown();
                            // Routes the trainer's spindown callbacks into this state machine
                            // through spinDownListener.
                            trainer.setStateListener(spinDownListener);
                            setState(new AdvancedSpinDownState());
                        } else {
                            notifyFailed(ErrorCode.SPINDOWN_UNAVAILABLE);
                            // The failure is reported, but the run still goes on to a reboot if a
                            // serial was written.
                            return advanceToNextState();
                        }
                    }
                    return true;
                }
                case user_cancel: {
                    return advanceToNextState();
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Wait to get the brake strength factor from the device
     */
    private class GetBrakeStrengthState extends SerialCheckState {
        @Override
        public String toString() {
            return "WAIT_GET_BRAKE_STRENGTH";
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case on_poll: {
                    final long elapsedSeconds = (long) args[0];
                    if (elapsedSeconds > 300) {   // TIMEOUT
                        return failWith(event, ErrorCode.TIMEOUT);
                    }
                    return ignoreEvent(event);
                }
                case get_device_brake_strength_rsp_ok: {
                    final Double bsf = (Double) args[0];
                    // A factor of exactly 1.0 or 0.0 is not written back. The user is asked for a
                    // value instead.
                    if ((bsf.doubleValue() == 1.0) || (bsf.doubleValue() == 0.0))
                    {
                        notifyRequireInputBrakeStrength();
                        setState(new InputBrakeStrengthState());
                    } else {
                        // Writes back the factor the device just reported, so the device keeps
                        // that value after the reboot.
                        sendSetBrakeFactor(bsf);
                        setState(new SetBrakeStrengthState());
                    }
                    return true;
                }
                case get_device_brake_strength_rsp_failed: {
                    // A failed read skips the brake step and goes straight to the reboot decision.
                    return advanceToNextState();
                }
                case user_cancel: {
                    return advanceToNextState();
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }

        }

    }

    /**
     * Set the serial number
     */
    private class SetSerialState extends SerialCheckState {
        @Override
        public String toString() {
            return "WAIT_SET_SERIAL";
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case on_poll: {
                    final long elapsedSeconds = (long) args[0];
                    if (elapsedSeconds > 300) {   // TIMEOUT
                        return failWith(event, ErrorCode.TIMEOUT);
                    }
                    return ignoreEvent(event);
                }
                case set_serial_rsp_ok: {
                    synchronized (serialCheck) {
                        // Recorded before anything else so that every later path through
                        // advanceToNextState ends with a reboot.
                        serialCheck.serialSet = true;
                    }
                    sendGetBrakeStrengthFactor();
                    setState(new GetBrakeStrengthState());
                    return true;
                }
                case set_serial_rsp_failed: {
                    return failWith(event, ErrorCode.ERROR_SETTING_SERIAL);
                }
                case user_cancel: {
                    // A cancel returns to ReadyState without a reboot. A set response that arrives
                    // after this is logged as unexpected by ReadyState.
                    setState(new ReadyState());
                    return true;
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }

        }

    }

    /**
     * Wait for user to input their serial.
     */
    private class UserSerialEntryState extends SerialCheckState {
        /**
         * Counts invalid entries for this visit only. Each new UserSerialEntryState starts again
         * at 0.
         */
        int serialAttempts = 0;

        @Override
        public String toString() {
            return "WAIT_USER_ENTER_SERIAL";
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case user_cancel: {
                    setState(new ReadyState());
                    return true;
                }
                case user_entered_serial: {
                    String serial_text = (String) args[0];
                    final long user_serial = parseSerial(serial_text);
                    // The first and second invalid entries prompt the user again and return false.
                    // The third, when serialAttempts reaches 3, fails the run with
                    // INVALID_SERIAL_INPUT.
                    if (user_serial == -1) {
                        serialAttempts++;
                        if (serialAttempts < 3) {
                            notifyRequireUserSerialInput();
                            pollTimer.resetCounter();
                            return false;
                        } else {
                            return failWith(event, ErrorCode.INVALID_SERIAL_INPUT);
                        }
                    }

                    // Get the Ant Id or pick a random one to set
                    int ant_id = -1;
                    synchronized (serialCheck) {
                        if (serialCheck.serialInfo != null) {
                            ant_id = serialCheck.serialInfo.getAntId();
                        }
                    }
                    if (!isSerialInRange(ant_id)) {
                        ant_id = randomSerialNumber();
                    }
                    sendSetSerial(user_serial, ant_id);
                    setState(new SetSerialState());
                    return true;
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Wait for serial number from device
     */
    private class GetSerialState extends SerialCheckState {

        @Override
        public String toString() {
            return "WAIT_GET_SERIAL";
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                case on_poll: {
                    final long elapsedSeconds = (long) args[0];
                    if (elapsedSeconds > 300) {   // TIMEOUT
                        return failWith(event, ErrorCode.TIMEOUT);
                    }
                    return ignoreEvent(event);
                }
                case get_serial_rsp_ok: {
                    // The serial read from the device info response in processPacket.
                    final Long bsn = (Long) args[0];
                    // A rejected serial moves to user entry. An accepted one skips the serial
                    // write and goes directly to reading the brake strength factor, so serialSet
                    // stays false and no reboot follows.
                    if (!isSerialSupported(bsn)) {
                        notifyRequireUserSerialInput();
                        setState(new UserSerialEntryState());
                    } else {       // Device is ok. Get the deviceBrakeFactor
                        sendGetBrakeStrengthFactor();
                        setState(new GetBrakeStrengthState());
                    }
                    return true;
                }
                case get_serial_rsp_failed: {
                    // A failed device info response ends the run without asking the user.
                    return failWith(event, ErrorCode.BLUETOOTH_ERROR);
                }
                case user_cancel: {
                    setState(new ReadyState());
                    return true;
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Start sequence by requesting serial
     */
    private class ReadyState extends SerialCheckState {
        @Override
        public String toString() {
            return "READY";
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean handleEvent(SerialCheckEvent event, Object... args) {
            switch (event) {
                case user_begin: {
                    // The state changes only if the request was sent. When sending fails, the
                    // machine stays in ReadyState and the caller receives false.
                    final boolean was_sent = sendGetDeviceInfo();
                    log.infoOrError(was_sent, "handleEvent", event, "sendGetDeviceInfo", StringFormats.okOrFailed(was_sent));
                    if (was_sent) {
                        setState(new GetSerialState());
                    }
                    return was_sent;
                }
                case user_cancel: {
                    return ignoreEvent(event);
                }
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed: {
                    return unexpectedEvent(event);
                }
                default: {
                    Logger.logAssert(event);
                    return false;
                }
            }
        }
    }

    /**
     * Every transition goes through here under the serialCheck lock. The new state's name becomes
     * the log prefix. It always returns true, so states can return its result directly.
     */
    private boolean setState(SerialCheckState new_state) {
        synchronized (serialCheck) {
            log.info("setState", serialCheck.state, "to", new_state);
            serialCheck.state = new_state;
            log.withPrefix(new_state.toString());

            // States that time out call stop() and the others call stopPolling(). Polling states
            // read elapsed seconds from each on_poll event.
            if (new_state.hasTimeout()) {   // Start timer for timeout detection
                pollTimer.stop();
            } else {
                pollTimer.stopPolling();
            }
            return true;
        }
    }

    /**
     * Returns the current state's handleEvent result. Java monitors are reentrant, so callers that
     * already hold serialCheck, such as processPacket, can call this.
     */
    private boolean dispatchEvent(SerialCheckEvent event, Object... args) {
        synchronized (serialCheck) {
            return serialCheck.state.handleEvent(event, args);
        }
    }

    // ======================================================================
    // Process Packets
    // ======================================================================

    @Override
    public void processPacket(Packet packet) {

        // Turns device responses into events while holding the lock, so storing serialInfo and the
        // transition that follows happen together. Packet types without a case fall through the
        // switch and are ignored.
        synchronized (serialCheck) {
            switch (packet.getType()) {
                case 35: {   // Set serial response
                    final SelfTestCommandPacket serialRsp = (SelfTestCommandPacket) packet;
                    if (serialRsp.isSuccessful()) {
                        dispatchEvent(SerialCheckEvent.set_serial_rsp_ok);
                    } else {
                        dispatchEvent(SerialCheckEvent.set_serial_rsp_failed);
                    }
                    break;
                }
                case 90: {   // Device info response
                    final ReadDeviceInfoPacket serialInfo = (ReadDeviceInfoPacket) packet;
                    if (serialInfo.isSuccess()) {
                        // If the Ant Id is invalid, we need to set it to a valid one.
                        serialCheck.serialInfo = serialInfo;  // used when setting ant id
                        dispatchEvent(SerialCheckEvent.get_serial_rsp_ok, serialInfo.getSerialNumber());
                    } else {
                        dispatchEvent(SerialCheckEvent.get_serial_rsp_failed);
                    }
                    break;
                }
                case 70: {   // Brake strength factor response
                    ReadBrakeStrengthFactorPacket bsfRsp = (ReadBrakeStrengthFactorPacket) packet;
                    if (bsfRsp.isSuccess()) {
                        // The factor is passed as the event argument, and GetBrakeStrengthState
                        // reads it as a Double.
                        dispatchEvent(SerialCheckEvent.get_device_brake_strength_rsp_ok, bsfRsp.getBrakeStrengthFactor());
                    } else {
                        dispatchEvent(SerialCheckEvent.get_device_brake_strength_rsp_failed);
                    }
                    break;
                }
                case 53:   // Brake factor response
                {
                    final SetBrakeStrengthFactorPacket brakeFactor = (SetBrakeStrengthFactorPacket) packet;
                    if (brakeFactor.isSuccess()) {
                        dispatchEvent(SerialCheckEvent.set_brake_strength_rsp_ok);
                    } else {
                        dispatchEvent(SerialCheckEvent.set_brake_strength_rsp_failed);
                    }
                    break;
                }
            }

        }
    }
}
