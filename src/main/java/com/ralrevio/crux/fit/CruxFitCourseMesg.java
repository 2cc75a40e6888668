/*
 * Wraps a native handle and reads a course's name and sport code straight from the native getters.
 * Neither value passes through CruxFitValid.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitCourseMesg extends CruxObject implements ICruxFitCourseMesg {

    private static final String TAG = "CruxFitCourseMesg";

    public CruxFitCourseMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public int getSportCode() {
        // The int is whatever the native side reports; it is not checked against any list of known
        // codes.
        return get_sport_code(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Native methods

    private static native String get_name(long cppObj);

    private static native int get_sport_code(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
