/*
 * Wraps a native session message handle and exposes its summary fields as Java values. Each getter
 * reads one raw integer through a static native call on mCppObj and passes it to a CruxFitValid
 * helper. That helper turns the invalid marker for the field's type into null and applies any
 * scale and offset, so a null result means the field is unset, not zero. The running-cadence
 * getters reuse the generic cadence ones. The sport codes come back unfiltered, and the handle is
 * passed to crux_free when the wrapper is destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitSessionMesg extends CruxFitPeriodMesg implements ICruxFitSessionMesg {

    private static final String TAG = "CruxFitSessionMesg";

    /**
     * Ownership of a handle created elsewhere moves to this wrapper, which later hands it to
     * crux_free in onDestroyCppObj.
     */
    public CruxFitSessionMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    // --------------------------------------------------------------------------------
    // Getter(s)
    // --------------------------------------------------------------------------------

    @Nullable
    @Override
    public Float getAvgAltitude() {
        // The raw altitude is divided by 5 and then 500 is subtracted, so raw 2600 gives 2600 / 5
        // - 500 = 20.0, while the 0xFFFF marker gives null.
        int rawValue = get_avg_altitude(mCppObj, 0);
        return CruxFitValid.uint16(rawValue, 5, 500);
    }

    @Nullable
    @Override
    public Short getAvgCadence() {
        int rawValue = get_avg_cadence(mCppObj, 0);
        return CruxFitValid.uint8(rawValue);
    }

    @Nullable
    @Override
    public Float getAvgGrade() {
        // Grade is stored signed and scaled by 100, so raw 150 gives 1.5; 0x7FFF means unset and
        // yields null.
        int rawValue = get_avg_grade(mCppObj, 0);
        return CruxFitValid.sint16(rawValue, 100);
    }

    @Nullable
    @Override
    public Short getAvgHeartRate() {
        int rawValue = get_avg_heart_rate(mCppObj, 0);
        return CruxFitValid.uint8(rawValue);
    }

    @Nullable
    @Override
    public Integer getAvgPower() {
        // Returned unscaled as an Integer; only 0xFFFF is mapped to null.
        int rawValue = get_avg_power(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Short getAvgRunningCadence() {
        // Running cadence has no field of its own here; it returns exactly the value of
        // getAvgCadence.
        return getAvgCadence();
    }

    @Nullable
    @Override
    public Float getAvgSaturatedHemoglobinPercent(int subfieldIndex) {
        // subfieldIndex is forwarded unchanged to the native getter to select the entry; the raw
        // value is divided by 10 with no offset, so raw 975 gives 97.5.
        int rawValue = get_avg_saturated_hemoglobin_percent(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 10, 0);
    }

    @Nullable
    @Override
    public Float getAvgSpeed() {
        // Speed is divided by 1000 with no offset, so raw 2500 gives 2.5.
        int rawValue = get_avg_speed(mCppObj, 0);
        return CruxFitValid.uint16(rawValue, 1000, 0);
    }

    @Nullable
    @Override
    public Byte getAvgTemperature() {
        // The raw value is cast to a signed byte, so values below zero come back negative; 0x7F is
        // the unset marker.
        int rawValue = get_avg_temperature(mCppObj, 0);
        return CruxFitValid.sint8(rawValue);
    }

    @Nullable
    @Override
    public Float getAvgTotalHemoglobinConc(int subfieldIndex) {
        // Divided by 100 with no offset, so raw 1250 gives 12.5.
        int rawValue = get_avg_total_hemoglobin_conc(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 100, 0);
    }

    @Nullable
    @Override
    public Float getIntensityFactor() {
        // Unlike most getters here, this native call takes only the handle, with no index
        // argument; raw 850 divided by 1000 gives 0.85.
        int rawValue = get_intensity_factor(mCppObj);
        return CruxFitValid.uint16(rawValue, 1000, 0);
    }

    @Nullable
    @Override
    public Integer getLeftRightBalance() {
        int rawValue = get_left_right_balance(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Float getLevBatteryConsumption() {
        // A one-byte field divided by 2, so raw 45 gives 22.5; 0xFF gives null.
        int rawValue = get_lev_battery_consumption(mCppObj);
        return CruxFitValid.uint8(rawValue, 2);
    }

    @Nullable
    @Override
    public Float getMaxAltitude() {
        // Uses the same divide-by-5, minus-500 conversion as getAvgAltitude, so the min, average
        // and max altitudes are directly comparable.
        int rawValue = get_max_altitude(mCppObj, 0);
        return CruxFitValid.uint16(rawValue, 5, 500);
    }

    @Nullable
    @Override
    public Short getMaxCadence() {
        int rawValue = get_max_cadence(mCppObj, 0);
        return CruxFitValid.uint8(rawValue);
    }

    @Nullable
    @Override
    public Short getMaxHeartRate() {
        int rawValue = get_max_heart_rate(mCppObj, 0);
        return CruxFitValid.uint8(rawValue);
    }

    @Nullable
    @Override
    public Float getMaxNegGrade() {
        // Same signed, divide-by-100 conversion as getAvgGrade.
        int rawValue = get_max_neg_grade(mCppObj, 0);
        return CruxFitValid.sint16(rawValue, 100);
    }

    @Nullable
    @Override
    public Float getMaxPosGrade() {
        int rawValue = get_max_pos_grade(mCppObj, 0);
        return CruxFitValid.sint16(rawValue, 100);
    }

    @Nullable
    @Override
    public Integer getMaxPower() {
        int rawValue = get_max_power(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Short getMaxRunningCadence() {
        // Alias of getMaxCadence, mirroring getAvgRunningCadence.
        return getMaxCadence();
    }

    @Nullable
    @Override
    public Float getMaxSaturatedHemoglobinPercent(int subfieldIndex) {
        int rawValue = get_max_saturated_hemoglobin_percent(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 10, 0);
    }

    @Nullable
    @Override
    public Float getMaxSpeed() {
        int rawValue = get_max_speed(mCppObj, 0);
        return CruxFitValid.uint16(rawValue, 1000, 0);
    }

    @Nullable
    @Override
    public Byte getMaxTemperature() {
        int rawValue = get_max_temperature(mCppObj, 0);
        return CruxFitValid.sint8(rawValue);
    }

    @Nullable
    @Override
    public Float getMaxTotalHemoglobinConc(int subfieldIndex) {
        int rawValue = get_max_total_hemoglobin_conc(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 100, 0);
    }

    @Nullable
    @Override
    public Float getMinAltitude() {
        int rawValue = get_min_altitude(mCppObj, 0);
        return CruxFitValid.uint16(rawValue, 5, 500);
    }

    @Nullable
    @Override
    public Short getMinHeartRate() {
        int rawValue = get_min_heart_rate(mCppObj, 0);
        return CruxFitValid.uint8(rawValue);
    }

    @Nullable
    @Override
    public Float getMinSaturatedHemoglobinPercent(int subfieldIndex) {
        int rawValue = get_min_saturated_hemoglobin_percent(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 10, 0);
    }

    @Nullable
    @Override
    public Float getMinTotalHemoglobinConc(int subfieldIndex) {
        int rawValue = get_min_total_hemoglobin_conc(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint16(rawValue, 100, 0);
    }

    @Nullable
    @Override
    public Integer getNormalizedPower() {
        int rawValue = get_normalized_power(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Override
    @Nullable
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Always null, so callers that iterate the result must check for null first.
        return null;    // developer fields are not exposed
    }

    @Nullable
    @Override
    public Integer getNumLaps() {
        int rawValue = get_num_laps(mCppObj);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Float getPoolLength() {
        // Divided by 100, so raw 2500 gives 25.0.
        int rawValue = get_pool_length(mCppObj);
        return CruxFitValid.uint16(rawValue, 100, 0);
    }

    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    @Nullable
    @Override
    public Integer getThresholdPower() {
        int rawValue = get_threshold_power(mCppObj);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Float getTimeInHrZone(int subfieldIndex) {
        // subfieldIndex is passed through unchanged to select the entry; the value is divided by
        // 1000 in float arithmetic, so raw 90000 gives 90.0.
        long rawValue = get_time_in_hr_zone(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint32(rawValue, 1000f);
    }

    @Nullable
    @Override
    public Float getTimeInPowerZone(int subfieldIndex) {
        long rawValue = get_time_in_power_zone(mCppObj, 0, subfieldIndex);
        return CruxFitValid.uint32(rawValue, 1000f);
    }

    @Nullable
    @Override
    public Long getTimeMs() {
        // The raw timestamp is treated as seconds: validTimestampToTimeMs multiplies it by 1000
        // and adds DATE_TIME_OFFSET, or returns null for the -1 marker.
        long fitTimestamp = get_time_stamp(mCppObj);
        return CruxFitValid.validTimestampToTimeMs(fitTimestamp);
    }

    @Nullable
    @Override
    public Integer getTotalAscent() {
        int rawValue = get_total_ascent(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Integer getTotalCalories() {
        int rawValue = get_total_calories(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Integer getTotalDescent() {
        int rawValue = get_total_descent(mCppObj, 0);
        return CruxFitValid.uint16(rawValue);
    }

    @Nullable
    @Override
    public Float getTotalDistance() {
        // A 32-bit field divided by 100, so raw 123456 gives 1234.56.
        long rawValue = get_total_distance(mCppObj, 0);
        return CruxFitValid.uint32(rawValue, 100f);
    }

    @Nullable
    @Override
    public Float getTotalElapsedTime() {
        // Elapsed, moving and timer times share the same divide-by-1000 conversion, so raw 3600000
        // gives 3600.0.
        long rawValue = get_total_elapsed_time(mCppObj, 0);
        return CruxFitValid.uint32(rawValue, 1000f);
    }

    @Nullable
    @Override
    public Float getTotalMovingTime() {
        long rawValue = get_total_moving_time(mCppObj, 0);
        return CruxFitValid.uint32(rawValue, 1000f);
    }

    @Nullable
    @Override
    public Float getTotalTimerTime() {
        long rawValue = get_total_timer_time(mCppObj, 0);
        return CruxFitValid.uint32(rawValue, 1000f);
    }

    @Nullable
    @Override
    public Long getTotalWork() {
        // Returned as a Long without scaling; only the -1 marker maps to null.
        long rawValue = get_total_work(mCppObj, 0);
        return CruxFitValid.uint32(rawValue);
    }

    @Nullable
    @Override
    public Float getTrainingStressScore() {
        // Divided by 10 with no offset, so raw 1234 gives 123.4.
        int rawValue = get_training_stress_score(mCppObj);
        return CruxFitValid.uint16(rawValue, 10, 0);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // --------------------------------------------------------------------------------
    // Native Methods
    // --------------------------------------------------------------------------------

    // getters
    private static native int get_intensity_factor(long cppObj);
    /**
     * These natives are static and keep no Java-side state, so every call passes the handle
     * explicitly.
     */
    private static native int get_lev_battery_consumption(long cppObj);
    private static native int get_num_laps(long cppObj);
    private static native int get_pool_length(long cppObj);
    private static native int get_sport(long cppObj);
    private static native int get_sub_sport(long cppObj);
    private static native int get_threshold_power(long cppObj);
    private static native int get_training_stress_score(long cppObj);
    private static native long get_time_stamp(long cppObj);
}
