/*
 * Callbacks for workout events: emergency-call cancellation, remote workout commands and their
 * responses, display-value and status request results, transfer start and stop, workout data and
 * samples, status updates and deletions.
 */
package app.model;

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import model.SetStatusResult;
import model.WorkoutSample;
import model.WorkoutStatusInfo;
import protocol.status.ResponseStatus;

public interface WorkoutListener {

    void onCancelEmergencyCall();

    void onEmergencyCancelState(boolean cancelled);

    void onRemoteWorkoutCmdEvent(int eventType);

    void onRemoteWorkoutCmdRsp(int eventType, int status);

    void onSetDisplayValuesRsp(int requestId, int resultCode);

    void onSetWorkoutStatusRsp(SetStatusResult result);

    void onStartTransferRsp(int workoutId, long relTimeMs, ResponseStatus result);

    void onStopTransferRsp(int workoutId, ResponseStatus result);

    /**
     * Version 1 data carries one value per call, keyed by workout number, data type, average type
     * and lap index; lapIndex and value are boxed, so they can be null.
     */
    void onWorkoutDataV1(int workoutNum, CruxDataType dataType, CruxAvgType avgType, Integer lapIndex, Double value);

    void onWorkoutDataV2(int requestId, CruxBoltWorkoutData data);

    void onWorkoutDataV2Rsp(int requestId, boolean accepted);

    void onWorkoutSample(int transferId, WorkoutSample sample);

    void onWorkoutStatus(WorkoutStatusInfo status);

    void onWorkoutsDeleted(int[] workoutIds);
}
