/*
 * Wraps a native power-zone message, taking ownership of its handle at construction and freeing it
 * with crux_free on destroy; only the zone's high value is exposed, passed through
 * CruxFitValid.uint16 as an Integer.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitPowerZoneMesg extends CruxObject implements ICruxFitPowerZoneMesg {
    private static final String TAG = "CruxFitPowerZoneMesg";

    private static native int get_high_value(long cppObj);

    public CruxFitPowerZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public Integer getHighValue() {
        return CruxFitValid.uint16(get_high_value(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
