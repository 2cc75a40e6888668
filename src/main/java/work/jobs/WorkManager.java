/*
 * Entry point for scheduling work. The static getInstance and initialize hand off to
 * WorkManagerImpl, and subclasses supply enqueueAll and cancellation by tag.
 */
package work.jobs;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Operation;

import java.util.Collections;
import java.util.List;

import workmanager.impl.WorkManagerImpl;

@SuppressLint("AddedAbstractMethod")
public abstract class WorkManager {
    
    protected WorkManager() {}

    public static WorkManager getInstance(Context context) {
        return WorkManagerImpl.getInstance(context);
    }

    public static void initialize(Context context, Configuration configuration) {
        WorkManagerImpl.initialize(context, configuration);
    }

    public final Operation enqueue(WorkRequest work) {
        // A single request goes through enqueueAll as a one-element immutable list, so subclasses
        // handle only the list form.
        return enqueueAll(Collections.singletonList(work));
    }

    public abstract Operation enqueueAll(List<? extends WorkRequest> requests);

    public abstract Operation cancelAllWorkByTag(String tag);
}
