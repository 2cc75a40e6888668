/*
 * Wraps a native codec object for workout data messages and moves values across the native
 * boundary in both directions. Decoding passes bytes to native code, which calls back into the
 * onDecodeValue overloads; each callback updates the workout counters and stores one value per
 * CruxDefn in a map that the getters then read. Encoding builds an instance that holds a Parent,
 * runs native encode against a request's C object, and reads the produced bytes from the first
 * CruxResponse. onGetValue serves per-definition lookups by asking that Parent, and each
 * constructor creates the native object that onDestroyCppObj later releases.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

import units.TimeInstant;
import units.TimePeriod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.Logger;

public class CruxBoltWorkoutData extends CruxObject {

    private static final String TAG = "CruxBoltWorkoutData";

    /**
     * One entry per definition; a later callback for the same CruxDefn replaces the earlier value.
     */
    private final Map<CruxDefn, CruxDefnValue> mCruxDefnValues = new HashMap<CruxDefn, CruxDefnValue>();

    /**
     * Supplies current values by slave server id and definition when encoding; instances built by
     * decode have no Parent.
     */
    public interface Parent {
        public CruxDefnValue getCruxDefnValue(int boltSlaveServerId, CruxDefn cruxDefn);
    }

    /**
     * Workout number and both counts are overwritten by every decode callback, so they reflect the
     * last value received.
     */
    private int mWorkoutNum;

    private int mRepeatCount;

    private int mRemainingCount;

    private final Parent mParent;

    /**
     * @param data bytes to decode
     */
    public static CruxBoltWorkoutData decode(byte[] data) {
        final CruxBoltWorkoutData cruxBoltWorkoutData = new CruxBoltWorkoutData();

        // data must be non-null because its length is read; the decoded values arrive through the
        // onDecodeValue callbacks during this call.
        cruxBoltWorkoutData.decode(cruxBoltWorkoutData.mCppObj, data, data.length);

        return cruxBoltWorkoutData;
    }

    /**
     * @param req the workout data req
     * @param now now used when retrieving data to send
     * @return data bytes or null if there is no encoded response
     */
    public static byte[] encode(CruxBoltWorkoutDataReq req, int now, Parent parent) {
        // The parent is kept so that onGetValue can look up values while native encode runs.
        final CruxBoltWorkoutData CruxBoltWorkoutData = new CruxBoltWorkoutData(parent);

        final long cObj = req.getCObj();

        CruxBoltWorkoutData.encode(CruxBoltWorkoutData.mCppObj, cObj, now);

        // Only the first response (index 0) is read; a missing response or a missing "encode"
        // array both give null.
        final CruxResponse cruxResponse = CruxBoltWorkoutData.getCruxResponse(0);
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

    public CruxDefnValue getCruxDefnValue(CruxDefn cruxDefn) {
        final CruxDefnValue value = mCruxDefnValues.get(cruxDefn);
        // A missing definition is logged and answered with a new value built with the fixed code
        // 4, which is not added to the map.
        if (value == null) {
            Logger.warn(TAG, "getCruxDefnValue no value", cruxDefn);
            return new CruxDefnValue(cruxDefn, 4);
        } else {
            return value;
        }
    }

    public List<CruxDefnValue> getCruxDefnValues() {
        // A copy, so callers can change the list without touching the map; order follows HashMap
        // iteration and is unspecified.
        return new ArrayList<CruxDefnValue>(mCruxDefnValues.values());
    }

    public int getDefnCount() {
        return mCruxDefnValues.size();
    }

    public int getRemainingCount() {
        return mRemainingCount;
    }

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public int getWorkoutNum() {
        return mWorkoutNum;
    }

    @Override
    public String toString() {
        return "CruxBoltWorkoutData [workoutNum=" + mWorkoutNum + " repCount=" + mRepeatCount + " remCount=" + mRemainingCount + "]";
    }

    // Called from native code while decoding
    public void onDecodeValue(int repeatCount, int remainingCount, int antId, int now, int workoutNum, int defn32) {
        handleOnValue(repeatCount, remainingCount, antId, now, workoutNum, defn32, null, null);
    }

    public void onDecodeValue(int repeatCount, int remainingCount, int antId, int now, int workoutNum, int defn32,
                              double value) {
        handleOnValue(repeatCount, remainingCount, antId, now, workoutNum, defn32, null, value);
    }

    public void onDecodeValue(int repeatCount, int remainingCount, int antId, int now, int workoutNum, int defn32,
                              int state, double value) {
        handleOnValue(repeatCount, remainingCount, antId, now, workoutNum, defn32, state, value);
    }

    /**
     * All three overloads end here: null state and null value mean no reading, and a value with no
     * state is time-stamped instead.
     */
    private void handleOnValue(int repeatCount,
                               int remainingCount,
                               int antId,
                               int now,
                               int workoutNum,
                               int defn32,
                               Integer state,
                               Double value) {
        // decode32 can return null; the counters below are still updated in that case, but no
        // value is stored.
        final CruxDefn cruxDefn = CruxDefn.decode32(defn32);
        Logger.trace(TAG(), "handleOnValue", workoutNum, cruxDefn, state, value);
        mWorkoutNum = workoutNum;
        mRepeatCount = repeatCount;
        mRemainingCount = remainingCount;
        if (cruxDefn != null) {
            // State plus value keep the supplied state; value only records currentMillis and
            // nowMillis; neither stores the code-4 value.
            if ((value != null) && (state != null)) {
                mCruxDefnValues.put(cruxDefn, new CruxDefnValue(cruxDefn,
                        TimeInstant.currentMillis(), state, value));
            } else if (value != null) {
                mCruxDefnValues.put(cruxDefn, new CruxDefnValue(cruxDefn,
                        TimeInstant.currentMillis(), TimePeriod.nowMillis(), value));
            } else {
                mCruxDefnValues.put(cruxDefn, new CruxDefnValue(cruxDefn, 4));
            }
        }
    }

    /**
     * Returns {state, up time in ms, value}, with the value defaulting to 0.0.
     */
    private double[] onGetValue(int antId, int defn32) {
        final CruxDefn cruxDefn = CruxDefn.decode32(defn32);

        if ((mParent != null) && (cruxDefn != null)) {
            final CruxDefnValue cruxDefnValue = mParent.getCruxDefnValue(antId, cruxDefn);
            return new double[]{
                    cruxDefnValue.getState(),
                    cruxDefnValue.getUpTimeMs(),
                    cruxDefnValue.getValue(0.0)};
        } else {
            // With no Parent or an undecodable definition the answer is {4.0, 0, 0}, using the
            // same code 4 as the empty values above.
            return new double[]{4.0, 0, 0};
        }
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    private native boolean decode(long cppObj, byte[] data, int len);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void encode(long cppObj, long req, int now);

    /**
     * Used by decode, so onGetValue falls back to the default array.
     */
    CruxBoltWorkoutData() {
        initCppObj(create_cpp_obj());
        mParent = null;
    }

    CruxBoltWorkoutData(Parent parent) {
        initCppObj(create_cpp_obj());
        mParent = parent;
    }

}
