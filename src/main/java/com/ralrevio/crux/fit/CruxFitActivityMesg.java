/*
 * Wraps a native handle passed to the constructor and reads one value from it, the total timer
 * time, which the native getter returns as a long.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitActivityMesg extends CruxObject implements ICruxFitActivityMesg {

    private static final String TAG = "CruxFitActivityMesg";

    public CruxFitActivityMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public Float getTotalTimerTime() {
        // The raw long and the scale 1000 go to CruxFitValid.uint32, and its Float result is
        // returned unchanged.
        return CruxFitValid.uint32(get_total_timer_time(mCppObj), 1000f);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Native methods

    private static native long get_total_timer_time(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
