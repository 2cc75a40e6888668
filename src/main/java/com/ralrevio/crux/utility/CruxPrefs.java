/*
 * Keeps a typed key-value collection in native memory, keyed by int ids, and exposes it through
 * Java getters and setters. The constructor creates the native object from a log pointer, and the
 * accessors forward mCppObj to native calls. The nullable getters check the matching has-method
 * first and return null when the id is absent. The two-argument getters pass a default to native
 * code instead. Helpers build time values and uint16 lists on top of the int32 and byte-array
 * slots.
 */
package com.ralrevio.crux.utility;

import app.codec.BinaryEncoder;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.CruxObject;

import units.TimeInstant;
import units.TimePeriod;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Bindings for a native prefs collection.
 */
public class CruxPrefs extends CruxObject {
    private static final String TAG = "CruxPrefs";

    public CruxPrefs(long cLogPtr) {
        initCppObj(create_cpp_obj(cLogPtr));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public boolean isDirty() {
        return is_dirty(mCppObj);
    }

    public boolean hasBool(int id) {
        return has_bool(mCppObj, id);
    }

    public boolean hasFloat(int id) {
        return has_float(mCppObj, id);
    }

    public boolean hasInt16(int id) {
        return has_int16(mCppObj, id);
    }

    public boolean hasInt32(int id) {
        return has_int32(mCppObj, id);
    }

    public boolean hasInt8(int id) {
        return has_int8(mCppObj, id);
    }

    public boolean hasStr(int id) {
        return has_string(mCppObj, id);
    }

    public boolean hasUpdateTime(int id) {
        return has_update_time(mCppObj, id);
    }

    public void setDirty(boolean mIsDirty) {
        set_dirty(mCppObj, mIsDirty);
    }

    public boolean putBool(int id, boolean value) {
        return put_bool(mCppObj, id, value);
    }

    public boolean putFloat(int id, float value) {
        return put_float(mCppObj, id, value);
    }

    public boolean putInt8(int id, int value) {
        return put_int8(mCppObj, id, value);
    }

    public boolean putInt16(int id, int value) {
        return put_int16(mCppObj, id, value);
    }

    /**
     * Takes a long so that unsigned 32-bit values can be passed. The int32 slot is shared with
     * putTimePeriod and putTimeInstant.
     */
    public boolean putInt32(int id, long value) {
        return put_int32(mCppObj, id, value);
    }

    public boolean putStr(int id, String value) {
        return put_string(mCppObj, id, value);
    }

    /**
     * hasBool has already confirmed that the id exists, so the false default only fills the native
     * argument, and null means absent rather than false.
     */
    public Boolean getBool(int id) {
        return hasBool(id) ? getBool(id, false) : null;
    }

    public Float getFloat(int id) {
        return hasFloat(id) ? getFloat(id, 0f) : null;
    }

    public Integer getInt8(int id) {
        return hasInt8(id) ? getInt8(id, 0) : null;
    }

    public Integer getInt16(int id) {
        return hasInt16(id) ? getInt16(id, 0) : null;
    }

    public Long getInt32(int id) {
        return hasInt32(id) ? getInt32(id, 0) : null;
    }

    public boolean getBool(int id, boolean defaultValue) {
        return get_bool_def(mCppObj, id, defaultValue);
    }

    public float getFloat(int id, float defaultValue) {
        return get_float_def(mCppObj, id, defaultValue);
    }

    public int getInt8(int id, int defaultValue) {
        return get_int8_def(mCppObj, id, defaultValue);
    }

    public int getUint8(int id, int defaultValue) {
        return get_uint8_def(mCppObj, id, defaultValue);
    }

    /**
     * The unsigned readers share the presence checks of the signed slots: getUint8 uses hasInt8,
     * getUint16 uses hasInt16 and getUint32 uses hasInt32.
     */
    public Integer getUint8(int id) {
        return hasInt8(id) ? getUint8(id, 0) : null;
    }

    public int getInt16(int id, int defaultValue) {
        return get_int16_def(mCppObj, id, defaultValue);
    }

    public int getUint16(int id, int defaultValue) {
        return get_uint16_def(mCppObj, id, defaultValue);
    }

    public Integer getUint16(int id) {
        return hasInt16(id) ? getUint16(id, 0) : null;
    }

    /**
     * The int default is widened to long for the native call, so defaults outside the int range
     * cannot be given here.
     */
    public long getInt32(int id, int defaultValue) {
        return get_int32_def(mCppObj, id, defaultValue);
    }

    public long getUint32(int id, int defaultValue) {
        return get_uint32_def(mCppObj, id, defaultValue);
    }

    public Long getUint32(int id) {
        return hasInt32(id) ? getUint32(id, 0) : null;
    }

    /**
     * Returns null when the id is absent. The empty default only fills the native call's required
     * argument.
     */
    public String getStr(int id) {
        return hasStr(id) ? getStrDef(id, "") : null;
    }

    public String getStrDef(int id, String defaultValue) {
        return get_string_def(mCppObj, id, defaultValue);
    }

    public boolean putUpdateTime(int id, TimeInstant timeInstant) {
        // Casts the seconds to int, so instants whose seconds exceed Integer.MAX_VALUE wrap to
        // negative values.
        int value = (int) timeInstant.getSeconds();
        return put_update_time(mCppObj, id, value);
    }

    public int getUpdateTime(int id) {
        return get_update_time(mCppObj, id);
    }

    public boolean putBytes(int id, byte[] data) {
        // A null array throws NullPointerException on data.length before any native call is made.
        return put_bytes(mCppObj, id, data, data.length);
    }

    public byte[] getBytes(int id) {
        byte[] data = get_bytes(mCppObj, id);
        // A missing entry and a zero-length array both come back as null, so an empty array stored
        // with putBytes reads back as null.
        return data == null || data.length <= 0 ? null : data;
    }

    public Set<Integer> getKeys() {
        // Collects the ids into a HashSet, so order is lost and duplicate ids collapse. A null
        // native array yields an empty set, not null.
        final int[] keys = get_keys(mCppObj);
        final Set<Integer> keysSet = new HashSet<Integer>();
        if (keys != null) {
            for (int key : keys) {
                keysSet.add(key);
            }
        }
        return keysSet;
    }

    public long getPtr() {
        return mCppObj;
    }

    //
    // Helpers
    //

    private int getSecSinceRef() {
        return (int) TimeInstant.now().getSeconds();
    }

    public void putTimePeriod(int id, TimePeriod timePeriod) {
        // Stores the period as whole seconds in the int32 slot, which getTimePeriod reads back.
        putInt32(id, (long) timePeriod.toSeconds());
    }

    public void putTimeInstant(int id, TimeInstant timeInstant) {
        putInt32(id, (long) timeInstant.getSeconds());
    }

    /**
     * Reads the value through getUint32 and returns null when hasInt32 reports no entry for the
     * id.
     */
    public TimePeriod getTimePeriod(int id) {
        // Stored as seconds in 4 bytes
        return !hasInt32(id) ? null : TimePeriod.fromSeconds(getUint32(id, 0));
    }

    /**
     * Uses the same unsigned read as getTimePeriod and builds an instant from the seconds; returns
     * null when no int32 entry exists.
     */
    public TimeInstant getTimeInstant(int id) {
        // Stored as seconds in 4 bytes
        return !hasInt32(id) ? null : TimeInstant.fromSeconds(getUint32(id, 0));
    }

    public void putUint16List(int id, Collection<Integer> values) {
        // Encodes the collection with BinaryEncoder's uint16 writer and stores the bytes under id,
        // in the layout that getUint16List decodes.
        final byte[] bytes = new BinaryEncoder() //
                .writeUint16Items(values) //
                .toByteArray();
        putBytes(id, bytes);
    }

    public Collection<Integer> getUint16List(int id) {
        final byte[] bytes = getBytes(id);
        // Null covers both a missing id and an empty stored array, because getBytes maps both to
        // null.
        if (bytes == null)
            return null;
        // Counts two bytes per item, so a 6-byte array gives 3 values, and with 7 bytes the odd
        // trailing byte is ignored.
        final int items = bytes.length / 2;
        return new Decoder(bytes).readIntList(items);
    }

    //
    // Implementation
    //

    @Override
    protected String TAG() {
        return TAG;
    }

    private native long create_cpp_obj(long cLogRef);

    private native void destroy_cpp_obj(long cPointer);

    private native boolean is_dirty(long cPointer);

    private native boolean has_bool(long cPointer, int id);

    private native boolean has_float(long cPointer, int id);

    private native boolean has_int16(long cPointer, int id);

    private native boolean has_int32(long cPointer, int id);

    private native boolean has_int8(long cPointer, int id);

    private native boolean has_string(long cPointer, int id);

    private native boolean has_update_time(long cPointer, int id);

    private native void set_dirty(long cPointer, boolean isDirty);

    private native boolean put_bool(long cPointer, int id, boolean value);

    private native boolean put_float(long cPointer, int id, float value);

    private native boolean put_int16(long cPointer, int id, int value);

    private native boolean put_int32(long cPointer, int id, long value);

    private native boolean put_int8(long cPointer, int id, int value);

    private native boolean put_string(long cPointer, int id, String value);

    private native boolean get_bool_def(long cPointer, int id, boolean defaultValue);

    private native float get_float_def(long cPointer, int id, float defaultValue);

    private native int get_int8_def(long cPointer, int id, int defaultValue);

    private native int get_uint8_def(long cPointer, int id, int defaultValue);

    private native int get_int16_def(long cPointer, int id, int defaultValue);

    private native int get_uint16_def(long cPointer, int id, int defaultValue);

    private native long get_int32_def(long cPointer, int id, long defaultValue);

    private native long get_uint32_def(long cPointer, int id, long defaultValue);

    private native String get_string_def(long cPointer, int id, String defaultValue);

    private native boolean put_update_time(long cPointer, int id, int seconds);

    private native int get_update_time(long cPointer, int id);

    private native boolean put_bytes(long cPointer, int id, byte[] bytes, int length);

    private native byte[] get_bytes(long cPointer, int id);

    private native int[] get_keys(long cPointer);

}
