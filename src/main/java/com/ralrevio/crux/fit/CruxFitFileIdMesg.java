/*
 * Wraps a native handle but exposes no field getters; it only ties the handle to CruxObject
 * through initCppObj and onDestroyCppObj.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitFileIdMesg extends CruxObject implements ICruxFitFileIdMesg {

    private static final String TAG = "CruxFitFileIdMesg";

    public CruxFitFileIdMesg(long cppObj) {
        initCppObj(cppObj);
    }


    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
