/*
 * Wraps an existing native leaderboard-entry message handle and exposes its fields through
 * ICruxFitWahooSegmentLeaderboardEntryMesg. Each getter passes the stored handle to a static
 * native accessor. Numeric results go through CruxFitValid checks, and the segment-time code
 * treats a null result from those checks as a missing value. The segment time is rescaled from a
 * raw thousandths count into seconds, the leaderboard type is a fixed constant, and the handle is
 * released with crux_free when the base class destroys the object.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitWahooSegmentLeaderboardEntryMesg extends CruxObject implements ICruxFitWahooSegmentLeaderboardEntryMesg {

    private static final String TAG = CruxFitWahooSegmentLeaderboardEntryMesg.class.getSimpleName();

    /**
     * Nothing native is created here; the given handle is stored through initCppObj and later
     * released by onDestroyCppObj with crux_free.
     */
    public CruxFitWahooSegmentLeaderboardEntryMesg(long cObj) {
        super();
        initCppObj(cObj);
    }

    @Override
    public Long getActivityId() {
        return CruxFitValid.uint32(get_activity_id(mCppObj));
    }

    @Override
    public String getActivityIdString() {
        return get_activity_id_string(mCppObj);
    }

    @Override
    public Long getGroupPrimaryKey() {
        return CruxFitValid.uint32(get_group_primary_key(mCppObj));
    }

    @Override
    public Integer getMessageIndex() {
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public Float getSegmentTime() {
        long u = get_segment_time(mCppObj);
        // Validity is tested on the raw value, and a valid 32-bit count is divided by its scale of
        // 1000 to give seconds.
        return CruxFitValid.uint32(u) == null ? null : (float) u / 1000f;
    }

    @Override
    public String getSegmentUuid() {
        return get_segment_uuid(mCppObj);
    }

    @Override
    public int getSegmentLeaderboardType() {
        // Always returns 255 without consulting the native message, since no native accessor
        // exists for this field.
        return 255;
    }

    private static native long get_activity_id(long cppObj);

    private static native String get_activity_id_string(long cppObj);

    private static native long get_group_primary_key(long cppObj);

    private static native int get_message_index(long cppObj);

    private static native String get_name(long cppObj);

    private static native long get_segment_time(long cppObj);

    private static native String get_segment_uuid(long cppObj);

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        // Uses crux_free instead of a type-specific destroy call, pairing with the constructor
        // receiving a ready-made handle rather than creating one.
        crux_free(mCppObj);
    }
}
