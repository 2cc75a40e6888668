/*
 * Base for work requests, each holding an id, a WorkSpec and tags. Its Builder creates a random id
 * and a spec named after the worker class, and collects settings on that spec. build asks the
 * subclass for the request, checks expedited limits, and then starts a fresh id and a new WorkSpec
 * made from the old one, so the same builder can build again.
 */
package work.jobs;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import workmanager.db.WorkSpec;

public abstract class WorkRequest {

    private UUID workId;

    private WorkSpec workSpec;
    
    private Set<String> tags;

    protected WorkRequest(@NonNull UUID workId, @NonNull WorkSpec workSpec, @NonNull Set<String> tags) {
        this.workId = workId;
        this.workSpec = workSpec;
        this.tags = tags;
    }

    /**
     * @return the work id as a string.
     */
    @NonNull
    public String getStringId() {
        return workId.toString();
    }
    
    /** The set of tags associated with this WorkRequest. */
    public Set<String> getTags() {
        return tags;
    }
    
    public WorkSpec getWorkSpec() {
        return workSpec;
    }

    public abstract static class Builder<B extends WorkRequest.Builder<?, ?>, W extends WorkRequest> {
        boolean backoffCriteriaSet = false;

        UUID workId;
        WorkSpec workSpec;

        Set<String> tags = new HashSet<>();
        Class<? extends ListenableWorker> workerClass;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workId = UUID.randomUUID();
            this.workerClass = workerClass;
            this.workSpec = new WorkSpec(workId.toString(), workerClass.getName());
            // Every request is tagged with its worker class name, so tags is never empty. Adding
            // an existing tag changes nothing, since tags is a HashSet.
            addTag(workerClass.getName());
        }
        
        /** Adds a tag for the WorkRequest (in addition to its default tag of the Worker's name). */
        public final B addTag(String tag) {
            tags.add(tag);
            return self();
        }
        
        public final W build() {
            // The subclass builds first, so its checks run before the ones below, and the request
            // keeps the current id and spec.
            W returnValue = buildInternal();

            Constraints constraints = workSpec.constraints;
            // Content URI triggers count only on SDK 24 and above. For example, an expedited spec
            // whose constraints require charging throws below, while one that needs only a network
            // type does not.
            boolean hasUnsupportedConstraints = (Build.VERSION.SDK_INT >= 24 && constraints.hasContentUriTriggers())
                    || constraints.requiresBatteryNotLow()
                    || constraints.requiresCharging()
                    || constraints.requiresDeviceIdle();
            if (workSpec.expedited) {
                if (hasUnsupportedConstraints) {
                    throw new IllegalArgumentException("Expedited jobs only support network and storage constraints");
                }
                if (workSpec.initialDelay > 0L) {
                    throw new IllegalArgumentException("Expedited jobs cannot be delayed");
                }
            }

            // Create a new id and WorkSpec for any subsequent WorkRequest.
            workId = UUID.randomUUID();
            // This runs after the request is built, so returnValue keeps the old id while the next
            // build gets a new id and spec.
            workSpec = new WorkSpec(workSpec);
            workSpec.id = workId.toString();

            return returnValue;
        }

        @NonNull
        abstract B self();

        @NonNull
        abstract W buildInternal();

        @NonNull
        public final B setConstraints(@NonNull Constraints constraints) {
            // Replaces the spec's constraints with the given object as it is, and build checks
            // these.
            workSpec.constraints = constraints;
            return self();
        }
        
        @NonNull
        public final B setInputData(@NonNull Data inputData) {
            workSpec.input = inputData;
            return self();
        }
    }
}
