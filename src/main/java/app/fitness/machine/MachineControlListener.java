/*
 * Callbacks for machine control operations: fetching issues and supported workouts, and sending
 * user data and upload items, each reporting a response code, plus progress updates.
 */
package app.fitness.machine;

import java.util.Collection;
import java.util.List;

public interface MachineControlListener {
    void onGetIssuesProgress(int cnt);

    void onUserDataInEffect();

    void onGetIssuesResult(int rspCode, Collection<MachineIssue> issues);

    void onGetSupportedWorkouts(int rspCode, Integer vendor, List<Integer> workouts);

    void onSendUserDataResult(int rspCode);

    void onSendUploadItemResult(int rspCode, UploadItem item);

    void onSendUploadItemProgress(int progressPercent);
}
