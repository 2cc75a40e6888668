/*
 * Turns trainer control-point responses into stored trainer settings and listener callbacks. Each
 * packet goes through processPacket, which casts it by its type code and updates a single
 * TrainerState while holding that object's lock. It then calls one of the notify methods. Each
 * notify method posts the callbacks to the handler, so listeners run later, after the lock is
 * released, rather than inside processPacket. A spindown has two steps: an init response marks it
 * active and reports start or failure, and a later result packet ends it and reports completion or
 * failure. onConnected registers the telemetry capabilities.
 */
package app.sensor2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import analytics.Analytics;
import app.device.ValueHolder;
import app.feature.DeviceInfoSource2;
import app.feature.ResistanceControl;
import app.feature.SpinDownListener;
import app.feature.SpinDownResultTemp;
import app.feature.SpinFailure;
import app.feature.Telemetry;
import app.logging.Logger;
import app.packets.calibration.InitSpindownPacket;
import app.packets.calibration.ReadModePacket;
import app.packets.calibration.SetGradePacket;
import app.packets.calibration.SetModeErgPacket;
import app.packets.calibration.SetModeResPacket;
import app.packets.calibration.SetModeSimPacket;
import app.packets.calibration.SetModeStdPacket;
import app.packets.calibration.SetRollingResistancePacket;
import app.packets.calibration.SetWheelCircumferencePacket;
import app.packets.calibration.SetWindResistancePacket;
import app.packets.calibration.SetWindSpeedPacket;
import app.packets.calibration.SpindownResultPacket;
import app.packets.status.TrainerStatusPacket;
import sensor.ant.ProductType;
import units.CircleRadius;

public class CyclingTrainerHelper extends ControlPointHelper implements ResistanceControl {

    private final static String TAG = "CPMCPW_Helper";

    private final static CircleRadius DEFAULT_WHEEL_CIRCUMFERENCE = CircleRadius.fromCircumferenceMeters(2.07);

    /**
     * Copy-on-write sets let the posted loops iterate a snapshot while listeners are added or
     * removed on other threads, with no lock and no ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<SpinDownListener> spindownListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<ModeListener> trainerListeners = new CopyOnWriteArraySet<>();

    /**
     * Serves as both the storage for every trainer value and the monitor that processPacket and
     * getPower synchronize on.
     */
    private final TrainerState state = new TrainerState();

    /**
     * Held only so spindown completions can be reported to Analytics.
     */
    private final Context context;

    public CyclingTrainerHelper(ControlPointHost host, Context context) {
        super(host, 57349);
        this.context = context;
    }

