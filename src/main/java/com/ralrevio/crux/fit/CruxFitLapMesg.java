package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Java view of a native lap message: its time, with the aggregates of CruxFitPeriodMesg.
 */
public class CruxFitLapMesg extends CruxFitPeriodMesg implements ICruxFitLapMesg {

    private static final String TAG = "CruxFitLapMesg";

    /**
     * Takes ownership of the native pointer; it is released in onDestroyCppObj.
     */
    public CruxFitLapMesg(long cppObj) {
        // The pointer is passed to the superclass setup; this class adds no release step of its
        // own.
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Nullable
    @Override
    public Long getTimeMs() {
        // Null when the native timestamp is invalid.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    private static native long get_time_stamp(long cppObj);
}
