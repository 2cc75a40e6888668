/*
 * Bridges the app's work.jobs.WorkManager API onto the androidx.work runtime. Each WorkRequest's
 * WorkSpec is rebuilt as a OneTimeWorkRequest with the same worker class, input, constraints,
 * initial delay, expedited flag and tags, and the whole batch is enqueued in one runtime call. One
 * wrapper is held in a static field. getInstance creates it lazily around the runtime's instance.
 * initialize first initializes the runtime with a Configuration and then replaces the held wrapper
 * with one around that runtime.
 */
package workmanager.impl;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import work.jobs.Constraints;
import work.jobs.WorkManager;
import work.jobs.WorkRequest;
import workmanager.db.WorkSpec;

/**
 * The WorkManager behind work.jobs.WorkManager: hands each request on to the androidx.work runtime.
 */
public class WorkManagerImpl extends WorkManager {

    /**
     * Both static accessors are synchronized on the class, so lazy creation and replacement of
     * this field cannot interleave.
     */
    private static WorkManagerImpl instance;

    private final androidx.work.WorkManager runtime;

    private WorkManagerImpl(androidx.work.WorkManager runtime) {
        this.runtime = runtime;
    }

    public static synchronized WorkManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new WorkManagerImpl(androidx.work.WorkManager.getInstance(context));
        }
        return instance;
    }

    public static synchronized void initialize(Context context, Configuration configuration) {
        androidx.work.WorkManager.initialize(context, configuration);
        instance = new WorkManagerImpl(androidx.work.WorkManager.getInstance(context));
    }

    @Override
    public Operation enqueueAll(List<? extends WorkRequest> requests) {
        // Every request is converted before anything is enqueued, so one unresolvable worker class
        // throws and leaves the whole batch unsubmitted.
        List<OneTimeWorkRequest> runtimeRequests = new ArrayList<>();
        for (WorkRequest request : requests) {
            runtimeRequests.add(toRuntimeRequest(request));
        }
        return runtime.enqueue(runtimeRequests);
    }

    @Override
    public Operation cancelAllWorkByTag(String tag) {
        return runtime.cancelAllWorkByTag(tag);
    }

    /**
     * Class.forName needs the fully qualified name of a ListenableWorker subclass. A missing class
     * is rethrown as IllegalArgumentException. A class that is not such a subclass makes
     * asSubclass throw ClassCastException.
     */
    private static OneTimeWorkRequest toRuntimeRequest(WorkRequest request) {
        WorkSpec workSpec = request.getWorkSpec();
        Class<? extends ListenableWorker> workerClass;
        try {
            workerClass = Class.forName(workSpec.workerClassName).asSubclass(ListenableWorker.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Constraints constraints = workSpec.constraints;
        // Maps the app's Constraints onto the runtime builder field by field: network type,
        // charging, battery not low, storage not low and device idle.
        androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(constraints.getRequiredNetworkType())
                .setRequiresCharging(constraints.requiresCharging())
                .setRequiresBatteryNotLow(constraints.requiresBatteryNotLow())
                .setRequiresStorageNotLow(constraints.requiresStorageNotLow())
                .setRequiresDeviceIdle(constraints.requiresDeviceIdle());
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(workerClass)
                .setInputData(workSpec.input)
                .setConstraints(constraintsBuilder.build())
                .setInitialDelay(workSpec.initialDelay, TimeUnit.MILLISECONDS);
        // With this policy, once the expedited quota is used up the runtime runs the work as
        // ordinary work instead of rejecting it.
        if (workSpec.expedited) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        // The tags are carried over so that cancelAllWorkByTag can reach this work later.
        for (String tag : request.getTags()) {
            builder.addTag(tag);
        }
        return builder.build();
    }
}
