/*
 * Drives activity-type and activity-calibration exchanges with a sensor over a control point and
 * reports each reply to registered SensorStateListener objects. Requests are written with
 * executeWriteBytesToHandle, and replies come back through processPacket, which dispatches on the
 * packet type and reads or updates the shared ActivityState while holding that object's lock.
 * X-counting calibration is read and written in two parts, so processPacket may write a follow-up
 * request before an exchange ends. A poller abandons a pending exchange after more than 20 elapsed
 * seconds. Notifications are posted to the handler and skipped when no listener is registered.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import app.device.FeatureSupport;
import sensor.ant.ProductType;
import app.feature.DeviceType;
import app.feature.RawDataProvider;
import app.feature.SensorStateListener;
import app.feature.Telemetry;
import app.logging.Logger;
import app.threading.RunnablePoller;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import txcp.GetActivityCalibrationPacket;
import txcp.GetActivityTypePacket;
import txcp.ResetActivityCalibrationPacket;
import txcp.SetActivityCalibrationPacket;
import txcp.SetActivityTypePacket;

public class ActivityControlHelper extends ControlPointHelper {
    /**
     * The copy-on-write set ignores duplicate registrations and lets the posted runnables iterate
     * a snapshot while listeners are added or removed.
     */
    private final CopyOnWriteArraySet<SensorStateListener> activityListeners = new CopyOnWriteArraySet();
    /**
     * Shared between processPacket and the timeout poller; every read and write of its fields in
     * this class happens while holding its monitor.
     */
    private final ActivityState activityState = new ActivityState();
    /**
     * Watchdog for a pending calibration exchange; it does nothing until an exchange has waited
     * too long.
     */
    private final RunnablePoller timer = RunnablePoller.create(1000, "ActivityControl_Helper", new Runnable() {
        public void run() {
            // Nothing happens until more than 20 seconds have elapsed; then one pending exchange
            // is dropped and polling stops, so a reply arriving later is logged as unexpected by
            // processPacket.
            if (ActivityControlHelper.this.timer.getElapsedSeconds() > 20L) {
                synchronized(ActivityControlHelper.this.activityState) {
                    // A pending calibration write is cleared before a pending calibration read, so
                    // when both are set only the write is dropped on this timeout.
                    if (ActivityControlHelper.this.activityState.calibration != null) {
                        ActivityControlHelper.this.activityState.calibration = null;
                    } else if (ActivityControlHelper.this.activityState.pendingType != null) {
                        ActivityControlHelper.this.activityState.pendingType = null;
                        ActivityControlHelper.this.activityState.pendingData = null;
                    } else {
                        Logger.info("ActivityControl_Helper", "Unexpected timeout");
                    }

                    ActivityControlHelper.this.timer.stopPolling();
                }
            }
        }
    });

    public ActivityControlHelper(ControlPointHelper.ControlPointHost context) {
        super(context, 57361);
    }

    /**
     * Logs the outcome, then posts one runnable that calls onGetActivityCalibration on each
     * listener; calibration is null on every failure path in processPacket.
     */
    private void notifyGetActivityCalibration(final boolean success, final DeviceType activityType, final RawDataProvider calibration) {
        Logger.logNotify("ActivityControl_Helper", success, "notifyGetActivityCalibration", success, calibration);
        if (!this.activityListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = ActivityControlHelper.this.activityListeners.iterator();

                    while(iterator.hasNext()) {
                        SensorStateListener listener = (SensorStateListener)iterator.next();
                        listener.onGetActivityCalibration(success, activityType, calibration);
                    }

                }
            });
        }

    }

    /**
     * On failure activityType is null, because processPacket passes errType.
     */
    private void notifyGetActivityType(final boolean success, final DeviceType activityType) {
        Logger.logNotify("ActivityControl_Helper", success, "notifyGetActivityType", success, activityType);
        if (!this.activityListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = ActivityControlHelper.this.activityListeners.iterator();

                    while(iterator.hasNext()) {
                        SensorStateListener listener = (SensorStateListener)iterator.next();
                        listener.onGetActivityType(success, activityType);
                    }

                }
            });
        }

    }

    /**
     * Reports a reset reply with the packet's own success flag and type; no ActivityState field is
     * involved in this exchange.
     */
    private void notifyResetActivityCalibration(final boolean success, final DeviceType activityType) {
        Logger.verbose("ActivityControl_Helper", "notifyResetActivityCalibration", success, activityType);
        if (!this.activityListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = ActivityControlHelper.this.activityListeners.iterator();

                    while(iterator.hasNext()) {
                        SensorStateListener listener = (SensorStateListener)iterator.next();
                        listener.onResetActivityCalibration(success, activityType);
                    }

                }
            });
        }

    }

    /**
     * For a CalibrationConfig write this runs once, after the second part is acknowledged or a
     * follow-up write fails; for RunningCalibration it runs on the single reply.
     */
    private void notifySetActivityCalibration(final boolean success, final DeviceType activityType) {
        Logger.verbose("ActivityControl_Helper", "notifySetActivityCalibration", success, activityType);
        if (!this.activityListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = ActivityControlHelper.this.activityListeners.iterator();

                    while(iterator.hasNext()) {
                        SensorStateListener listener = (SensorStateListener)iterator.next();
                        listener.onSetActivityCalibration(success, activityType);
                    }

                }
            });
        }

    }

    /**
     * oldActivityType is the packet's value field and newActivityType its activity type, which
     * processPacket has already stored in ActivityState before posting.
     */
    private void notifySetActivityType(final boolean success, final DeviceType oldActivityType, final DeviceType newActivityType) {
        Logger.logInfoOrError("ActivityControl_Helper", success, "notifySetActivityType", success, oldActivityType, newActivityType);
        if (!this.activityListeners.isEmpty()) {
            this.handler.post(new Runnable() {
                public void run() {
                    Iterator iterator = ActivityControlHelper.this.activityListeners.iterator();

                    while(iterator.hasNext()) {
                        SensorStateListener listener = (SensorStateListener)iterator.next();
                        listener.onSetActivityType(success, oldActivityType, newActivityType);
                    }

                }
            });
        }

    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Activity control is offered only when feature 1 is enabled and the host's reported
        // connection state equals ProductType.WAHOO_TICKR_X; then the capability is registered and
        // the current type is queried at once, with the reply arriving as packet type 124.
        if (FeatureSupport.isFeatureEnabled(1)) {
            if (this.getHost().getConnectionState() == ProductType.WAHOO_TICKR_X) {
                this.registerCapability(Telemetry.DataType.ActivityControl);
                this.sendGetActivityType();
            } else {
                Logger.info("ActivityControl_Helper", "onDeviceConnected not a tickrx");
            }
        } else {
            Logger.trace("ActivityControl_Helper", "onDeviceConnected feature not enabled");
        }

    }

    @Override
    public void processPacket(Packet packet) {
        // complete marks that the current multi-step exchange is over, whether it succeeded or
        // failed; the ends of cases 123 and 131 use it to clear the pending state and stop the
        // poller.
        boolean complete = false;
        // Stays null; it is the type reported for a failed get-type reply.
        DeviceType errType = null;
        int act;
        DeviceType setType;
        byte[] data;
        DeviceType activityType;
        switch(packet.getType()) {
        // A calibration read reply is accepted only while pendingType is set; otherwise it is
        // logged and treated as complete.
        case 123:
            synchronized(this.activityState) {
                GetActivityCalibrationPacket getCalib = (GetActivityCalibrationPacket)packet;
                if (this.activityState.pendingType != null) {
                    activityType = getCalib.getActivityType();
                    if (getCalib.isSuccess()) {
                        switch(activityType) {
                        case X_COUNTING:
                            // X-counting calibration arrives in two parts: part 0 is kept until part 1 comes
                            act = getCalib.getValue();
                            // Example: a reply with value 0 stores its bytes in pendingData and
                            // writes a request for part 1 with 123; the next reply, with value 1,
                            // passes those stored bytes as upper and its own bytes as lower to
                            // CalibrationConfig.decode.
                            if (act == 0) {
                                this.activityState.pendingData = getCalib.getData();
                                data = GetActivityCalibrationPacket.encodeRequest(activityType, 1);
                                // If the part-1 request cannot be written, the read is reported
                                // failed and ends here instead of waiting for another reply.
                                if (this.executeWriteBytesToHandle(data, 123).isCommandOk()) {
                                    Logger.trace("ActivityControl_Helper", "processPacket requesting xcount calib data part 1");
                                } else {
                                    Logger.info("ActivityControl_Helper", "processPacket failed to request xcount calib data part 1");
                                    this.notifyGetActivityCalibration(false, activityType, (RawDataProvider)null);
                                    complete = true;
                                }
                            } else if (act == 1) {
                                byte[] upper = this.activityState.pendingData;
                                byte[] lower = getCalib.getData();
                                CalibrationConfig xCountingCalibration = CalibrationConfig.decode(upper, lower);
                                Logger.debugDetail("ActivityControl_Helper", "processPacket xcount calib data ok", xCountingCalibration);
                                this.notifyGetActivityCalibration(true, activityType, xCountingCalibration);
                                complete = true;
                            } else {
                                Logger.logError("ActivityControl_Helper", "processPacket unexpected XCount part", act);
                                this.notifyGetActivityCalibration(false, activityType, (RawDataProvider)null);
                                complete = true;
                            }
                            break;
                        case RUNNING:
                            // Running calibration fits in one reply; fromData returning null is
                            // reported as a failure, and either way the exchange ends.
                            RunningCalibration runCalibration = RunningCalibration.fromData(getCalib.getData());
                            if (runCalibration == null) {
                                Logger.logError("ActivityControl_Helper", "processPacket failed to decode run calib data", getCalib);
                                this.notifyGetActivityCalibration(false, activityType, (RawDataProvider)null);
                            } else {
                                Logger.debugDetail("ActivityControl_Helper", "processPacket run calib data ok", runCalibration);
                                this.notifyGetActivityCalibration(true, activityType, runCalibration);
                            }

                            complete = true;
                            break;
                        default:
                            Logger.logError("ActivityControl_Helper", "processPacket unexpected calib activity type", getCalib);
                            this.notifyGetActivityCalibration(false, activityType, (RawDataProvider)null);
                            complete = true;
                        }
                    } else {
                        // A device error ends the read whatever the activity type or part.
                        Logger.logError("ActivityControl_Helper", "processPacket device responded error", getCalib);
                        this.notifyGetActivityCalibration(false, activityType, (RawDataProvider)null);
                        complete = true;
                    }
                } else {
                    Logger.info("ActivityControl_Helper", "processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    complete = true;
                }

                // A finished exchange drops pendingType and any stored part-0 bytes; an unfinished
                // one, where part 1 has been requested, keeps them for the next reply and calls
                // timer.stop().
                if (complete) {
                    this.activityState.pendingType = null;
                    this.activityState.pendingData = null;
                    this.timer.stopPolling();
                } else {
                    this.timer.stop();
                }
                break;
            }
        // The type reply is accepted at any time, with no pending check; only a successful one
        // updates the cached activityType.
        case 124:
            synchronized(this.activityState) {
                GetActivityTypePacket getType = (GetActivityTypePacket)packet;
                if (getType.isSuccess()) {
                    this.activityState.activityType = getType.getActivityType();
                    this.notifyGetActivityType(true, this.activityState.activityType);
                } else {
                    this.notifyGetActivityType(false, errType);
                }
                break;
            }
        case 129:
            // Reset replies are passed straight to listeners without taking the lock, since no
            // shared state is read or written.
            ResetActivityCalibrationPacket rstCalibration = (ResetActivityCalibrationPacket)packet;
            this.notifyResetActivityCalibration(rstCalibration.isSuccess(), rstCalibration.getActivityType());
            break;
        case 131:
            synchronized(this.activityState) {
                // A write reply is matched against the calibration object stored in ActivityState;
                // its class decides whether one or two parts are expected.
                SetActivityCalibrationPacket setCalib = (SetActivityCalibrationPacket)packet;
                if (this.activityState.calibration != null) {
                    // RunningCalibration is written in one part, so any reply completes it.
                    if (this.activityState.calibration instanceof RunningCalibration) {
                        this.notifySetActivityCalibration(setCalib.isSuccess(), setCalib.getActivityType());
                        complete = true;
                    } else if (this.activityState.calibration instanceof CalibrationConfig) {
                        // Value 0 acknowledges part 0 of an X-counting write: part 1 from
                        // getData(1) is written and the exchange stays open, ending early only if
                        // that write fails. A reply with any other value ends the write with that
                        // reply's success flag.
                        if (setCalib.getValue() == 0) {
                            setType = DeviceType.X_COUNTING;
                            data = SetActivityCalibrationPacket.encodeRequest(setType, 1, this.activityState.calibration.getData(1));
                            if (!this.executeWriteBytesToHandle(data, 131).isCommandOk()) {
                                this.notifySetActivityCalibration(false, setType);
                                complete = true;
                            }
                        } else {
                            this.notifySetActivityCalibration(setCalib.isSuccess(), DeviceType.X_COUNTING);
                            complete = true;
                        }
                    } else {
                        // A calibration of any other class is dropped without notifying listeners.
                        complete = true;
                    }
                } else {
                    Logger.info("ActivityControl_Helper", "processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                    complete = true;
                }

                // Completion clears the stored calibration and stops the poller; otherwise the
                // calibration stays until the part-1 reply or the timeout.
                if (complete) {
                    this.activityState.calibration = null;
                    this.timer.stopPolling();
                } else {
                    this.timer.stop();
                }
                break;
            }
        // The stored activity type is overwritten with the packet's type even when isSuccess is
        // false, and the packet's value is reported as the previous type.
        case 132:
            synchronized(this.activityState) {
                SetActivityTypePacket setActivityType = (SetActivityTypePacket)packet;
                setType = setActivityType.getValue();
                this.activityState.activityType = setActivityType.getActivityType();
                this.notifySetActivityType(setActivityType.isSuccess(), setType, this.activityState.activityType);
            }
        }

    }

    /**
     * Writes a one-byte request holding the get-type code with 124; the result only says whether
     * the write command was accepted, and the type itself arrives later as packet type 124.
     */
    public boolean sendGetActivityType() {
        Logger.trace("ActivityControl_Helper", "sendGetActivityType");
        byte[] data = {GetActivityTypePacket.getCode()};
        return this.executeWriteBytesToHandle(data, 124).isCommandOk();
    }

    /**
     * Adding a listener that is already present has no effect.
     */
    public void addListener(SensorStateListener listener) {
        this.activityListeners.add(listener);
    }

    public void removeListener(SensorStateListener listener) {
        this.activityListeners.remove(listener);
    }

    /**
     * Runnables already posted but not yet run create their iterator when they run, so they find
     * the cleared set and call no one.
     */
    @Override
    protected void clearListeners() {
        this.activityListeners.clear();
    }

    /**
     * pendingType and pendingData track a calibration read, calibration tracks a calibration
     * write, and activityType caches the last type taken from a device reply.
     */
    private static class ActivityState {
        byte[] pendingData;
        DeviceType pendingType;
        DeviceType activityType;
        RawDataProvider calibration;
    }
}