    /**
     * Every notify method follows this pattern: log, return early when nobody listens, then post
     * to the handler. The early return skips allocating a Runnable when there is nobody to receive
     * it.
     */
    private void notifyReadModeResponse(final boolean success, final TrainingMode mode) {
        Logger.logVerbose(TAG, "notifyReadModeResponse", success, mode);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onModeChanged(success, mode);
                }
            }
        });
    }

    /**
     * Receives a null mode whenever success is false, so listeners must check the flag before
     * using the mode.
     */
    private void notifySetBikeTrainerModeResponse(final boolean success, final TrainingMode mode) {
        Logger.logVerbose(TAG, "notifySetBikeTrainerModeResponse", success, mode);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onModeSet(success, mode);
                }
            }
        });
    }

    private void notifySetGradeResponse(final boolean success) {
        Logger.logInfo(TAG, "notifySetGradeResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onStarted(success);
                }
            }
        });
    }

    private void notifySetRollingResistanceResponse(final boolean success) {
        Logger.logInfo(TAG, "notifySetRollingResistanceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onStopped(success);
                }
            }
        });
    }

    private void notifySetWheelCircumferenceResponse(final boolean success) {
        Logger.logInfo(TAG, "notifySetWheelCircumferenceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onPedaling(success);
                }
            }
        });
    }

    private void notifySetWindResistanceResponse(final boolean success) {
        Logger.logInfo(TAG, "notifySetWindResistanceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onSpinning(success);
                }
            }
        });
    }

    private void notifySetWindSpeedResponse(final boolean success) {
        Logger.logInfo(TAG, "notifySetWindSpeedResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : trainerListeners) {
                    listener.onCoasting(success);
                }
            }
        });
    }

    /**
     * Analytics is sent inside the posted task, after the early return, so a completed spindown is
     * recorded only when at least one spindown listener is registered. The time is cast to long,
     * which drops the fraction, so 12.9 is sent as 12.
     */
    private void notifySpindownComplete(final SpinDownResult result) {
        Logger.logInfo(TAG, "notifySpindownComplete", result);

        if (spindownListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Analytics.sendSpindownComplete(context, getHost().getConnectionState(),
                        (long) result.getTime());

                for (SpinDownListener listener : spindownListeners) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Used both when the trainer rejects the spindown start and when the result packet holds an
     * all-zero time and temperature.
     */
    private void notifySpindownFailed(final SpinFailure failure) {
        Logger.logInfo(TAG, "notifySpindownFailed", failure);

        if (spindownListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {

                for (SpinDownListener listener : spindownListeners) {
                    listener.onFailure(failure);
                }
            }
        });
    }

    private void notifySpindownStarted() {
        Logger.logTrace(TAG, "notifySpindownStarted");

        if (spindownListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : spindownListeners) {
                    listener.onStart();
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // The connection state is read as a ProductType, which decides which capabilities the
        // trainer advertises.
        ProductType productType = getHost().getConnectionState();

        // Products that match neither condition register no capability here beyond whatever
        // super.onConnected adds.
        if (productType.isKickrWithFlag(true) || productType == ProductType.KINETIC_IN_RIDE) {
            registerCapability(Telemetry.DataType.Kickr);
            // the KICKR bike does not get the spindown capability
            if (productType != ProductType.WAHOO_KICKR_BIKE) {
                registerCapability(Telemetry.DataType.SpinDown);
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        // The whole switch runs under the state lock so that getPower never reads half-applied
        // updates. Calling notify methods here is cheap because they only post.
        synchronized (state) {
            switch (packet.getType()) {
                case 45:
                    // The status packet is kept as is and not parsed further here.
                    state.lastStatus = (TrainerStatusPacket) packet;
                    break;
                // Every mode-set response uses the same rule: on success it records the new mode
                // and either stores the value the packet carries or calls promote on the existing
                // holder. On failure the mode and values stay unchanged and listeners get (false,
                // null).
                case 60: {
                    SetModeResPacket resPacket = (SetModeResPacket) packet;
                    if (resPacket.isSuccess()) {
                        TrainingMode mode = state.mode = TrainingMode.RESISTANCE;
                        if (resPacket.hasResistance()) {
                            state.resistance.set(resPacket.getResistance());
                        } else {
                            state.resistance.promote();
                        }
                        notifySetBikeTrainerModeResponse(true, mode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                case 58: {
                    SetModeErgPacket ergPacket = (SetModeErgPacket) packet;
                    if (ergPacket.isSuccess()) {
                        TrainingMode mode = state.mode = TrainingMode.ERG;
                        if (ergPacket.hasErgWatts()) {
                            state.ergPower.set(ergPacket.getErgWatts());
                        } else {
                            state.ergPower.promote();
                        }
                        notifySetBikeTrainerModeResponse(true, mode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                case 64: {
                    SetModeStdPacket standardPacket = (SetModeStdPacket) packet;
                    if (standardPacket.isSuccess()) {
                        TrainingMode mode = state.mode = TrainingMode.STANDARD;

                        if (standardPacket.hasLevel()) {
                            state.standardResistance.set(standardPacket.getLevel());
                        } else {
                            state.standardResistance.promote();
                        }
                        notifySetBikeTrainerModeResponse(true, mode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                case 59:
                    if (((SetGradePacket) packet).isSuccess()) {
                        state.grade.promote();
                        notifySetGradeResponse(true);
                    } else {
                        notifySetGradeResponse(false);
                    }
                    break;
                // This type is treated as a successful grade change without checking any success
                // flag.
                case 72:
                    state.grade.promote();
                    notifySetGradeResponse(true);
                    break;
                // A SIM response carries no values, so the three simulation holders are all
                // promoted instead of set.
                case 62:
                    if (((SetModeSimPacket) packet).isSuccess()) {
                        TrainingMode mode = state.mode = TrainingMode.SIM;
                        state.simulationGrade.promote();
                        state.rollingResistance.promote();
                        state.windResistance.promote();
                        notifySetBikeTrainerModeResponse(true, mode);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                case 61: {
                    SetRollingResistancePacket response = (SetRollingResistancePacket) packet;
                    // The holder is promoted whether or not the trainer accepted the value. Only
                    // the callback carries the success flag. The wind resistance, wind speed and
                    // wheel circumference responses below follow the same rule.
                    state.rollingResistance.promote();
                    notifySetRollingResistanceResponse(response.isSuccess());
                    break;
                }
                case 67: {
                    SetWindResistancePacket response = (SetWindResistancePacket) packet;
                    state.windResistance.promote();
                    notifySetWindResistanceResponse(response.isSuccess());
                    break;
                }
                case 68: {
                    SetWindSpeedPacket response = (SetWindSpeedPacket) packet;
                    state.windSpeed.promote();
                    notifySetWindSpeedResponse(response.isSuccess());
                    break;
                }
                case 73: {
                    // Reports success without touching any stored state.
                    notifySetRollingResistanceResponse(true);
                    break;
                }
                case 66: {
                    SetWheelCircumferencePacket response = (SetWheelCircumferencePacket) packet;
                    state.wheelCircumference.promote();
                    notifySetWheelCircumferenceResponse(response.isSuccess());
                    break;
                }
                case 52: {
                    InitSpindownPacket response = (InitSpindownPacket) packet;
                    // The success flag doubles as the active marker: a rejected start leaves
                    // spindownActive false and is reported as CONNECTION_ERROR.
                    state.spindownActive = response.isSuccess();
                    if (state.spindownActive) {
                        notifySpindownStarted();
                    } else {
                        notifySpindownFailed(SpinFailure.CONNECTION_ERROR);
                    }
                    break;
                }
                case 55: {
                    ReadModePacket readModePacket = (ReadModePacket) packet;
                    if (readModePacket.isSuccess()) {
                        state.mode = readModePacket.getBikeTrainerMode();
                        notifyReadModeResponse(true, state.mode);
                    } else {
                        notifyReadModeResponse(false, null);
                    }
                    break;
                }
                case 49: {
                    SpindownResultPacket spindownPacket = (SpindownResultPacket) packet;

                    String firmwareRevision = null;
                    String serialNumber = null;

                    // Device info is optional: when the host has no matching source, the firmware
                    // revision and serial number stay null in the result.
                    DeviceInfoSource2 deviceInfo = (DeviceInfoSource2) getHost().findMatch(Telemetry.DataType.DeviceInfo);
                    if (deviceInfo != null) {
                        serialNumber = deviceInfo.readInfo(DeviceInfoSource2.DeviceInfoType.SERIAL_NUMBER);
                        firmwareRevision = deviceInfo.readInfo(DeviceInfoSource2.DeviceInfoType.FIRMWARE_REVISION);
                    }

                    state.spindownResult = new SpinDownResult(spindownPacket.getOffset(),
                            spindownPacket.getTemperature(), spindownPacket.getTime(),
                            firmwareRevision, serialNumber);
                    // The spindown is marked inactive before the outcome is judged, so both the
                    // success and the failure paths end it.
                    state.spindownActive = false;

                    // Both values must be exactly zero for a failure. Time 0 with temperature 0
                    // reports CONTINUED_SPEEDUP_DURING_SPINDOWN, but time 0 with temperature 25
                    // still counts as complete. The result object is stored in either case.
                    if (spindownPacket.getTime() == 0F && spindownPacket.getTemperature() == 0F) {
                        notifySpindownFailed(SpinFailure.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(state.spindownResult);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public float getPower() {
        // Reads under the same lock that processPacket writes under. When the wheelCircumference
        // holder has no value, it returns Float.MIN_VALUE, the smallest positive float, not zero
        // or a negative number.
        synchronized (state) {
            if (state.wheelCircumference.hasValue()) {
                return state.wheelCircumference.get();
            } else {
                return Float.MIN_VALUE;
            }
        }
    }

    /**
     * Empties both sets at once. Tasks already posted still iterate the snapshots they captured.
     */
    @Override
    protected void clearListeners() {
        spindownListeners.clear();
        trainerListeners.clear();
    }

    /**
     * An immutable record of one spindown. The interface exposes only getTime; the offset,
     * temperature, version and serial appear only through toString.
     */
    private static class SpinDownResult implements SpinDownResultTemp {
        final int offset;
        final float temperature;
        final float time;
        final String version;
        final String serial;

        @Override
        public float getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temperature + ", time=" + time + ", version=" + version + ", serial=" + serial + "]";
        }

        private SpinDownResult(int o, float temp, float t, String v, String s) {
            offset = o;
            temperature = temp;
            time = t;
            version = v;
            serial = s;
        }
    }

    /**
     * Mutable state shared across threads. Every field must be read or written only while
     * synchronized on the owning instance.
     */
    private static class TrainerState {
        final ValueHolder<Integer> ergPower = new ValueHolder<>();
        final ValueHolder<Float> resistance = new ValueHolder<>();
        final ValueHolder<Float> grade = new ValueHolder<>();
        final ValueHolder<Float> rollingResistance = new ValueHolder<>();
        final ValueHolder<Float> simulationGrade = new ValueHolder<>();
        final ValueHolder<Float> windResistance = new ValueHolder<>();
        final ValueHolder<Float> windSpeed = new ValueHolder<>();
        final ValueHolder<Integer> standardResistance = new ValueHolder<>();
        final ValueHolder<Float> wheelCircumference = new ValueHolder<>();
        TrainingMode mode;
        boolean spindownActive;
        SpinDownResult spindownResult;
        TrainerStatusPacket lastStatus;
    }
}
