/*
 * Feeds heart-rate samples to a native relative-effort accumulator, which is created with the
 * user's maximum heart rate and a power-meter flag. After each accepted sample, the running effort
 * value is reported to the subclass callback. Samples whose time delta is outside 1 to 29,999 ms
 * are logged and dropped without reaching native code.
 */
package com.ralrevio.crux.processors;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import app.logging.Logger;

/**
 * Calculates relative effort from Heartrate.
 */
public abstract class CruxProcessorRelativeEffort extends CruxObject {

    private static final String TAG = "CruxProcessorRelativeEffort";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxProcessorRelativeEffort(int userMaxHeartRate, boolean hasPowerMeter) {
        super();
        initCppObj(create_cpp_obj(userMaxHeartRate, hasPowerMeter));
    }

    public void addHeartrateData(int sdid, long timeMs, long timeDeltaMs, double hr) {
        // Rejects non-positive deltas and deltas of 30 s or more; for example, 30000 is dropped
        // and 29999 is accepted.
        if (timeDeltaMs <= 0 || 30_000 <= timeDeltaMs) {
            Logger.logValue(TAG, "addHeartrateData invalid deltaMs", timeDeltaMs);
            return;
        }
        // hr is narrowed to float for the native call; sdid and timeMs are only passed through to
        // the callback.
        final int relEffort = add_heartbeats(mCppObj, timeDeltaMs, (float) hr);
        onRelativeEffort(sdid, timeMs, relEffort);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    protected abstract void onRelativeEffort(int sdid, long timeMs, int relEffort);

    //
    // Native
    //

    private native long create_cpp_obj(int userMaxHeartRate, boolean hasPowerMeter);

    private native void destroy_cpp_obj(long cppObj);

    private native int add_heartbeats(
            long mCppObj,
            long timeDeltaMs,
            float hr);
}
