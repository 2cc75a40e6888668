/*
 * Holds the conditions a job needs before it runs: network type, charging, device idle, battery
 * and storage levels, and content URI triggers with their delays. Values come from setters, from a
 * Builder that passes itself to the package constructor, or from a copy of another instance.
 * equals and hashCode both cover all eight fields, so two instances with the same settings match.
 */
package work.jobs;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ContentUriTriggers;
import androidx.work.NetworkType;

public final class Constraints {

    /**
     * Built from an untouched Builder, so every requirement is off, the network is NOT_REQUIRED
     * and both delays are -1. Below SDK 24 the field initializers supply these same values.
     */
    public static final Constraints DEFAULT = new Builder().build();

    @NonNull
    private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

    private boolean requiresCharging;

    private boolean requiresDeviceIdle;

    private boolean requiresBatteryNotLow;

    private boolean requiresStorageNotLow;

    /**
     * -1 is the default here, in the no-argument constructor, and in Builder.
     */
    private long triggerContentUpdateDelay = -1;

    private long triggerMaxContentDelay = -1;

    @NonNull
    private ContentUriTriggers contentUriTriggers = new ContentUriTriggers();
    
    /**
     * Writes the same defaults as the field initializers. requiresDeviceIdle is left out and keeps
     * its initial false.
     */
    public Constraints() {
        this.requiresCharging = false;
        this.requiredNetworkType = NetworkType.NOT_REQUIRED;
        this.requiresBatteryNotLow = false;
        this.requiresStorageNotLow = false;
        this.triggerContentUpdateDelay = -1;
        this.triggerMaxContentDelay = -1;
        this.contentUriTriggers = new ContentUriTriggers();
    }

    public ContentUriTriggers getContentUriTriggers() {
        return contentUriTriggers;
    }

    @NonNull
    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public long getTriggerContentUpdateDelay() {
        return triggerContentUpdateDelay;
    }

    public long getTriggerMaxContentDelay() {
        return triggerMaxContentDelay;
    }

    /**
     * True only when at least one trigger has been added, because a new ContentUriTriggers is
     * empty.
     */
    public boolean hasContentUriTriggers() {
        return contentUriTriggers.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Constraints that = (Constraints) o;

        if (requiresCharging != that.requiresCharging) {
            return false;
        }
        if (requiresDeviceIdle != that.requiresDeviceIdle) {
            return false;
        }
        if (requiresBatteryNotLow != that.requiresBatteryNotLow) {
            return false;
        }
        if (requiresStorageNotLow != that.requiresStorageNotLow) {
            return false;
        }
        if (triggerContentUpdateDelay != that.triggerContentUpdateDelay) {
            return false;
        }
        if (triggerMaxContentDelay != that.triggerMaxContentDelay) {
            return false;
        }
        if (requiredNetworkType != that.requiredNetworkType) {
            return false;
        }
        // The triggers are compared with their own equals, so two separate but equal trigger sets
        // still match.
        return contentUriTriggers.equals(that.contentUriTriggers);
    }

    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public boolean requiresCharging() {
        return requiresCharging;
    }

    public boolean requiresDeviceIdle() {
        return requiresDeviceIdle;
    }

    @Override
    public int hashCode() {
        int result = requiredNetworkType.hashCode();
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (requiresDeviceIdle ? 1 : 0);
        result = 31 * result + (requiresBatteryNotLow ? 1 : 0);
        result = 31 * result + (requiresStorageNotLow ? 1 : 0);
        // Each 64-bit delay is folded into an int by XOR of its high and low halves. For -1, the
        // result is 0xFFFFFFFF00000000, which casts to 0.
        result = 31 * result + (int) (triggerContentUpdateDelay ^ (triggerContentUpdateDelay >>> 32));
        result = 31 * result + (int) (triggerMaxContentDelay ^ (triggerMaxContentDelay >>> 32));
        result = 31 * result + contentUriTriggers.hashCode();
        return result;
    }

    public boolean requiresStorageNotLow() {
        return requiresStorageNotLow;
    }

    /**
     * Stores the given object itself, so later changes to it show in this instance and in
     * hasContentUriTriggers.
     */
    public void setContentUriTriggers(@NonNull ContentUriTriggers contentUriTriggers) {
        this.contentUriTriggers = contentUriTriggers;
    }

    public void setRequiredNetworkType(@NonNull NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public void setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
        this.requiresBatteryNotLow = requiresBatteryNotLow;
    }

    public void setRequiresCharging(boolean requiresCharging) {
        this.requiresCharging = requiresCharging;
    }

    public void setRequiresDeviceIdle(boolean requiresDeviceIdle) {
        this.requiresDeviceIdle = requiresDeviceIdle;
    }

    public void setRequiresStorageNotLow(boolean requiresStorageNotLow) {
        this.requiresStorageNotLow = requiresStorageNotLow;
    }

    public void setTriggerContentUpdateDelay(final long triggerContentUpdateDelay) {
        this.triggerContentUpdateDelay = triggerContentUpdateDelay;
    }

    public void setTriggerMaxContentDelay(final long triggerMaxContentDelay) {
        this.triggerMaxContentDelay = triggerMaxContentDelay;
    }

    /**
     * Used by Builder.build, and copies each builder field as it stands.
     */
    Constraints(Builder builder) {
        requiresCharging = builder.requiresCharging;
        requiresDeviceIdle = builder.requiresDeviceIdle;
        requiredNetworkType = builder.requiredNetworkType;
        requiresBatteryNotLow = builder.requiresBatteryNotLow;
        requiresStorageNotLow = builder.requiresStorageNotLow;
        // Below SDK 24 the builder's triggers and delays are ignored, and the defaults remain: an
        // empty trigger set and -1.
        if (Build.VERSION.SDK_INT >= 24) {
            contentUriTriggers = builder.contentUriTriggers;
            triggerContentUpdateDelay = builder.triggerContentUpdateDelay;
            triggerMaxContentDelay = builder.triggerMaxContentDelay;
        }
    }

    public Constraints(@NonNull Constraints other) {
        requiresCharging = other.requiresCharging;
        requiresDeviceIdle = other.requiresDeviceIdle;
        requiredNetworkType = other.requiredNetworkType;
        requiresBatteryNotLow = other.requiresBatteryNotLow;
        requiresStorageNotLow = other.requiresStorageNotLow;
        // The trigger object is shared with other, so changes made through either instance show in
        // both.
        contentUriTriggers = other.contentUriTriggers;
    }

    /**
     * Only the network type has a setter here. The other fields are package-private and start at
     * the same defaults as Constraints.
     */
    public static final class Builder {

        boolean requiresCharging = false;
        boolean requiresDeviceIdle = false;
        @NonNull
        NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        boolean requiresBatteryNotLow = false;
        boolean requiresStorageNotLow = false;
        long triggerContentUpdateDelay = -1;
        long triggerMaxContentDelay = -1;
        @NonNull
        ContentUriTriggers contentUriTriggers = new ContentUriTriggers();

        @NonNull
        public Constraints build() {
            // Each call makes a new Constraints from the builder's current values, so one builder
            // can yield several instances.
            return new Constraints(this);
        }

        @NonNull
        public Builder setRequiredNetworkType(@NonNull NetworkType requiredNetworkType) {
            this.requiredNetworkType = requiredNetworkType;
            return this;
        }
    }
}
