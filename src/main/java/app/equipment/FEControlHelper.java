/*
 * Handles the fitness-equipment control channel. On connect it registers the FEControl capability
 * and sends a features request. processPacket routes each reply by packet type into a shared State
 * that caches features, simulation settings, per-parameter pages and the workout control state,
 * holding the State lock while it does so. Each reply is then posted to the listeners on the
 * handler. A failed get still notifies listeners, passing whatever value was cached earlier (null
 * if none). Set-value status replies are forwarded without touching State.
 */
package app.equipment;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;

import app.fitness.machine.ControlError;
import machine.ControlFeatures;
import app.fitness.machine.GetResult;
import app.fitness.machine.ParameterSource;
import app.fitness.machine.ParameterType;
import app.fitness.machine.SimSettings;
import app.fitness.machine.WorkoutCommand;
import app.fitness.machine.WorkoutEventListener;

import app.logging.Logger;

import app.sensor2.ControlPointHelper;

import controlpoint.CccprPacket;
import controlpoint.GetControlFeaturesPacket;
import controlpoint.GetIndoorBikeValueSettingsPacket;
import controlpoint.SetValuePacket;
import controlpoint.WorkoutControlPacket;

/**
 * Helper that Manages FE Control
 * 
 */
public class FEControlHelper extends ControlPointHelper {

    public FEControlHelper(ControlPointHelper.ControlPointHost host) {
        // The constant handed to the superclass is fixed, so every instance uses the same value.
        super(host, 57384);
    }

