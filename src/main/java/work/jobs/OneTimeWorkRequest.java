/*
 * A work request that runs once. Its Builder sets the input merger on the spec, and buildInternal
 * checks backoff against idle mode. The constructor then takes the builder's current id, spec and
 * tags.
 */
package work.jobs;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

public final class OneTimeWorkRequest extends WorkRequest {

    /**
     * Package-private constructor for OneTimeWorkRequest.Builder.
     */
    OneTimeWorkRequest(@NonNull OneTimeWorkRequest.Builder builder) {
        super(builder.workId, builder.workSpec, builder.tags);
    }

    @NonNull
    public static OneTimeWorkRequest create(@NonNull Class<? extends ListenableWorker> workerClass) {
        return new OneTimeWorkRequest.Builder(workerClass).build();
    }

    public static final class Builder extends WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> {

        public Builder(@NonNull Class<? extends ListenableWorker> workerClass) {
            super(workerClass);
            // Records OverwritingInputMerger by class name on the spec of every builder made this
            // way.
            workSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
        }

        @NonNull
        @Override
        OneTimeWorkRequest.Builder self() {
            return this;
        }

        @NonNull
        @Override
        OneTimeWorkRequest buildInternal() {
            // A builder with backoffCriteriaSet true and constraints that require device idle
            // throws here. This check runs before the expedited checks in the base build.
            if (backoffCriteriaSet && workSpec.constraints.requiresDeviceIdle()) {
                throw new IllegalArgumentException(
                        "Cannot set backoff criteria on an idle mode job");
            }
            return new OneTimeWorkRequest(this);
        }
    }
}
