/*
 * Holds a native list of paired devices. The list can be decoded from bytes, encoded back,
 * extended by adding a device's C-level handle, and read out as CruxBoltPairedElemnt wrappers.
 * getPairedElemnts builds fresh wrappers on every call, and toString goes through it.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import collections.ArrayQueue;

import app.logging.Logger;

public class CruxBoltPairedElemntCfg extends CruxObject {
    private static final String TAG = "CruxBoltPairedElemntCfg";

    public CruxBoltPairedElemntCfg() {
        initCppObj(create_cpp_obj());
    }

    /**
     * The result of decode is dropped, so bytes that fail to decode still yield an object holding
     * whatever the native create set up; a null array throws NullPointerException.
     */
    public CruxBoltPairedElemntCfg(byte[] bytes) {
        initCppObj(create_cpp_obj());
        decode((bytes));
    }


    public boolean decode(byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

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

    public boolean addPariedElemnt(int boltType, long elemntCObj) {
        return add_paired_elemnt(mCppObj, boltType, elemntCObj);
    }

    @NonNull
    public ArrayQueue<CruxBoltPairedElemnt> getPairedElemnts() {
        ArrayQueue<CruxBoltPairedElemnt> pairedElemnts = new ArrayQueue<>();
        int count = get_paired_elemnt_count(mCppObj);
        // Walks indices 0 to count minus 1 and skips any index whose handle is 0, so the queue can
        // hold fewer entries than get_paired_elemnt_count reports. For example, with a count of 3
        // and a handle of 0 at index 1, two wrappers come back.
        for (int i = 0; i < count; i++) {
            long elemntCObj = get_paired_elemnt_c_obj(mCppObj, i);
            if (elemntCObj != 0) {
                pairedElemnts.add(new CruxBoltPairedElemnt(elemntCObj));
            }
        }
        return pairedElemnts;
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
        // Each name is followed by ", ", so two devices named A and B give
        // "CruxBoltPairedElemntCfg [A, B, ]" and an empty list gives "CruxBoltPairedElemntCfg []".
        StringBuilder sb = new StringBuilder("CruxBoltPairedElemntCfg [");
        for (CruxBoltPairedElemnt pairedElemnt : getPairedElemnts()) {
            sb.append(pairedElemnt.getBtleAdvertisingName()).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }


    //
    // NATIVE
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long self);

    private native boolean decode(long self, byte[] bytes, int size);

    private native void encode(long self);

    private native boolean add_paired_elemnt(long self, int boltType, long cObj);

    private native int get_paired_elemnt_count(long self);

    private native long get_paired_elemnt_c_obj(long self, int idx);

}
