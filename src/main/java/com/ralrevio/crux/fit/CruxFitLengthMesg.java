/*
 * Wraps a native pool-length record, held by its pointer, and reads each field through a static
 * native getter. Most getters pass the raw value to a CruxFitValid helper so that invalid values
 * come back as null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

/**
 * Java view of a native length message (one pool length). Invalid values read as null.
 */
public class CruxFitLengthMesg extends CruxObject implements ICruxFitLengthMesg {

    private static final String TAG = "CruxFitLengthMesg";

    public CruxFitLengthMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Nullable
    @Override
    public Long getTimeMs() {
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Nullable
    @Override
    public Float getTotalElapsedTime() {
        // The raw unsigned 32-bit value goes to CruxFitValid with a scale of 1000.
        return CruxFitValid.uint32(get_total_elapsed_time(mCppObj), 1000f);
    }

    @Nullable
    @Override
    public Float getAvgSpeed() {
        return CruxFitValid.uint16(get_avg_speed(mCppObj), 1000, 0);
    }

    @Override
    public int getLengthTypeCode() {
        // The length type code is returned raw, with no validity check, so callers get whatever
        // code the record holds.
        return get_length_type(mCppObj);
    }

    @Nullable
    @Override
    public Short getAvgSwimmingCadence() {
        return CruxFitValid.uint8(get_avg_swimming_cadence(mCppObj));
    }

    @Nullable
    @Override
    public Integer getTotalStrokes() {
        // The stroke count is an unsigned 16-bit field and reads as null when the record marks it
        // invalid.
        return CruxFitValid.uint16(get_total_strokes(mCppObj));
    }

    private static native long get_time_stamp(long cppObj);

    private static native long get_total_elapsed_time(long cppObj);

    private static native int get_avg_speed(long cppObj);

    private static native int get_length_type(long cppObj);

    private static native int get_avg_swimming_cadence(long cppObj);

    private static native int get_total_strokes(long cppObj);
}
