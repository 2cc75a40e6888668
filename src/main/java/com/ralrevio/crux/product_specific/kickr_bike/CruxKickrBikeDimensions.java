/*
 * Wraps a native bike-dimensions object built from a C object pointer passed to the
 * package-private constructor. Every numeric field is stored natively as a double, keyed by a
 * CruxKickrBikeDimensionsValueType code, through one get_value/set_value pair. The public
 * accessors only choose the code and convert the type: float for lengths, angles and percentages,
 * and int for the frame. The custom seat post and custom stem flags use their own native boolean
 * calls. getCObj exposes the underlying C object pointer for code that needs it.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import com.ralrevio.crux.CruxObject;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxKickrBikeDimensions extends CruxObject implements Serializable {
    private static final String TAG = "CruxKickrBikeDimensions";

    /**
     * Keys passed to the native get_value and set_value calls; each public getter and setter pair
     * uses exactly one of these codes.
     */
    public static class CruxKickrBikeDimensionsValueType {
        public static final int FRAME = 0;
        public static final int SEAT_POST_MM = 1;
        public static final int SETBACK_MM = 2;
        public static final int REACH_MM = 3;
        public static final int STACK_MM1 = 4;
        public static final int CRANK_LENGTH_MM = 5;
        public static final int TOP_TUBE_OFFSET_DEG = 6;
        public static final int TOP_TUBE_OFFSET_DELTA_DEG = 7;
        public static final int TILT_LIMIT_MIN_PERC = 8;
        public static final int TILT_LIMIT_MAX_PERC = 9;
        public static final int SEAT_POST_ERROR_MM = 10;
        public static final int SETBACK_ERROR_MM = 11;
        public static final int REACH_ERROR_MM = 12;
        public static final int STACK_ERROR_MM = 13;
        public static final int ADJUSTED_SEAT_POST_MM = 14;
        public static final int ADJUSTED_STEM_MM = 15;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxKickrBikeDimensionsValueTypeEnum {}
    }

    private native long create_cpp_obj(long cObj);
    private native void destroy_cpp_obj(long ptr);
    private native double get_value(long cCfgPtr, int type);
    private native void set_value(long cCfgPtr, int type, double value);
    private native long get_c_obj(long cCfgPtr);

    private native boolean get_is_using_custom_seat_post(long cCfgPtr);
    private native void set_is_using_custom_seat_post(long cCfgPtr, boolean value);
    private native boolean get_is_using_custom_stem(long cCfgPtr);
    private native void set_is_using_custom_stem(long cCfgPtr, boolean value);

    /**
     * The passed pointer is given to create_cpp_obj, and the result becomes mCppObj through
     * initCppObj, so the native wrapper exists before any accessor runs.
     */
    CruxKickrBikeDimensions(long cObj) {
        initCppObj(create_cpp_obj(cObj));
    }

    /**
     * All numeric accessors pass through here. The native side holds doubles, and the public
     * getters narrow the result.
     */
    private double getValue(int type) {
        return get_value(mCppObj, type);
    }

    /**
     * Float arguments widen to double exactly, so a value set and read back through a float
     * accessor comes back unchanged. For example, 0.1f is stored as 0.10000000149011612 and cast
     * back to 0.1f.
     */
    private void setValue(int type, double mm) {
        set_value(mCppObj, type, mm);
    }

    /**
     * Returns the C object pointer as reported by the native side, not mCppObj.
     */
    public long getCObj() {
        return get_c_obj(mCppObj);
    }

    public float getAdjustedSeatPostMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.ADJUSTED_SEAT_POST_MM);
    }

    public float getAdjustedStemMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.ADJUSTED_STEM_MM);
    }

    public float getCrankLengthMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.CRANK_LENGTH_MM);
    }

    /**
     * The cast to int truncates toward zero, so a stored 3.7 reads as 3.
     */
    public int getFrame() {
        return (int) getValue(CruxKickrBikeDimensionsValueType.FRAME);
    }

    public float getReachErrorMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.REACH_ERROR_MM);
    }

    public float getReachMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.REACH_MM);
    }

    public float getSeatPostErrorMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.SEAT_POST_ERROR_MM);
    }

    public float getSeatPostMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.SEAT_POST_MM);
    }

    public float getSetbackErrorMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.SETBACK_ERROR_MM);
    }

    public float getSetbackMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.SETBACK_MM);
    }

    public float getStackErrorMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.STACK_ERROR_MM);
    }

    public float getStackMm() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.STACK_MM1);
    }

    public float getTiltLimitMaxPerc() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.TILT_LIMIT_MAX_PERC);
    }

    public float getTiltLimitMinPerc() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.TILT_LIMIT_MIN_PERC);
    }

    public float getTopTubeOffsetDeg() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG);
    }

    public float getTopTubeOffsetDeltaDeg() {
        return (float) getValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG);
    }

    /**
     * The custom seat post and custom stem flags are separate native booleans, not entries in the
     * value-type table.
     */
    public boolean isUsingCustomSeatPost() {
        return get_is_using_custom_seat_post(mCppObj);
    }

    public boolean isUsingCustomStem() {
        return get_is_using_custom_stem(mCppObj);
    }

    @Override protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(mCppObj);
    }

    public void setAdjustedSeatPostMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.ADJUSTED_SEAT_POST_MM, mm);
    }

    public void setAdjustedStemMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.ADJUSTED_STEM_MM, mm);
    }

    public void setCrankLengthMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.CRANK_LENGTH_MM, mm);
    }

    /**
     * The int frame code is stored as a double, for example 2 becomes 2.0, and getFrame casts it
     * back.
     */
    public void setFrame(int mm) {
        setValue(CruxKickrBikeDimensionsValueType.FRAME, mm);
    }

    public void setReachErrorMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.REACH_ERROR_MM, mm);
    }

    public void setReachMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.REACH_MM, mm);
    }

    public void setSeatPostErrorMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.SEAT_POST_ERROR_MM, mm);
    }

    public void setSeatPostMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.SEAT_POST_MM, mm);
    }

    public void setSetbackErrorMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.SETBACK_ERROR_MM, mm);
    }

    public void setSetbackMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.SETBACK_MM, mm);
    }

    public void setStackErrorMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.STACK_ERROR_MM, mm);
    }

    public void setStackMm(float mm) {
        setValue(CruxKickrBikeDimensionsValueType.STACK_MM1, mm);
    }

    /**
     * Tilt limits are stored under the same double table as the lengths; the Perc suffix is the
     * only unit marker, and the code applies no range check.
     */
    public void setTiltLimitMaxPerc(float perc) {
        setValue(CruxKickrBikeDimensionsValueType.TILT_LIMIT_MAX_PERC, perc);
    }

    public void setTiltLimitMinPerc(float perc) {
        setValue(CruxKickrBikeDimensionsValueType.TILT_LIMIT_MIN_PERC, perc);
    }

    public void setTopTubeOffsetDeg(float deg) {
        setValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DEG, deg);
    }

    public void setTopTubeOffsetDeltaDeg(float deg) {
        setValue(CruxKickrBikeDimensionsValueType.TOP_TUBE_OFFSET_DELTA_DEG, deg);
    }

    /**
     * Only sets the flag natively; the adjusted seat post value is stored independently under
     * ADJUSTED_SEAT_POST_MM.
     */
    public void setUsingCustomSeatPost(boolean value) {
        set_is_using_custom_seat_post(mCppObj, value);
    }

    public void setUsingCustomStem(boolean value) {
        set_is_using_custom_stem(mCppObj, value);
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
