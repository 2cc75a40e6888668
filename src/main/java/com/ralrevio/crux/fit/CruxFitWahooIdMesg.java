/*
 * Wraps a native message handle that holds a device id, a standard workout type and a workout id,
 * each read by a static native call on mCppObj. The handle is passed to crux_free when the wrapper
 * is destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitWahooIdMesg extends CruxObject implements ICruxFitWahooIdMesg {

    private static final String TAG = "CruxFitWahooIdMesg";

    public CruxFitWahooIdMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    // --------------------------------------------------------------------------------
    // Getter(s)
    // --------------------------------------------------------------------------------

    @Nullable
    @Override
    public String getDeviceId() {
        // Returned as-is from native code and may be null.
        return get_device_id(mCppObj);
    }

    @Nullable
    @Override
    public Integer getStdWorkoutType() {
        int rawValue = get_std_workout_type(mCppObj);
        // 0xFFFF maps to null; other values are returned unscaled.
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Integer getWorkoutId() {
        int rawValue = get_workout_id(mCppObj);
        // A signed 32-bit field in which only 0x7FFFFFFF maps to null, so negative ids pass
        // through unchanged.
        return CruxFitValid.sint32(rawValue);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // --------------------------------------------------------------------------------
    // Native Methods
    // --------------------------------------------------------------------------------

    // getters
    private static native String get_device_id(long cppObj);
    private static native int get_std_workout_type(long cppObj);
    private static native int get_workout_id(long cppObj);
}
