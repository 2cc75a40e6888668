/*
 * Wraps one native record message whose handle it owns from construction until destroy frees it
 * with crux_free. Each getter reads one raw field through a static native accessor and passes it
 * to the CruxFitValid helper that matches the field's width and signedness, with per-field numeric
 * arguments for the Float results. The active flag is fixed at construction and not read from
 * native memory; the parser sets it true only for message number 20.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

import units.TimeInstant;

public class CruxFitRecordMesg extends CruxObject implements ICruxFitRecordMesg {
    private static final String TAG = "CruxFitRecordMesg";

    /**
     * True only when the parser built this object from message number 20; message 65280 is wrapped
     * by this same class but gets false.
     */
    private boolean mIsActive;

    private static native long get_timestamp(long cppObj);

    /**
     * Latitude and longitude come back as signed 32-bit ints; the parser turns them into degrees
     * with Angle.semicirclesToDegrees and drops any latitude outside -90 to 90.
     */
    private static native int get_position_lat(long cppObj);

    private static native int get_position_long(long cppObj);

    private static native int get_altitude(long cppObj);

    private static native int get_heart_rate(long cppObj);

    private static native int get_cadence(long cppObj);

    /**
     * Returns long, like the timestamp reader, so the value fits the uint32 check that getDistance
     * applies.
     */
    private static native long get_distance(long cppObj);

    private static native int get_speed(long cppObj);

    private static native int get_power(long cppObj);

    private static native int get_grade(long cppObj);

    private static native int get_left_right_balance(long cppObj);

    private static native int get_gps_accuracy(long cppObj);

    private static native int get_vertical_oscillation(long cppObj);

    private static native int get_stance_time(long cppObj);

    private static native int get_left_torque_effectiveness(long cppObj);

    private static native int get_right_torque_effectiveness(long cppObj);

    private static native int get_left_pedal_smoothness(long cppObj);

    private static native int get_right_pedal_smoothness(long cppObj);

    private static native int get_combined_pedal_smoothness(long cppObj);

    private static native int get_saturated_hemoglobin_percent(long cppObj);

    private static native int get_total_hemoglobin_conc(long cppObj);

    private static native int get_temp(long cppObj);

    private static native int get_battery_soc(long cppObj);

    /**
     * cppObj must be a handle this object may free, since destroy calls crux_free on it; the
     * parser passes a fresh clone for each message.
     */
    public CruxFitRecordMesg(long cppObj, boolean isActive) {
        initCppObj(cppObj);
        this.mIsActive = isActive;
    }

    @Override
    public Float getAltitude() {
        // Altitude passes two non-zero numbers, 5.0 and 500.0, where speed and the other scaled
        // uint16 fields pass one number and 0.0; changing either shifts every reported altitude.
        return CruxFitValid.uint16(get_altitude(mCppObj), 5.0, 500.0);
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public Short getHeartRate() {
        return CruxFitValid.uint8(get_heart_rate(mCppObj));
    }

    @Override
    public Short getCadence() {
        return CruxFitValid.uint8(get_cadence(mCppObj));
    }

    @Override
    public Float getDistance() {
        return CruxFitValid.uint32(get_distance(mCppObj), 100.0F);
    }

    @Override
    public Float getSpeed() {
        return CruxFitValid.uint16(get_speed(mCppObj), 1000.0, 0.0);
    }

    @Override
    public Integer getPower() {
        return CruxFitValid.uint16(get_power(mCppObj));
    }

    @Override
    public Float getGrade() {
        return CruxFitValid.sint16(get_grade(mCppObj), 100.0F);
    }

    @Override
    public Short getLeftRightBalance() {
        return CruxFitValid.uint8(get_left_right_balance(mCppObj));
    }

    @Override
    public Short getGpsAccuracy() {
        return CruxFitValid.uint8(get_gps_accuracy(mCppObj));
    }

    @Override
    public Float getVerticalOscillation() {
        return CruxFitValid.uint16(get_vertical_oscillation(mCppObj), 10.0, 0.0);
    }

    @Override
    public Float getStanceTime() {
        return CruxFitValid.uint16(get_stance_time(mCppObj), 10.0, 0.0);
    }

    /**
     * Torque effectiveness, pedal smoothness and battery fields all pass 2.0F to the uint8 helper,
     * so a change to that encoding applies to all of them.
     */
    @Override
    public Float getLeftTorqueEffectiveness() {
        return CruxFitValid.uint8(get_left_torque_effectiveness(mCppObj), 2.0F);
    }

    @Override
    public Float getRightTorqueEffectiveness() {
        return CruxFitValid.uint8(get_right_torque_effectiveness(mCppObj), 2.0F);
    }

    @Override
    public Float getLeftPedalSmoothness() {
        return CruxFitValid.uint8(get_left_pedal_smoothness(mCppObj), 2.0F);
    }

    @Override
    public Float getRightPedalSmoothness() {
        return CruxFitValid.uint8(get_right_pedal_smoothness(mCppObj), 2.0F);
    }

    @Override
    public Float getCombinedPedalSmoothness() {
        return CruxFitValid.uint8(get_combined_pedal_smoothness(mCppObj), 2.0F);
    }

    @Override
    public Float getSaturatedHemoglobinPercent() {
        return CruxFitValid.uint16(get_saturated_hemoglobin_percent(mCppObj), 10.0, 0.0);
    }

    @Override
    public Float getTotalHemoglobinConc() {
        return CruxFitValid.uint16(get_total_hemoglobin_conc(mCppObj), 100.0, 0.0);
    }

    /**
     * Temperature is the only signed 8-bit field and is returned as a Byte with no scaling.
     */
    @Override
    public Byte getTemperature() {
        return CruxFitValid.sint8(get_temp(mCppObj));
    }

    @Override
    public Float getBatterySoc() {
        return CruxFitValid.uint8(get_battery_soc(mCppObj), 2.0F);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public long getTimeMs() {
        // The timestamp goes straight to TimeInstant.gpsToMillis with no CruxFitValid step, and
        // the result is a primitive long that is never null.
        return TimeInstant.gpsToMillis(get_timestamp(mCppObj));
    }

    @Override
    public Integer getPositionLat() {
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    @Override
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Returns null, not an empty Iterable, so callers have to check before iterating.
        return null;
    }
}
