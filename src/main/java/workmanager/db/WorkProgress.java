package workmanager.db;

import androidx.work.Data;

/**
 * A row of the WorkProgress table: the progress Data of one work spec.
 */
public class WorkProgress {
    public String workSpecId;
    /**
     * The row keeps the Data reference it was given and holds no copy of it.
     */
    public Data progress;

    public WorkProgress(String workSpecId, Data progress) {
        this.workSpecId = workSpecId;
        this.progress = progress;
    }
}
