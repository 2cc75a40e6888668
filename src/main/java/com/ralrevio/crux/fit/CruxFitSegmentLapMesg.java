/*
 * Wraps one native segment-lap message, freeing it with crux_free on destroy, and exposes its
 * start time, uuid, name and total timer time. The start time goes through
 * CruxFitValid.validTimestampToTimeMs into a nullable Long. The uuid and name strings come
 * straight from native code. The timer total uses the uint32 helper with 1000.0F.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitSegmentLapMesg extends CruxObject implements ICruxFitSegmentLapMesg {
    private static final String TAG = "CruxFitSegmentLapMesg";

    public CruxFitSegmentLapMesg(long cppObj) {
        initCppObj(cppObj);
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
    public Long getStartTimeMs() {
        return CruxFitValid.validTimestampToTimeMs(get_start_time(mCppObj));
    }

    @Override
    public String getUuid() {
        return get_uuid(mCppObj);
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer(mCppObj), 1000.0F);
    }

    private static native long get_start_time(long cppObj);

    private static native String get_uuid(long cppObj);

    private static native String get_name(long cppObj);

    private static native long get_total_timer(long cppObj);
}
