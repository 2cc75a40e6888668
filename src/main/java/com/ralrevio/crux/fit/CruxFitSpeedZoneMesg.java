/*
 * Wraps a native speed-zone message handle and exposes its high value, message index and name,
 * each read by a static native call on mCppObj. The numeric fields go through CruxFitValid, so the
 * 0xFFFF marker becomes null, and the handle is passed to crux_free when the wrapper is destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

class CruxFitSpeedZoneMesg extends CruxObject implements ICruxFitSpeedZoneMesg {

    private static final String TAG = "CruxFitSpeedZoneMesg";

    public CruxFitSpeedZoneMesg(long cppObj) {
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
    public Float getHighValue() {
        // Divided by 1000 with no offset, so raw 4500 gives 4.5.
        int rawValue = get_high_value(mCppObj);
        return CruxFitValid.uint16(rawValue, 1000, 0);
    }

    @Nullable
    @Override
    public Integer getMessageIndex() {
        int rawValue = get_message_index(mCppObj);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public String getName() {
        // The native string is returned as-is and may be null.
        return get_name(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // --------------------------------------------------------------------------------
    // Native Methods
    // --------------------------------------------------------------------------------

    // getters
    private static native int get_high_value(long cppObj);
    private static native int get_message_index(long cppObj);
    private static native String get_name(long cppObj);
}
