/*
 * Provides a base ICruxFitPeriodMesg in which every field getter reports no value by returning
 * null, while the two zone-count getters report fixed counts. It also declares protected static
 * native readers that take a native handle plus a mesg_index, and a zone number or idx for array
 * fields, so a subclass can override single getters and fill them from native storage. Native
 * memory is released with crux_free when the CruxObject is destroyed.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitPeriodMesg extends CruxObject implements ICruxFitPeriodMesg {
    private static final String TAG = "CruxFitPeriodMesg";

    /**
     * Count reported by getNumTimeInPowerZone, so a loop bounded by it visits only index 0, and in
     * this class that index gives null.
     */
    private static final int TIME_IN_POWER_ZONE_COUNT = 1;

    /**
     * Count reported by getNumTimeInHrZone, so a loop bounded by it visits indexes 0 to 4 and gets
     * five nulls from this class, not an empty range.
     */
    private static final int TIME_IN_HR_ZONE_COUNT = 5;

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Frees the native message with crux_free, the same release the other mesg wrappers here use.
     */
    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    /**
     * This and every other average, min, max and total getter below returns null, as their boxed
     * return types allow; a subclass can override any of them using the native readers at the end
     * of the class.
     */
    @Override
    public Short getAvgCadence() {
        return null;
    }

    @Override
    public Float getAvgGrade() {
        return null;
    }

    @Override
    public Float getAvgAltitude() {
        return null;
    }

    @Override
    public Float getAvgSpeed() {
        return null;
    }

    @Override
    public Short getAvgHeartRate() {
        return null;
    }

    @Override
    public Integer getAvgPower() {
        return null;
    }

    @Override
    public Integer getLeftRightBalance() {
        return null;
    }

    @Override
    public Byte getAvgTemperature() {
        return null;
    }

    @Override
    public Short getAvgRunningCadence() {
        return null;
    }

    /**
     * The hemoglobin getters take an idx that picks one entry of an array field; here idx is
     * ignored and the result is null for any index, out-of-range ones included.
     */
    @Override
    public Float getAvgSaturatedHemoglobinPercent(int idx) {
        return null;
    }

    @Override
    public Float getAvgTotalHemoglobinConc(int idx) {
        return null;
    }

    @Override
    public Float getMinSaturatedHemoglobinPercent(int idx) {
        return null;
    }

    @Override
    public Float getMaxSaturatedHemoglobinPercent(int idx) {
        return null;
    }

    @Override
    public Float getMinTotalHemoglobinConc(int idx) {
        return null;
    }

    @Override
    public Float getMaxTotalHemoglobinConc(int idx) {
        return null;
    }

    @Override
    public Short getMaxCadence() {
        return null;
    }

    @Override
    public Float getMinAltitude() {
        return null;
    }

    @Override
    public Short getMinHeartRate() {
        return null;
    }

    @Override
    public Float getMaxAltitude() {
        return null;
    }

    @Override
    public Float getMaxSpeed() {
        return null;
    }

    @Override
    public Short getMaxHeartRate() {
        return null;
    }

    @Override
    public Integer getMaxPower() {
        return null;
    }

    @Override
    public Byte getMaxTemperature() {
        return null;
    }

    @Override
    public Short getMaxRunningCadence() {
        return null;
    }

    @Override
    public Float getMaxPosGrade() {
        return null;
    }

    @Override
    public Float getMaxNegGrade() {
        return null;
    }

    @Override
    public Integer getNormalizedPower() {
        return null;
    }

    /**
     * Stays at five even though getTimeInHrZone holds no values here, so code that sizes arrays
     * from this count still gets five slots.
     */
    @Override
    public int getNumTimeInHrZone() {
        return TIME_IN_HR_ZONE_COUNT;
    }

    @Override
    public Float getTimeInHrZone(int idx) {
        return null;
    }

    /**
     * Fixed at one; getTimeInPowerZone returns null for that single index.
     */
    @Override
    public int getNumTimeInPowerZone() {
        return TIME_IN_POWER_ZONE_COUNT;
    }

    @Override
    public Float getTimeInPowerZone(int idx) {
        return null;
    }

    @Override
    public Integer getTotalAscent() {
        return null;
    }

    @Override
    public Integer getTotalDescent() {
        return null;
    }

    @Override
    public Float getTotalElapsedTime() {
        return null;
    }

    @Override
    public Float getTotalTimerTime() {
        return null;
    }

    @Override
    public Float getTotalMovingTime() {
        return null;
    }

    @Override
    public Float getTotalDistance() {
        return null;
    }

    @Override
    public Integer getTotalCalories() {
        return null;
    }

    @Override
    public Long getTotalWork() {
        return null;
    }

    /**
     * These readers are static and take the handle and a mesg_index instead of reading mCppObj, so
     * the caller chooses which message to read. Most return int; the time, distance and work
     * readers return long, so values past int range survive the call.
     */
    protected static native int get_avg_cadence(long cppObj, long mesg_index);

    protected static native int get_avg_altitude(long cppObj, long mesg_index);

    protected static native int get_max_cadence(long cppObj, long mesg_index);

    protected static native int get_avg_speed(long cppObj, long mesg_index);

    protected static native int get_min_heart_rate(long cppObj, long mesg_index);

    protected static native int get_avg_heart_rate(long cppObj, long mesg_index);

    protected static native int get_max_altitude(long cppObj, long mesg_index);

    protected static native int get_max_speed(long cppObj, long mesg_index);

    protected static native int get_left_right_balance(long cppObj, long mesg_index);

    protected static native int get_avg_power(long cppObj, long mesg_index);

    protected static native int get_max_power(long cppObj, long mesg_index);

    protected static native int get_min_altitude(long cppObj, long mesg_index);

    protected static native int get_avg_temperature(long cppObj, long mesg_index);

    protected static native int get_max_heart_rate(long cppObj, long mesg_index);

    protected static native int get_max_temperature(long cppObj, long mesg_index);

    protected static native int get_avg_grade(long cppObj, long mesg_index);

    protected static native int get_max_pos_grade(long cppObj, long mesg_index);

    protected static native int get_max_neg_grade(long cppObj, long mesg_index);

    protected static native int get_normalized_power(long cppObj, long mesg_index);

    /**
     * Zone readers take a third argument that chooses the zone, alongside the message index.
     */
    protected static native long get_time_in_hr_zone(long cppObj, long mesg_index, int time_in_zone_number);

    protected static native long get_time_in_power_zone(long cppObj, long mesg_index, int time_in_zone_number);

    protected static native int get_total_ascent(long cppObj, long mesg_index);

    protected static native int get_total_descent(long cppObj, long mesg_index);

    protected static native long get_total_elapsed_time(long cppObj, long mesg_index);

    protected static native long get_total_timer_time(long cppObj, long mesg_index);

    protected static native long get_total_moving_time(long cppObj, long mesg_index);

    protected static native long get_total_distance(long cppObj, long mesg_index);

    protected static native int get_total_calories(long cppObj, long mesg_index);

    protected static native long get_total_work(long cppObj, long mesg_index);

    /**
     * Hemoglobin readers take both a mesg_index and an idx, matching the idx parameter of the
     * hemoglobin getters above.
     */
    protected static native int get_avg_saturated_hemoglobin_percent(long cppObj, long mesg_index, int idx);

    protected static native int get_min_saturated_hemoglobin_percent(long cppObj, long mesg_index, int idx);

    protected static native int get_max_saturated_hemoglobin_percent(long cppObj, long mesg_index, int idx);

    protected static native int get_avg_total_hemoglobin_conc(long cppObj, long mesg_index, int idx);

    protected static native int get_min_total_hemoglobin_conc(long cppObj, long mesg_index, int idx);

    protected static native int get_max_total_hemoglobin_conc(long cppObj, long mesg_index, int idx);
}
