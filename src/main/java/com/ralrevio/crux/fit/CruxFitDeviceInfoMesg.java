/*
 * Wraps a native handle for device information and reads the ANT+ device type, descriptor, device
 * index, manufacturer and timestamp. Device type and manufacturer each have two getters over the
 * same native call: one returns the raw int code, and the other passes it through CruxFitValid to
 * get a boxed value.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitDeviceInfoMesg extends CruxObject implements ICruxFitDeviceInfoMesg {

    private static final String TAG = "CruxFitDeviceInfoMesg";

    public CruxFitDeviceInfoMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getAntPlusDeviceTypeCode() {
        return get_ant_plus_device_type(mCppObj);
    }

    @Override
    public Short getAntplusDeviceType() {
        // Uses the same native short as getAntPlusDeviceTypeCode, but filters it through
        // CruxFitValid.uint8 instead of widening it to int.
        return CruxFitValid.uint8(get_ant_plus_device_type(mCppObj));
    }

    @Override
    public String getDescriptor() {
        return get_descriptor(mCppObj);
    }

    @Override
    public Short getDeviceIndex() {
        return CruxFitValid.uint8(get_device_index(mCppObj));
    }

    @Override
    public Integer getManufacturer() {
        return CruxFitValid.uint16(get_manufacturer(mCppObj));
    }

    @Override
    public int getManufacturerCode() {
        return get_manufacturer(mCppObj);
    }

    @Override
    public Long getTimeMs() {
        // The native long timestamp is passed to CruxFitValid.validTimestampToTimeMs, and its Long
        // result is returned.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Native methods

    private static native short get_ant_plus_device_type(long cppObj);

    private static native String get_descriptor(long cppObj);

    private static native int get_device_index(long cppObj);

    private static native int get_manufacturer(long cppObj);

    private static native long get_time_stamp(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
