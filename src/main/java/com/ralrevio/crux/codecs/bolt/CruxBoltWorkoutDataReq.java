/*
 * Holds a workout data request in a native object: the workout number, a time-stamp flag, periodic
 * mode settings and a list of data definitions. Definitions cross the boundary as 32-bit codes,
 * with encode32 going in and decode32 coming back out in getDefns. A request is either built from
 * its fields or rebuilt from received bytes through a C object. encode serialises it, and getCObj
 * exposes the C object that CruxBoltWorkoutData.encode needs.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;

import app.logging.Logger;

import collections.ArrayQueue;

public class CruxBoltWorkoutDataReq extends CruxObject {

    private static final String TAG = "CruxBoltWorkoutDataReq";

    /**
     * @param data bytes to decode
     * @return null if can not decode
     */
    public static CruxBoltWorkoutDataReq fromData(byte[] data) {
        // data must be non-null; a zero handle from native parsing means the bytes could not be
        // decoded, so null is returned instead of a wrapper.
        final long cObj = create_c_obj_from_bytes(data, data.length);
        return (cObj != 0) ? new CruxBoltWorkoutDataReq(cObj) : null;
    }

    /**
     * @param workoutNum the workout number
     */
    public CruxBoltWorkoutDataReq(int workoutNum, boolean includeTimeStamps, int intervalSec, int repeatCount, int requestId) {
        // The arguments go straight to the native object, and the getters read them back from
        // there rather than from Java fields.
        initCppObj(create_cpp_obj(workoutNum, includeTimeStamps, intervalSec, repeatCount, requestId));
    }


    /**
     * @param defn the data to request
     */
    public void addDefn(CruxDefn defn) {
        // The definition is stored as its 32-bit code, so containsDefn compares codes and not
        // CruxDefn objects.
        final int defn32 = defn.encode32();
        add_defn32(mCppObj, defn32);
    }

    public void clearDefns() {
        clear_defns(mCppObj);
    }

    public boolean containsDefn(CruxDefn defn) {
        final int defn32 = defn.encode32();
        return contains_defn32(mCppObj, defn32);
    }

    /**
     * @return data bytes or null if there is no encoded response
     */
    public byte[] encode() {
        // Results come back through the first CruxResponse under "encode"; a missing response or
        // array gives null.
        encode(mCppObj);

        final CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Logger.i(TAG, "encode no CruxResponse");
            return null;
        }

        final CruxResponseArray encoded = cruxResponse.getArray("encode");
        if (encoded == null) {
            Logger.i(TAG, "encode no CruxResponseArray");
            return null;
        }

        return encoded.asByteArray();
    }

    @Override
    public String toString() {
        // Both values are read from the native object, so this needs it to still be alive.
        return "CruxBoltWorkoutDataReq [workoutNum=" + getWorkoutNum() + " defnCount=" + getDefnCount() + "]";
    }

    private native void add_defn(long cppObj, int zone, int page, int msg_size, int msg_code);

    private native void add_defn32(long cppObj, int defn32);

    private native void clear_defns(long cppObj);

    private native boolean contains_defn32(long cppObj, int defn32);

    private native long create_cpp_obj(int workout_num, boolean include_time_stamps, int peridic_mode_interval_sec, int periodic_mode_repeat_cnt, int periodic_mode_request_id);

    private native void destroy_cpp_obj(long cppObj);

    private native void encode(long cppObj);

    private static native long create_c_obj_from_bytes(byte[] data, int len);

    private native long create_cpp_obj_with_c_obj(long c_obj);

    private native long get_cobj(long cppObj);

    private native int get_defn_count(long cppObj);

    private native int get_defn32(long cppObj, int i);

    private native int get_workout_num(long cppObj);

    private native int get_periodic_mode_interval_sec(long cppObj);
    private native int get_periodic_mode_repeat_count(long cppObj);
    private native int get_periodic_mode_request_id(long cppObj);

    private native boolean is_include_time_stamps(long cppObj);

    private native void set_include_time_stamps(long cppObj, boolean include_time_stamps);
    private native void set_periodic_mode_repeat_count(long cppObj, int periodic_mode_repeat_cnt);

    private native void set_workout_num(long cppObj, int workout_num);

    /**
     * Wraps a handle from create_c_obj_from_bytes; reached only through fromData after that handle
     * is checked as non-zero.
     */
    private CruxBoltWorkoutDataReq(long cObj) {
        initCppObj(create_cpp_obj_with_c_obj(cObj));
    }

    public long getCObj() {
        return get_cobj(mCppObj);
    }

    public int getDefnCount() {
        return get_defn_count(mCppObj);
    }

    public ArrayQueue<CruxDefn> getDefns() {
        // The count is read once before the loop, and each index is then fetched as a 32-bit code.
        final int defn_count = get_defn_count(mCppObj);
        final ArrayQueue<CruxDefn> defns = new ArrayQueue<>();
        for (int i = 0; i < defn_count; i++) {
            final int defn32 = get_defn32(mCppObj, i);
            final CruxDefn defn = CruxDefn.decode32(defn32);
            // Codes that decode32 cannot turn into a definition are skipped, so the queue can hold
            // fewer entries than getDefnCount reports.
            if (defn != null) {
                defns.add(defn);
            }
        }
        return defns;
    }

    public int getPeriodicModeIntervalSec() {
        return get_periodic_mode_interval_sec(mCppObj);
    }

    public int getPeriodicModeRepeatCount() {
        return get_periodic_mode_repeat_count(mCppObj);
    }

    public int getPeriodicModeRequestId() {
        return get_periodic_mode_request_id(mCppObj);
    }

    /**
     * @return the workout number
     */
    public int getWorkoutNum() {
        return get_workout_num(mCppObj);
    }

    /**
     * @return true if will include time stamps in the values sent to receiver
     */
    public boolean isIncludeTimeStamps() {
        return is_include_time_stamps(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public void setIncludeTimeStamps(boolean includeTime) {
        set_include_time_stamps(mCppObj, includeTime);
    }

    public void setPeriodicModeRepeatCount(int period) {
        // The parameter named period is passed on as the periodic mode repeat count.
        set_periodic_mode_repeat_count(mCppObj, period);
    }

    public void setWorkoutNum(int workoutNum) {
        set_workout_num(mCppObj, workoutNum);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

}
