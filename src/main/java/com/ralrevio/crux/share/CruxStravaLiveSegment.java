/*
 * Wraps a native decoder for segment files. Each loop method records which callbacks to use,
 * checks that the file exists, then passes the file's absolute path and the native handle mCppObj
 * to a native decode routine. Decoded values arrive one at a time through the putCruxResponse
 * overrides, which all feed processValue. processValue buffers point and effort fields in instance
 * fields and, when a return key arrives, hands the buffered record to the matching callback and
 * clears it. A record's value keys must therefore arrive before its return key, and the buffers
 * are shared by every decode run on the same instance.
 */
package com.ralrevio.crux.share;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.CounterLogger;
import app.logging.Logger;

/**
 * Decodes Strava live segment files in native code and reports points and efforts to callbacks
 */
public abstract class CruxStravaLiveSegment extends CruxObject {
    
    private static final String TAG = "CruxStravaLiveSegment";

    /**
     * Counts live instances: the constructor increments it and finalize decrements it.
     */
    private static CounterLogger sAllocCounter = new CounterLogger(TAG, 1);

    /**
     * Returns the native handle that the constructor registers with initCppObj; destroy_cpp_obj
     * releases it.
     */
    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long obj);

    /**
     * Each of the four decode variants takes the handle and an absolute path and returns a
     * boolean; only loopEfforts and loopPointEfforts pass that result on to their caller.
     */
    private native boolean decode(long obj, String true_file_path_);

    private native boolean decodeEfforts(long obj, String true_file_path_);

    private native boolean decodePointEfforts(long obj, String true_file_path_);

    private native boolean decodePoints(long obj, String true_file_path_);

    /**
     * Keys that tag each decoded value. Keys 1 to 8 carry one field of a point or an effort. Keys
     * 9 to 11 mark the end of a point, point effort or effort record and trigger its callback.
     */
    public static class CruxStravaLiveSegmentResponseType {
        public static final int POINT_LAT = 1;
        public static final int POINT_LON = 2;
        public static final int POINT_ELEV = 3;
        public static final int POINT_INDEX = 4;
        public static final int EFFORT_TYPE = 5;
        public static final int EFFORT_TIME = 6;
        public static final int EFFORT_INDEX = 7;
        public static final int EFFORT_NAME = 8;
        public static final int POINT_RETURN = 9;
        public static final int POINT_EFFORT_RETURN = 10;
        public static final int EFFORT_RETURN = 11;

        /**
         * Lists the same codes, 1 to 11, in ascending order.
         */
        public static final int[] VALUES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ POINT_LAT, POINT_LON, POINT_ELEV, POINT_INDEX, EFFORT_TYPE, EFFORT_TIME, EFFORT_INDEX, EFFORT_NAME, POINT_RETURN, POINT_EFFORT_RETURN, EFFORT_RETURN })
        public @interface CruxStravaLiveSegmentResponseTypeEnum { }
    }

    /**
     * Field codes run from 0 to 3 with TIME as 0, so VALUES lists TIME first.
     */
    public static class CruxStravaLiveSegmentFieldType {
        public static final int LOCATIONS = 1;
        public static final int DISTANCE =  2;
        public static final int ELEVATION =  3;
        public static final int TIME =  0;

        public static final int[] VALUES = { 0, 1, 2, 3 };

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ LOCATIONS, DISTANCE, ELEVATION, TIME })
        public @interface CruxStravaLiveSegmentFieldTypeEnum { }
    }

    /**
     * Effort codes run from 5 to 14 with no constant for 10, so VALUES, not a numeric range, gives
     * the valid set.
     */
    public static class CruxStravaLiveSegmentEffortType {
        public static final int KOM = 5;
        public static final int QOM = 6;
        public static final int PR = 7;
        public static final int GOAL = 8;
        public static final int CARROT = 9;
        public static final int WOLF = 11;
        public static final int LAST = 12;
        public static final int RECENT_BEST = 13;
        public static final int CR = 14;

        public static final int[] VALUES = { KOM, QOM, PR, GOAL, CARROT, WOLF, LAST, RECENT_BEST, CR };

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ KOM, QOM, PR, GOAL, CARROT, WOLF, LAST, RECENT_BEST, CR })
        public @interface CruxStravaLiveSegmentEffortTypeEnum { }
    }

    public interface CruxStravaLiveSegmentLoopPointsCallback {
        /**
         * When processValue calls this, index, lat and lon are non-null; elevation is null if no
         * POINT_ELEV arrived for that point.
         */
        void onPoint(@Nullable Integer index, @Nullable Double lat, @Nullable Double lon, @Nullable Double elevation);
    }

    public interface CruxStravaLiveSegmentLoopPointEffortsCallback {
        /**
         * When processValue calls this, index, effort type and time are all non-null.
         */
        void onPointEffort(@Nullable Integer index, @CruxStravaLiveSegmentEffortType.CruxStravaLiveSegmentEffortTypeEnum int effort_type, @Nullable Integer time_s);
    }

    public interface CruxStravaLiveSegmentLoopEffortsCallback {
        /**
         * effort_name is "" when no EFFORT_NAME arrived for the record; effort type and time are
         * non-null.
         */
        void onEffort(@Nullable String effort_name, @CruxStravaLiveSegmentEffortType.CruxStravaLiveSegmentEffortTypeEnum int effort_type, @Nullable Integer time_s);
    }

    /**
     * Set by the loop methods before decoding starts; when a callback is null, its return key logs
     * a message and drops the record.
     */
    @Nullable CruxStravaLiveSegmentLoopPointsCallback mPointsCallback;
    @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback mPointEffortsCallback;
    @Nullable CruxStravaLiveSegmentLoopEffortsCallback mEffortsCallback;


    /**
     * Buffer for the point being assembled; resetPointValues clears it after a POINT_RETURN that
     * passes its null check.
     */
    @Nullable Integer mIndex = null;
    @Nullable Double mLat = null;
    @Nullable Double mLon = null;
    @Nullable Double mElevM = null;

    /**
     * Buffer for the record being assembled; effort and point effort records share it.
     */
    @Nullable Integer mEffortType = null;
    @Nullable Integer mEffortIndex = null;
    @Nullable Integer mEffortTimeS = null;
    /**
     * Starts as "" so that an effort without a name reaches onEffort as an empty string, not null.
     */
    @Nullable String mEffortName = "";


    /**
     * Each value key stores its value in a buffer field, and each return key emits the buffered
     * record and resets the buffer. A null value leaves the field unchanged, so a void put on a
     * value key does nothing. The cast must match the key: a Double sent under POINT_INDEX throws
     * ClassCastException. For example, Integer POINT_INDEX 0, Double POINT_LAT 45.1, Double
     * POINT_LON 7.2 and then a void POINT_RETURN give onPoint(0, 45.1, 7.2, null).
     */
    public void processValue(int response_type,
                              @Nullable Object value) {
        switch (response_type) {
            case CruxStravaLiveSegmentResponseType.POINT_LAT: {
                if (value != null) {
                    mLat = (Double) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_LON: {
                if (value != null) {
                    mLon = (Double) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_ELEV: {
                if (value != null) {
                    mElevM = (Double) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_INDEX: {
                if (value != null) {
                    mIndex = (Integer) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TYPE: {
                if (value != null) {
                    mEffortType = (Integer) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TIME: {
                if (value != null) {
                    mEffortTimeS = (Integer) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_INDEX: {
                if (value != null) {
                    mEffortIndex = (Integer) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_NAME: {
                if (value != null) {
                    mEffortName = (String) value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_RETURN: {
                if (mPointsCallback != null) {
                    // Elevation is optional; index, latitude and longitude are required before the
                    // point is emitted.
                    if (mIndex == null || mLat == null || mLon == null) {
                        Logger.logParts(TAG, "processValue", response_type, " a needed point value is null" + mIndex + mLat + mLon);
                        // Returns before resetPointValues runs, so the partial values stay
                        // buffered and can combine with fields of the next point.
                        return;
                    }
                    mPointsCallback.onPoint(mIndex, mLat, mLon, mElevM);
                } else {
                    Logger.log(TAG, "processValue mPointsCallback is null");
                }

                // Runs even when no callback is set, so the next point starts from empty fields.
                resetPointValues();
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN: {
                if (mPointEffortsCallback != null) {
                    // A point effort needs its index, type and time; the name is not passed on.
                    if (mEffortIndex == null || mEffortType == null || mEffortTimeS == null) {
                        Logger.logParts(TAG, "processValue", response_type, " a needed point effort value is null" + mEffortIndex + mEffortType + mEffortTimeS);
                        // Returning here keeps the buffered effort fields for the next record.
                        return;
                    }
                    mPointEffortsCallback.onPointEffort(mEffortIndex, mEffortType, mEffortTimeS);
                } else {
                    Logger.log(TAG, "processValue mPointEffortsCallback is null");
                }

                resetEffortValues();
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_RETURN: {
                if (mEffortsCallback != null) {
                    // The name is optional here because it defaults to "".
                    if (mEffortType == null || mEffortTimeS == null) {
                        Logger.logParts(TAG, "processValue", response_type, " a needed effort value is null" + mEffortType + mEffortTimeS + mEffortName);
                        return;
                    }
                    mEffortsCallback.onEffort(mEffortName, mEffortType, mEffortTimeS);
                } else {
                    Logger.log(TAG, "processValue mEffortsCallback is null");
                }

                resetEffortValues();
            }
            break;
        }
    }


    //-----------------------------------------------------------------
    // CruxObject
    //-----------------------------------------------------------------

    @Override
    protected void onDestroyCppObj(long cpp_obj) {
        // CruxObject calls this to free the native object that the constructor created.
        destroy_cpp_obj(cpp_obj);
    }

    public CruxStravaLiveSegment() {
        super();
        // The native object is created and registered inside the constructor, so every loop method
        // can read mCppObj.
        long c_ptr = create_cpp_obj();
        initCppObj(c_ptr);

        sAllocCounter.increment();
    }

    @Override
    protected void finalize() {
        // The base finalize runs first, then the live-instance count drops.
        super.finalize();
        sAllocCounter.decrement();
    }

    //-----------------------------------------------------------------
    // API
    //-----------------------------------------------------------------


    /**
     * Iterates through all locations in file returning everything
     *
     * @param file - file to read
     * @return false
     */
    public boolean loop(@NonNull File file,
                        @NonNull CruxStravaLiveSegmentLoopEffortsCallback effortsCallback,
                        @NonNull CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback,
                        @NonNull CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {

        // The callbacks are assigned before the file checks, so they stay set even when the method
        // returns early.
        mPointsCallback = pointsCallback;
        mPointEffortsCallback = pointEffortsCallback;
        mEffortsCallback = effortsCallback;

        // A missing file is logged and returns false without decoding.
        if (!file.exists()) {
            Logger.log(TAG, "file is empty");
            return false;
        }

        String true_file_path = file.getAbsolutePath();
        if ((true_file_path == null) || (true_file_path.isEmpty())) {
            Logger.log(TAG, "file path is null or empty");
            return false;
        }

        // The decode result is discarded; this method returns false in every case, as its doc
        // states.
        decode(mCppObj, true_file_path);

        return false;
    }

    public boolean loopEfforts(@NonNull File file,
                               @NonNull CruxStravaLiveSegmentLoopEffortsCallback effortsCallback) {

        // Clearing the other two callbacks means any point or point-effort return keys are logged
        // and dropped.
        mPointsCallback = null;
        mPointEffortsCallback = null;
        mEffortsCallback = effortsCallback;

        if (!file.exists()) {
            Logger.log(TAG, "file is empty");
            return false;
        }

        String true_file_path = file.getAbsolutePath();
        if ((true_file_path == null) || (true_file_path.isEmpty())) {
            Logger.log(TAG, "file path is null or empty");
            return false;
        }

        return decodeEfforts(mCppObj, true_file_path);
    }

    public boolean loopPointEfforts(@NonNull File file,
                               @NonNull CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback) {

        mPointsCallback = null;
        mPointEffortsCallback = pointEffortsCallback;
        mEffortsCallback = null;

        if (!file.exists()) {
            Logger.log(TAG, "file is empty");
            return false;
        }

        String true_file_path = file.getAbsolutePath();
        if ((true_file_path == null) || (true_file_path.isEmpty())) {
            Logger.log(TAG, "file path is null or empty");
            return false;
        }

        return decodePointEfforts(mCppObj, true_file_path);
    }

    public boolean loopPoints(@NonNull File file,
                              @NonNull CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {

        // Only mPointsCallback is replaced; the other two keep whatever earlier calls set.
        mPointsCallback = pointsCallback;

        if (!file.exists()) {
            Logger.log(TAG, "file is empty");
            return false;
        }

        String true_file_path = file.getAbsolutePath();
        if ((true_file_path == null) || (true_file_path.isEmpty())) {
            Logger.log(TAG, "file path is null or empty");
            return false;
        }

        // As in loop, the native result is discarded and false is returned.
        decodePoints(mCppObj, true_file_path);

        return false;
    }

    @Override
    public int putCruxResponseString(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int key, @NonNull String name, @NonNull String value) {
        // The name is unused and the key is returned unchanged; the String value matches the cast
        // that EFFORT_NAME expects.
        processValue(key, value);

        return key;
    }

    @Override
    public int putCruxResponseDouble(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int key, @NonNull String name, double value) {
        // The double is boxed to Double, the type processValue expects for latitude, longitude and
        // elevation.
        processValue(key, value);

        return key;
    }

    @Override
    public int putCruxResponseInteger(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int key, @NonNull String name, int value) {
        // The int is boxed to Integer, the type processValue expects for index, effort type and
        // time.
        processValue(key, value);

        return key;
    }

    @Override
    public int putCruxResponseVoid(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int key, @NonNull String name) {
        // A null value stores nothing for value keys; for return keys it emits the buffered
        // record.
        processValue(key, null);

        return key;
    }

    public void resetEffortValues() {
        mEffortTimeS = null;
        mEffortType = null;
        // Resets the name to "" rather than null, the same as its initial value.
        mEffortName = "";
    }

    public void resetPointValues() {
        mIndex = null;
        mLat = null;
        mLon = null;
        mElevM = null;
    }
}
