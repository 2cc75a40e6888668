/*
 * Holds a single partial wake lock under one tag and lets callers turn it on or off idempotently.
 * The lock object is created lazily on the first successful acquire and then reused. Every method
 * synchronizes on the holder object, so calls from setHeld into acquire, release and isHeld simply
 * re-enter the same monitor.
 */
package app.device;

import android.content.Context;
import android.os.PowerManager;

import app.logging.Logger;

/**
 * Wrapper to create partial wake lock
 */
public class PartialWakeLock {

    private static class WakeLockRef {
        PowerManager.WakeLock wakeLock;
    }

    private final String logTag;

    private final String tag;
    /**
     * Serves both as the box for the lazily created wake lock and as the monitor that guards it.
     */
    private final WakeLockRef holder = new WakeLockRef();

    public PartialWakeLock(String tag) {
        this.tag = tag;
        logTag = "PowerPartialWakeLock-" + tag;
    }

    public void setHeld(Context android, boolean wantHeld) {
        synchronized (holder) {
            if (isHeld() == wantHeld) {
                Logger.detail(logTag, "acquire", wantHeld, "nothing to do");
            } else if (wantHeld) {
                acquire(android);
            } else {
                release();
            }
        }
    }

    /**
     * Creates the wake lock on first use
     */
    public boolean acquire(Context android) {
        synchronized (holder) {
            // If the system service or newWakeLock yields null, the field stays null and false is
            // returned, so a later call retries creation.
            if (holder.wakeLock == null) {
                PowerManager powerManager = (PowerManager) android.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    Logger.error(logTag, "acquire no PowerManager");
                    return false;
                } else {
                    holder.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                    if (holder.wakeLock == null) {
                        Logger.error(logTag, "acquire newWakeLock FAILED");
                        return false;
                    }
                }
            }

            // Acquiring only when the lock is not already held keeps the platform's reference
            // count at one, so a single release call frees it.
            if (holder.wakeLock.isHeld()) {
                Logger.debug(logTag, "acquire already acquired");
            } else {
                Logger.info(logTag, "acquire");
                holder.wakeLock.acquire();
            }

            return true;
        }
    }

    public boolean isHeld() {
        synchronized (holder) {
            if (holder.wakeLock == null) {
                return false;
            } else {
                return holder.wakeLock.isHeld();
            }
        }
    }

    public void release() {
        synchronized (holder) {
            // Releasing before any acquire only logs a warning instead of touching a lock that
            // does not exist.
            if (holder.wakeLock == null) {
                Logger.warn(logTag, "release never acquired");
            } else if (!holder.wakeLock.isHeld()) {
                Logger.debug(logTag, "release already released");
            } else {
                Logger.info(logTag, "release");
                holder.wakeLock.release();
            }
        }
    }
}