    @Override
    protected void clearListeners() {
        // Once the set is empty, every notify method returns before posting anything.
        fitnessEquipmentListeners.clear();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private final CopyOnWriteArraySet<WorkoutEventListener> fitnessEquipmentListeners = new CopyOnWriteArraySet<>();

    @Override
    protected void onConnected() {
        // Base connection setup runs first, then the capability is registered, then the features
        // request is sent; its reply comes back later as packet type 244.
        super.onConnected();
        registerCapability(Telemetry.DataType.FEControl);
        requestFeatures();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(Packet packet) {
        // Packet types not listed here are ignored.
        switch (packet.getType()) {
            case 244:
                // Locking on state makes the cache update and the notification one step with
                // respect to other packets that touch the same cache.
                synchronized (state) {
                    GetControlFeaturesPacket p = (GetControlFeaturesPacket) packet;
                    boolean isSuccess = p.isSuccess();

                    // Only a successful reply replaces the cached features; a failure keeps the
                    // previous object.
                    if (isSuccess) {
                        state.features = p;
                    }

                    // Example: a success followed by a failure reports GET_FAILED together with
                    // the features from the earlier success.
                    notifyFeatures(isSuccess ? GetResult.GET_SUCCESS : GetResult.GET_FAILED, state.features);
                }
                break;

            case 253:
                synchronized (state) {
                    GetIndoorBikeValueSettingsPacket p = (GetIndoorBikeValueSettingsPacket) packet;
                    boolean isSuccess = p.isSuccess();

                    if (isSuccess) {
                        // The packet's values are copied into a SimSettingsData, which becomes the
                        // cached settings.
                        state.simSettings = new SimSettingsData(p);
                    }

                    notifySimSettings(isSuccess ? GetResult.GET_SUCCESS : GetResult.GET_FAILED, state.simSettings);
                }
                break;

            // These five types share one path, and each packet must be both a CccprPacket and a
            // ParameterSource or the casts throw ClassCastException.
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
                synchronized (state) {
                    CccprPacket p = (CccprPacket) packet;
                    ParameterSource ps = (ParameterSource) p;
                    boolean isSuccess = p.isSuccess();

                    ParameterType parameterType = ps.getParameter();

                    if (isSuccess) {
                        // The map holds one entry per ParameterType, so a later success for the
                        // same type replaces the earlier one.
                        state.pages.put(parameterType, ps);
                    }

                    // A failed reply reports whatever is cached for that type, which is null if
                    // that type never succeeded.
                    notifyPageData(isSuccess ? GetResult.GET_SUCCESS : GetResult.GET_FAILED, parameterType, state.pages.get(parameterType));
                }
                break;

            // Set-value replies are neither locked nor cached; only the parameter and the mapped
            // status are passed on.
            case 246: {
                SetValuePacket p = (SetValuePacket) packet;
                ParameterType parameterType = p.getValue();
                ControlError errorCode = CccprPacket.StatusMapper.toStatus(p.getCode());

                notifyControlStatus(parameterType, errorCode);
                break;
            }
            case 247:
                synchronized (state) {
                    WorkoutControlPacket p = (WorkoutControlPacket) packet;
                    WorkoutCommand workoutCommand = p.getState();
                    ControlError code = CccprPacket.StatusMapper.toStatus(p.getCode());

                    // A null mapped status counts as success, and only then is the control state
                    // updated; the response is forwarded either way.
                    if (code == null) {
                        state.controlState = workoutCommand;
                    }

                    notifyControlResponse(workoutCommand, code);
                }
                break;

        }
    }

    public boolean requestFeatures() {
        Logger.d("FEControlHelper", "sendGetFEControlFeatures");
        // The second argument is the same type number that processPacket handles as the features
        // reply. The boolean only reports whether the write was accepted and does not wait for
        // that reply.
        return executeWriteByte(GetControlFeaturesPacket.getOpCode(), 244).isCommandOk();
    }

    /**
     * Holds the last successful values. processPacket reads and writes it only while holding its
     * monitor.
     */
    private static class State {
        ControlFeatures features;
        SimSettings simSettings;
        WorkoutCommand controlState;
        final EnumMap<ParameterType, ParameterSource> pages = new EnumMap<>(ParameterType.class);
    }

    /**
     * This object is both the cache and the lock used in processPacket.
     */
    private final State state = new State();

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // WorkoutEventListener Listeners
    // ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void notifyFeatures(final GetResult result, final ControlFeatures features) {
        // Callbacks are posted to the handler, so they run later on its thread after the caller's
        // lock is released. Iterating the copy-on-write set walks a snapshot, so listeners added
        // or removed meanwhile cause no error.
        if (fitnessEquipmentListeners.isEmpty()) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (WorkoutEventListener listener : fitnessEquipmentListeners) {
                    // Feature results are delivered through onConnectionResult.
                    listener.onConnectionResult(result, features);
                }
            }
        });
    }

    private void notifySimSettings(final GetResult result, final SimSettings settings) {
        // Follows the same early-return and post pattern, delivering through onSessionResult.
        if (fitnessEquipmentListeners.isEmpty()) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (WorkoutEventListener listener : fitnessEquipmentListeners) {
                    listener.onSessionResult(result, settings);
                }
            }
        });
    }

    private void notifyPageData(final GetResult result, final ParameterType parameterType, final ParameterSource parameterSource) {
        // Delivers the parameter type together with its cached source, which may be null, through
        // onGetResult.
        if (fitnessEquipmentListeners.isEmpty()) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (WorkoutEventListener listener : fitnessEquipmentListeners) {
                    listener.onGetResult(result, parameterType, parameterSource);
                }
            }
        });
    }

    private void notifyControlStatus(final ParameterType parameterType, final ControlError errorCode) {
        // Listeners get the mapped status exactly as it is, including null.
        if (fitnessEquipmentListeners.isEmpty()) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (WorkoutEventListener listener : fitnessEquipmentListeners) {
                    listener.onParameterError(parameterType, errorCode);
                }
            }
        });
    }

    private void notifyControlResponse(final WorkoutCommand workoutCommand, final ControlError errorCode) {
        // onCommandError is called for every workout control reply, including ones whose status is
        // null.
        if (fitnessEquipmentListeners.isEmpty()) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                for (WorkoutEventListener listener : fitnessEquipmentListeners) {
                    listener.onCommandError(workoutCommand, errorCode);
                }
            }
        });
    }

    /**
     * Maps the packet's min and max pairs into four entries; only the first two carry an increment,
     * the others get null.
     */
    private class SimSettingsData implements SimSettings {
        private final SimSettingsEntry windSpeed;
        private final SimSettingsEntry grade;
        private final SimSettingsEntry rollingResistance;
        private final SimSettingsEntry windResistance;

        public SimSettingsData(GetIndoorBikeValueSettingsPacket p) {
            // Each entry takes the packet's max as value, its min as scale, and its increment as
            // offset.
            this.windSpeed = new SimSettingsEntry(p.getMaxWind(), p.getMinWind(), p.getIncremWind());
            this.grade = new SimSettingsEntry(p.getMaxGrd(), p.getMinGrd(), p.getIncremGrd());
            // Rolling resistance and wind resistance get a null offset.
            this.rollingResistance = new SimSettingsEntry(p.getMaxCrr(), p.getMinCrr(), null);
            this.windResistance = new SimSettingsEntry(p.getMaxCw(), p.getMinCw(), null);
        }
    }

    /**
     * Every entry reports INDOOR_BIKE_SIM_SETTINGS, whichever setting it holds.
     */
    private class SimSettingsEntry implements ParameterSource {
        private final double value;
        private final double scale;
        /**
         * Boxed so that it can hold null for the two entries without an increment.
         */
        private final Double offset;

        public SimSettingsEntry(double val, double sca, Double ofs) {
            value = val;
            scale = sca;
            offset = ofs;
        }

        @Override
        public ParameterType getParameter() {
            return ParameterType.INDOOR_BIKE_SIM_SETTINGS;
        }

    }
}
