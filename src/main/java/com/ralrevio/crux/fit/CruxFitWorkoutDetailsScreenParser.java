/*
 * Runs a native parser over a FIT file given by path and exposes summary values it extracts,
 * including app token, session and out-of-order message counts, workout number and name, per-index
 * device serial and software version, FTP, UTC offset, battery charge and arbitrary field values.
 * The constructor creates the native object and parseAll runs the parse on it. Every getter reads
 * from that same handle in mCppObj. Empty strings are turned into null, and period handles of zero
 * or less become null instead of a CruxWorkoutPeriod.
 */
package com.ralrevio.crux.fit;

import android.text.TextUtils;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

public class CruxFitWorkoutDetailsScreenParser extends CruxObject {

    private static final String TAG = CruxFitWorkoutDetailsScreenParser.class.getSimpleName();

    public CruxFitWorkoutDetailsScreenParser(String fitPath) {
        // The native object is built from the file path alone; the handle it returns is what every
        // later native call receives.
        initCppObj(create_cpp_obj(fitPath));
    }

    public void parseAll() {
        parse_all(mCppObj);
    }

    public String getAppToken() {
        final String appToken = get_app_token(mCppObj);
        // TextUtils.isEmpty is true for both null and "", so a missing or blank token reaches
        // callers as null.
        return TextUtils.isEmpty(appToken) ? null : appToken;
    }

    public int getOutOfOrderMesgCount() {
        return get_out_of_order_mesg_count(mCppObj);
    }

    public int getSessionCount() {
        return get_session_count(mCppObj);
    }

    public int getWorkoutNum() {
        return get_workout_num(mCppObj);
    }

    public String getWorkoutName() {
        String s = get_workout_name(mCppObj);
        // The same empty-to-null rule as getAppToken applies to the workout name.
        return TextUtils.isEmpty(s) ? null : s;
    }

    public long getSerialNumber(int index) {
        // The index picks which entry's serial number is read; bounds handling happens on the
        // native side.
        return get_serial_number(mCppObj, index);
    }

    public int getSwVersion(int index) {
        return get_sw_version(mCppObj, index);
    }

    public int getFtp() {
        return get_ftp(mCppObj);
    }

    public int getUtcOffsetSec() {
        return get_utc_offset_sec(mCppObj);
    }

    public int getBatteryCharge(int numerator, boolean lcd) {
        return get_battery_charge(mCppObj, numerator, lcd);
    }

    public double getValue(CruxDefn defn, double defaust) {
        // The definition is packed into a 32-bit field id by encode32, and defaust is passed
        // through unchanged to the native lookup.
        return get_value(mCppObj, defn.encode32(), defaust);
    }

    public CruxWorkoutPeriod getWorkout() {
        long cPeriod = get_workout(mCppObj);
        // A non-positive handle means no workout period was found, for example 0 yields null;
        // otherwise the handle is wrapped with false as the second constructor argument.
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    public CruxWorkoutPeriod getSession(int index) {
        long cPeriod = get_session(mCppObj, index);
        // Same null rule as getWorkout, applied to the session selected by index.
        return cPeriod <= 0 ? null : new CruxWorkoutPeriod(cPeriod, false);
    }

    private native void parse_all(long cppObj);

    private native String get_app_token(long cppObj);

    private native int get_out_of_order_mesg_count(long cppObj);

    private native int get_session_count(long cppObj);

    private native int get_workout_num(long cppObj);

    private native String get_workout_name(long cppObj);

    private native long get_serial_number(long cppObj, int index);

    private native int get_sw_version(long cppObj, int index);

    private native int get_ftp(long cppObj);

    private native int get_utc_offset_sec(long cppObj);

    private native int get_battery_charge(long cppObj, int numerator, boolean lcd);

    private native double get_value(long cppObj, int field_id, double defaust);

    private native long get_workout(long cppObj);

    private native long get_session(long cppObj, int index);

    private native long create_cpp_obj(String fit_file);

    private native void destroy_cpp_obj(long cppObj);

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases through destroy_cpp_obj, the counterpart of create_cpp_obj in the constructor.
        destroy_cpp_obj(mCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
