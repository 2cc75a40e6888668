/*
 * Wraps a native encoder object. A constructor creates it with an endianness and, optionally, a
 * packet id and a minimum and maximum size. The typed write methods then append values through its
 * handle and report success as a boolean, while getData, reset and finish read or act on the
 * accumulated state. Response bytes passed to putCruxResponseBytes go to onPacket, so a concrete
 * subclass must supply onPacket. Every public call forwards mCppObj, so the handle set by
 * initCppObj in the constructor must be live for all of them.
 */
package com.ralrevio.crux.codecs;

import com.ralrevio.crux.CruxObject;

public abstract class CruxEncoder extends CruxObject {
    private static final String TAG = "CruxEncoder";

    /**
     * Each constructor calls the native overload that matches its argument count, and stores the
     * returned handle via initCppObj before any write method can use mCppObj.
     */
    public CruxEncoder(int endianness) {
        initCppObj(create_cpp_obj(endianness));
    }

    public CruxEncoder(int endianness, int packet_id, int min_size) {
        initCppObj(create_cpp_obj(endianness, packet_id, min_size));
    }

    public CruxEncoder(int endianness, int packet_id, int min_size, int max_size) {
        initCppObj(create_cpp_obj(endianness, packet_id, min_size, max_size));
    }

    public boolean sint32(long value) {
        return sint32(mCppObj, value);
    }

    /**
     * Takes a long so that the full unsigned 32-bit range, up to 4294967295, can be passed, which
     * an int cannot hold.
     */
    public boolean uint32(long value) {
        return uint32(mCppObj, value);
    }

    public boolean sint16(int value) {
        return sint16(mCppObj, value);
    }

    public boolean uint16(int value) {
        return uint16(mCppObj, value);
    }

    public boolean sint8(int value) {
        return sint8(mCppObj, value);
    }

    public boolean uint8(int value) {
        return uint8(mCppObj, value);
    }

    public boolean uint24(int value) {
        return uint24(mCppObj, value);
    }

    public boolean float4(float value) {
        return float4(mCppObj, value);
    }

    public boolean double8(double value) {
        return double8(mCppObj, value);
    }

    public boolean bool(boolean b0) {
        return bool(mCppObj, b0);
    }

    public boolean flags8(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7) {
        return flags8(mCppObj, b0, b1, b2, b3, b4, b5, b6, b7);
    }

    public boolean stringWithLen(String str) {
        return string_with_len(mCppObj, str);
    }

    /**
     * bytes.length is read before the native call, so a null array throws NullPointerException
     * here; the array length is passed to the native side alongside the array.
     */
    public boolean bytesWithLen(byte[] bytes) {
        return bytes_with_len(mCppObj, bytes, bytes.length);
    }

    public byte[] getData() {
        return get_data(mCppObj);
    }

    protected abstract void onPacket(byte[] packet);

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Final, so subclasses cannot change this routing: resultCode and key are ignored, every byte
     * array goes to onPacket, and 0 is always returned.
     */
    @Override
    public final int putCruxResponseBytes(int resultCode, String key, byte[] bytes) {
        onPacket(bytes);
        return 0;
    }

    public void reset() {
        reset(mCppObj);
    }

    public boolean finish() {
        return finish(mCppObj);
    }

    //
    // NATIVE
    //

    private native long create_cpp_obj(int endianness);

    private native long create_cpp_obj(int endianness, int packet_id, int min_size);

    private native long create_cpp_obj(int endianness, int packet_id, int min_size, int max_size);

    private native void destroy_cpp_obj(long self);

    private native boolean sint32(long self, long value);

    private native boolean uint32(long self, long value);

    private native boolean sint16(long self, int value);

    private native boolean uint16(long self, int value);

    private native boolean sint8(long self, int value);

    private native boolean uint8(long self, int value);

    private native boolean uint24(long self, int value);

    private native boolean float4(long self, float value);

    private native boolean double8(long self, double value);

    private native boolean bool(long self, boolean b0);

    private native boolean flags8(long self, boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6,
                                  boolean b7);

    private native boolean string_with_len(long self, String str);

    private native boolean bytes_with_len(long self, byte[] bytes, int offset);

    private native byte[] get_data(long self);

    private native void reset(long self);

    private native boolean finish(long self);
}
