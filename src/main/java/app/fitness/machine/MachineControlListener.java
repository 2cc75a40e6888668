package app.fitness.machine;

import java.util.Collection;
import java.util.List;

/**
 * Callbacks carrying an int first argument plus an optional payload for that event.
 */
public interface MachineControlListener {
    void onGetIssuesProgress(int i);

    void onUserDataInEffect();

    void onGetIssuesResult(int i, Collection<MachineIssue> collection);

    void onGetSupportedWorkouts(int i, Integer num, List<Integer> list);

    void onSendUserDataResult(int i);

    void onSendUploadItemResult(int i, UploadItem uploadItem);

    void onSendUploadItemProgress(int i);
}
