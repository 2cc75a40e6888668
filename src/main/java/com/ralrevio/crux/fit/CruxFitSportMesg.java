/*
 * Wraps a native sport message handle and reads its sport and sub-sport codes through static
 * native calls on mCppObj. The handle is passed to crux_free when the wrapper is destroyed.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitSportMesg extends CruxObject implements ICruxFitSportMesg {

    private static final String TAG = "CruxFitSportMesg";

    public CruxFitSportMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    // --------------------------------------------------------------------------------
    // Getter(s)
    // --------------------------------------------------------------------------------

    @Override
    public int getSportCode() {
        // Returned raw, with no invalid-value filtering.
        return get_sport(mCppObj);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override
    public String toString() {
        // Formats both codes, so sport 1 with sub-sport 3 gives "CruxFitSportMesg [1-3]".
        return "CruxFitSportMesg [" + getSportCode() + "-" + getSubSportCode() + "]";
    }

    // --------------------------------------------------------------------------------
    // Native Methods
    // --------------------------------------------------------------------------------

    // getters
    private static native int get_sport(long cppObj);
    private static native int get_sub_sport(long cppObj);
}
