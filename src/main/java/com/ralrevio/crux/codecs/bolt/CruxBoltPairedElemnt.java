/*
 * Holds a native paired-device record, built either from a type and device id or by wrapping an
 * existing C-level object handle, and converts it to and from bytes through decode and encode. Its
 * name getter never returns null, which keeps toString from printing "null".
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import app.logging.Logger;

public class CruxBoltPairedElemnt extends CruxObject {
    private static final String TAG = "CruxBoltPairedElemnt";

    public CruxBoltPairedElemnt(int boltType, int deviceId) {
        initCppObj(create_cpp_obj(boltType, deviceId));
    }

    /**
     * CruxBoltPairedElemntCfg.getPairedElemnts uses this constructor to wrap each nonzero handle
     * it reads from its list.
     */
    public CruxBoltPairedElemnt(long cObj) {
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }


    public boolean decode(byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

    /**
     * Native encode returns nothing, so the bytes are read afterwards from the array of the first
     * CruxResponse. The method returns null, with a log line, when either the response or its
     * array is missing.
     */
    public byte[] encode() {
        encode(mCppObj);
        CruxResponse response = getCruxResponse(0);
        if (response == null) {
            Logger.i(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = response.getArray("");
        if (cruxResponseArray == null) {
            Logger.i(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public int getCruxBoltType() {
        return get_bolt_type(mCppObj);
    }

    public String getBtleAdvertisingName() {
        String btleAdvertisingName = get_btle_advertising_name(mCppObj);
        return (btleAdvertisingName == null) ? "" : btleAdvertisingName;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    public String toString() {
        return super.toString() + " [ " + getBtleAdvertisingName() + " ]";
    }

    //
    // NATIVE
    //

    private native long create_cpp_obj(int boltType, int deviceId);

    private native void destroy_cpp_obj(long self);

    private native boolean decode(long self, byte[] bytes, int size);

    private native void encode(long self);

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native int get_bolt_type(long self);

    private native String get_btle_advertising_name(long self);
}
