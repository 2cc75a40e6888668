/*
 * Imports a FIT file through a native importer configured by a CruxTrackCfg and integer flags,
 * then exposes the resulting workout, session, lap and length periods and the destination file
 * path. executeSync runs import_workout on the calling thread and logs how long it took. Edits
 * such as app token, workout name, workout type and trim range are registered on the native edit
 * job tied to the same handle. The count getters read the LAST value of the matching index type
 * from the workout period and return zero with a warning when the period or the value is absent.
 */
package com.ralrevio.crux.fit;

import android.text.TextUtils;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

import app.logging.Logger;

import units.TimePeriod;

public class CruxFitWorkoutImporter extends CruxObject {

    private static final String TAG = CruxFitWorkoutImporter.class.getSimpleName();

    public CruxFitWorkoutImporter(String fitPath, CruxTrackCfg cfg, int flags) {
        // The config is passed as its native handle from getCObj, and flags go to the native
        // parameter named out_dst_fmt.
        initCppObj(create_cpp_obj(fitPath, cfg.getCObj(), flags));
    }

    public void executeSync() {
        // The start time is taken before the native call so the info log reports the elapsed
        // milliseconds of import_workout and the debug log together.
        long startMs = TimePeriod.nowMillis();
        Logger.debug(TAG, "executeSync");
        import_workout(mCppObj);
        Logger.info(TAG, "executeSync took", TimePeriod.elapsedSince(startMs), "ms");
    }

    public int getSessionCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Logger.warn(TAG, "getSessionCount no workoutPeriod");
            return 0;
        }
        // The last SESSION_INDEX value is used as the count: a LAST value of 3.0 returns 3, and
        // any fractional part is dropped by the int cast.
        Float sessionIndex = workoutPeriod.getValue(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
        if (sessionIndex == null) {
            Logger.warn(TAG, "getSessionCount no sessionIndex");
            return 0;
        }
        return (int) sessionIndex.floatValue();
    }

    public int getLapCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Logger.warn(TAG, "getLapCount no workoutPeriod");
            return 0;
        }
        // Same pattern as getSessionCount using LAP_INDEX; a LAST value of 7.0 gives 7 laps.
        Float lapIndex = workoutPeriod.getValue(CruxDataType.LAP_INDEX, CruxAvgType.LAST);
        if (lapIndex == null) {
            Logger.warn(TAG, "getLapCount no lapIndex");
            return 0;
        }
        return (int) lapIndex.floatValue();
    }

    public int getLengthCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Logger.warn(TAG, "getLengthCount no workoutPeriod");
            return 0;
        }
        // Same pattern using LENGTH_INDEX; with no workout period or no value the result is 0, not
        // an error.
        Float lengthIndex = workoutPeriod.getValue(CruxDataType.LENGTH_INDEX, CruxAvgType.LAST);
        if (lengthIndex == null) {
            Logger.warn(TAG, "getLengthCount no lengthIndex");
            return 0;
        }
        return (int) lengthIndex.floatValue();
    }

    public CruxWorkoutPeriod getWorkoutPeriod() {
        // The workout period is always requested at index 0, and a non-positive native handle
        // becomes null.
        long cPeriod = get_period(mCppObj, CruxPeriodType.WORKOUT.getCode(), 0);
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    public CruxWorkoutPeriod getSessionPeriod(int index) {
        // The index selects the session; handling of out-of-range indexes is native, and a
        // non-positive handle comes back as null.
        long cPeriod = get_period(mCppObj, CruxPeriodType.SESSION.getCode(), index);
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    public CruxWorkoutPeriod getLapPeriod(int index) {
        long cPeriod = get_period(mCppObj, CruxPeriodType.LAP.getCode(), index);
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    public CruxWorkoutPeriod getLengthPeriod(int index) {
        long cPeriod = get_period(mCppObj, CruxPeriodType.LENGTH.getCode(), index);
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    public String getDstFitPath() {
        final String dstFitPath = get_dst_fit_path(mCppObj);
        // A null or empty native path is reported as null, so callers need only one check.
        return TextUtils.isEmpty(dstFitPath) ? null : dstFitPath;
    }

    //
    // Registering Edit Job
    //

    /**
     * Register app token with the edit job
     */
    public void registerEdit_AppToken(String appToken) {
        register_edit_job_app_token(mCppObj, appToken);
    }

    /**
     * Register workout name with the edit job
     */
    public void registerEdit_WorkoutName(String workoutName) {
        register_edit_job_workout_name(mCppObj, workoutName);
    }

    /**
     * Register workout type with the edit job
     */
    public void registerEdit_WorkoutType(int workout_type_code) {
        register_edit_job_workout_type(mCppObj, workout_type_code);
    }

    /**
     * Trim workout timestamps with the edit job
     *
     * @param start_trim_ms null if not set
     * @param end_trim_ms   null if not set
     */
    public boolean registerEdit_TrimWorkout(Long start_trim_ms, Long end_trim_ms) {
        // A null bound becomes 0 before the native call, so null and an explicit 0 reach native
        // code identically; for example (null, 5000L) sends start 0 and end 5000.
        final Long start = start_trim_ms != null ? start_trim_ms : 0L;
        final Long end = end_trim_ms != null ? end_trim_ms : 0L;
        // The boolean returned by the native edit-job registration is passed back to the caller.
        return register_edit_job_trim_workout(mCppObj, start, end);
    }

    //
    // JNI
    //

    private native long create_cpp_obj(String fit_file, long cfg, int out_dst_fmt);

    private native void destroy_cpp_obj(long cppObj);

    private native void import_workout(long cppObj);

    private native long get_c_obj(long cppObj);

    private native String get_dst_fit_path(long cppObj);

    private native long get_period(long cppObj, int period_type_code, int index);

    private native boolean register_edit_job_app_token(long cppObj, String app_token);

    private native boolean register_edit_job_workout_name(long cppObj, String workout_name);

    private native boolean register_edit_job_merge_lap(long cppObj, int lap_num);

    private native boolean register_edit_job_merge_length(long cppObj, int length_num);

    private native boolean register_edit_job_end_set(long cppObj, int length_num);

    private native boolean register_edit_job_trim_workout(long cppObj, long start_ms, long end_ms);

    private native void register_edit_job_workout_type(long cppObj, int workout_type_code);

    private native boolean edit_speed_distance_scale_factor(long cppObj, float scale_factor);

    long getCObj() {
        // Package-private access to the handle reported by get_c_obj, which is a separate native
        // query and not simply mCppObj.
        return get_c_obj(mCppObj);
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases through destroy_cpp_obj, the counterpart of create_cpp_obj used in the
        // constructor.
        destroy_cpp_obj(mCppObj);
    }
}
