/*
 * Wraps a native handle for one event and reads its event and event type codes, gear fields,
 * timestamp and timer trigger. The code getters return the native int unchanged. The four gear
 * getters go through CruxFitValid.uint8z, and the timestamp goes through
 * CruxFitValid.validTimestampToTimeMs.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitEventMesg extends CruxObject implements ICruxFitEventMesg {

    private static final String TAG = "CruxFitEventMesg";

    public CruxFitEventMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getEventCode() {
        return get_event_code(mCppObj);
    }

    @Override
    public int getEventTypeCode() {
        return get_event_type_code(mCppObj);
    }

    @Override
    public Short getFrontGear() {
        // Each gear getter passes the native int to CruxFitValid.uint8z rather than the uint8 used
        // in other message classes, so it follows whatever rule that variant applies.
        return CruxFitValid.uint8z(get_front_gear(mCppObj));
    }

    @Override
    public Short getFrontGearNum() {
        return CruxFitValid.uint8z(get_front_gear_num(mCppObj));
    }

    @Override
    public Short getRearGear() {
        return CruxFitValid.uint8z(get_rear_gear(mCppObj));
    }

    @Override
    public Short getRearGearNum() {
        return CruxFitValid.uint8z(get_rear_gear_num(mCppObj));
    }

    @Override
    public Long getTimeMs() {
        // Here the native timestamp is an int, while CruxFitDeviceInfoMesg reads it as a long;
        // both are passed to the same CruxFitValid converter.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    public int getTimerTriggerCode() {
        // Returned raw with no filtering, like the event and event type codes.
        return get_timer_trigger(mCppObj);
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Native methods

    /**
     * @return CruxFitEvent
     */
    private static native int get_event_code(long cppObj);

    /**
     * @return CruxFitEventType
     */
    private static native int get_event_type_code(long cppObj);

    private static native int get_front_gear(long cppObj);

    private static native int get_front_gear_num(long cppObj);

    private static native int get_rear_gear(long cppObj);

    private static native int get_rear_gear_num(long cppObj);

    private static native int get_time_stamp(long cppObj);

    private static native int get_timer_trigger(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }

}
