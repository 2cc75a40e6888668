/*
 * Wraps a native handle and exposes its raw byte payload as a boxed Byte array, copying each
 * element out of the primitive array that the native getter returns.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitAntRxMesg extends CruxObject implements ICruxFitAntRxMesg {

    private static final String TAG = "CruxFitAntRxMesg";

    public CruxFitAntRxMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public Byte[] getData() {
        byte[] src = get_byte_data(mCppObj);
        // A null native result yields null, and an empty array yields an empty Byte array. Each
        // byte is boxed one at a time because a byte[] cannot be assigned to a Byte[].
        if (src != null) {
            Byte[] bs = new Byte[src.length];
            for (int i = 0; i < src.length; ++i) {
                bs[i] = src[i];
            }
            return bs;
        }
        return null;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    // Native methods

    private native byte[] get_byte_data(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
