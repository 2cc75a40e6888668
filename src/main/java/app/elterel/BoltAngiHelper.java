/*
 * Adds a feature-gated BoltAngi capability on top of the base characteristic helper and relays
 * emergency-cancel and workout events to registered listeners. On connection the base handling
 * runs, then the capability is registered only when feature 24 is enabled. Each notify method
 * returns early when there are no listeners, and otherwise posts one task through the inherited
 * handler that calls every listener. setEmergencyState keeps the last cancel state and forwards
 * only changes.
 */
package app.elterel;

import app.feature.Telemetry.DataType;
import app.device.FeatureSupport;
import app.logging.Logger;
import app.sensor2.CharacteristicHelper;
import app.model.WorkoutListener;
import model.WorkoutStatusInfo;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.concurrent.CopyOnWriteArraySet;

public class BoltAngiHelper extends CharacteristicHelper {
    private static final String TAG = "ElteRelHelper";

    /**
     * A null value means no state has been recorded yet, so the first setEmergencyState call
     * always notifies.
     */
    private static class EmergencyState {
         Boolean cancelled = null;
    }

    public interface Callbacks extends HostDevice {;}

    private final EmergencyState emergencyState = new EmergencyState();

    /**
     * Iteration sees a snapshot, so listeners added or removed while a posted task is delivering
     * do not disturb the loop; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<WorkoutListener> listeners = new CopyOnWriteArraySet<>();

    public BoltAngiHelper(Callbacks host) {
        super(host);
    }

    @Override
    protected void onConnected() {
        Logger.debug(TAG, "onDeviceConnected");

        super.onConnected();

        // 24 is the BOLT_SPECIALIZED_ANGI feature
        if (FeatureSupport.isFeatureEnabled(24)) {
            DataType dataType = DataType.BoltAngi;
            registerCapability(dataType);
        } else {
            Logger.info(TAG, "onDeviceConnected Feature BOLT_SPECIALIZED_ANGI not enabled");
        }
    }

    @Override
    protected Callbacks getHost() {
        // Narrows the base host to the Callbacks type the constructor received.
        return (Callbacks) super.getHost();
    }

    //region Listeners

    protected void notifyCancelEmergencyCall() {
        Logger.debug(TAG, "notifyNotifEventCancelEmergencyCall");

        if (listeners.isEmpty()) {
            return;
        }

        // Delivery is deferred through the handler, so listeners run after this method returns
        // rather than on the caller's stack.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onCancelEmergencyCall();
                }
            }
        });
    }

    protected void notifyEmergencyCancelState(final boolean cancelled) {
        Logger.debug(TAG, "notifyNotifEventCancelEmergencyCall");

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onEmergencyCancelState(cancelled);
                }
            }
        });
    }

    protected void notifyWorkoutDataV1(final int neededFields,
                                       final CruxDataType cruxDataType,
                                       final CruxAvgType cruxAvgType,
                                       final Integer beforeSet,
                                       final Double afterSet) {
        Logger.debug(TAG, "notifyWorkoutDataV1");

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutDataV1(neededFields, cruxDataType, cruxAvgType, beforeSet, afterSet);
                }
            }
        });
    }

    protected void notifyWorkoutStatus(final WorkoutStatusInfo workoutStatus) {
        Logger.debug(TAG, "notifyWorkoutStatus");

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : listeners) {
                    listener.onWorkoutStatus(workoutStatus);
                }
            }
        });
    }

    //endregion

    // Notifies listeners only when the state actually changes
    void setEmergencyState(boolean cancelled) {
        // Locking makes the compare-and-set atomic, so two concurrent calls with the same value
        // produce one notification.
        synchronized (emergencyState) {
            // The null check comes first so the Boolean is never unboxed while null; for calls
            // true, true, false, listeners are notified twice.
            if (emergencyState.cancelled == null || emergencyState.cancelled != cancelled) {
                emergencyState.cancelled = cancelled;
                notifyEmergencyCancelState(cancelled);
            }
        }
    }

    @Override
    protected void clearListeners() {
        // The stored emergency state is not reset here, so a later call repeating the last value
        // still notifies nobody.
        listeners.clear();
    }

    /**
     * Packets passed here are ignored and produce no listener event.
     */
    @Override
    public void processPacket(Packet packet) {

    }
}
