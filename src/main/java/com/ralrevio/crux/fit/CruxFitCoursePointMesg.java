/*
 * Wraps a native handle for one course point and reads its type code, distance, name, latitude and
 * longitude. Distance and position go through CruxFitValid and come back boxed, while the name and
 * type code are returned as the native side gives them.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitCoursePointMesg extends CruxObject implements ICruxFitCoursePointMesg {

    private static final String TAG = "CruxFitCoursePointMesg";

    public CruxFitCoursePointMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getCoursePointTypeCode() {
        return get_type_code(mCppObj);
    }

    @Override
    public Float getDistance() {
        // The native long and the scale 100 go to CruxFitValid.uint32; timer time in
        // CruxFitActivityMesg uses a scale of 1000 instead.
        return CruxFitValid.uint32(get_distance(mCppObj), 100f);
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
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
    protected void onDestroyCppObj(long cppObj) {
        CruxObject.crux_free(mCppObj);
    }

    @Override
    public String toString() {
        // Calls getName, so each toString reads the name through the native handle again.
        return "CruxFitCoursePointMesg [" + getName() + "]";
    }

    // Native methods

    private static native long get_distance(long cppObj);

    private static native String get_name(long cppObj);

    private static native int get_position_lat(long cppObj);

    private static native int get_position_long(long cppObj);

    /**
     * See {@link CruxFitCoursePointType}
     */
    private static native int get_type_code(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }
}
