/*
 * Wraps an existing native workout message handle. Capabilities pass through CruxFitValid.uint32z,
 * while sport code and workout name come straight from static native accessors. crux_free releases
 * the handle when the base class destroys the object.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitWorkoutMesg extends CruxObject implements ICruxFitWorkoutMesg {

    private static final String TAG = CruxFitWorkoutMesg.class.getSimpleName();

    public CruxFitWorkoutMesg(long cObj) {
        super();
        initCppObj(cObj);
    }

    @Override
    public Long getCapabilities() {
        return CruxFitValid.uint32z((get_capabilities(mCppObj)));
    }

    @Override
    public int getSportCode() {
        // The sport is returned as a raw int code with no validity check.
        return get_sport(mCppObj);
    }

    @Override
    public String getWktName() {
        return get_workout_name(mCppObj);
    }

    private static native long get_capabilities(long cppObj);

    private static native int get_sport(long cppObj);

    private static native String get_workout_name(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        crux_free(mCppObj);
    }
}
