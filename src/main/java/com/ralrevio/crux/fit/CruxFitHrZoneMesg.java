/*
 * Wraps a native handle and reads one value, the high bpm. The native int is passed through
 * CruxFitValid.uint8 and returned as a boxed Short.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitHrZoneMesg extends CruxObject implements ICruxFitHrZoneMesg {

    private static final String TAG = "CruxFitHrZoneMesg";

    public CruxFitHrZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public Short getHighBpm() {
        return CruxFitValid.uint8(get_high_bpm(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Native methods

    private static native int get_high_bpm(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
