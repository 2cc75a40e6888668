/*
 * Reads the values of a workout period held in native memory, through a handle that is passed in
 * rather than created here. Each getter forwards mCppObj to a static native call. The Float
 * getters turn a Float.MAX_VALUE default into null to signal a missing value. Whether the native
 * period is freed on destruction depends on the ownership flag given to the constructor.
 */
package com.ralrevio.crux.workout;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;

/**
 * Crux data associated with a native workout period
 */
public class CruxWorkoutPeriod extends CruxObject {
    private static final String TAG = "CruxWorkoutPeriod";

    /**
     * When false, the native period belongs to another owner, and onDestroyCppObj leaves it alone.
     */
    private final boolean mTakeMemoryOwnership;

    public CruxWorkoutPeriod(long cCruxWorkoutPeriodId, boolean takeMemoryOwnership) {
        initCppObj(cCruxWorkoutPeriodId);
        mTakeMemoryOwnership = takeMemoryOwnership;
    }

    public CruxPeriodType getCruxPeriodType() {
        CruxPeriodType t = CruxPeriodType.fromCode(get_crux_period_type(mCppObj));
        // Falls back to WORKOUT when fromCode returns null for the native code.
        return t != null ? t : CruxPeriodType.WORKOUT;
    }

    public int getCruxWorkoutType() {
        return get_workout_type(mCppObj);
    }

    public long getStartTimeMs() {
        return get_start_time_ms(mCppObj);
    }

    public long getDurationActiveMs() {
        return get_duration_active_ms(mCppObj);
    }

    public long getDurationTotalMs() {
        return get_duration_total_ms(mCppObj);
    }

    public long getDurationPausedMs() {
        // Derived from two native reads: a total of 3,600,000 ms with 3,000,000 ms active gives
        // 600,000 ms paused.
        return getDurationTotalMs() - getDurationActiveMs();
    }

    public int getSessionIndex() {
        Float index = getValue(CruxDataType.SESSION_INDEX);
        // A missing index reads as 0. Present values are truncated by intValue, so 2.9 becomes 2.
        return index != null ? index.intValue() : 0;
    }

    public int getLapIndex() {
        Float index = getValue(CruxDataType.LAP_INDEX);
        return index != null ? index.intValue() : 0;
    }

    //
    // Period CruxDataType values
    //

    public Float getValue(CruxDataType cruxDataType) {
        // Float.MAX_VALUE is the missing-value sentinel, so a stored value equal to it also comes
        // back as null.
        float value = getValue(cruxDataType, CruxAvgType.LAST, Float.MAX_VALUE);
        return (value != Float.MAX_VALUE) ? value : null;
    }

    public Float getValue(CruxDataType cruxDataType, CruxAvgType cruxAvgType) {
        float value = getValue(cruxDataType, cruxAvgType, Float.MAX_VALUE);
        return (value != Float.MAX_VALUE) ? value : null;
    }

    public float getValue(CruxDataType cruxDataType, CruxAvgType cruxAvgType, float defaultValue) {
        int cruxDataType_code = cruxDataType.getCode();
        int cruxAvgType_code = cruxAvgType.getCode();
        return get_value(mCppObj, cruxDataType_code, cruxAvgType_code, defaultValue);
    }

    /**
     * Shorthand for the LAST average type with a default chosen by the caller.
     */
    public float getValue(CruxDataType cruxDataType, float defaultValue) {
        int cruxDataType_code = cruxDataType.getCode();
        int cruxAvgType_code = CruxAvgType.LAST.getCode();
        return get_value(mCppObj, cruxDataType_code, cruxAvgType_code, defaultValue);
    }

    //
    // Implementation
    //

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native period only when this wrapper was given ownership of it.
        if (mTakeMemoryOwnership) {
            destroy_c_obj(mCppObj);
        }
    }

    private static native void destroy_c_obj(long cCruxWorkoutPeriodId);

    private static native int get_workout_type(long cCruxWorkoutPeriodId);

    private static native int get_crux_period_type(long cCruxWorkoutPeriodId);

    private static native long get_start_time_ms(long cCruxWorkoutPeriodId);

    private static native long get_duration_active_ms(long cCruxWorkoutPeriodId);

    private static native long get_duration_total_ms(long cCruxWorkoutPeriodId);

    /**
     * Returns the value for the specified CruxDataType/CruxAvgType combination
     */
    private static native float get_value(long cPeriodObj, int dataType_code, int avgType_code, float defaultValue);
}
