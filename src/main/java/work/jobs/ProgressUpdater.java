/*
 * Updates the progress of the work with the given UUID to the given Data, and returns a
 * ListenableFuture with no result value.
 */
package work.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;

import java.util.UUID;

import com.google.common.util.concurrent.ListenableFuture;

public interface ProgressUpdater {
    
    ListenableFuture<Void> updateProgress(
            @NonNull Context context,
            @NonNull UUID workId,
            @NonNull Data data);
}
