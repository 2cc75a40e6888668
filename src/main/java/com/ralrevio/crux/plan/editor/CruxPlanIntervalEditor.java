/*
 * Wraps one native plan interval, which can hold nested sub-intervals, for reading and editing its
 * name, description, action values, distance and duration. Each editor owns a native object built
 * in the constructor from a handle given by a parent editor, and every call passes mCppObj to a
 * native method. The sub-interval list uses the same request-id round trip as the other editors,
 * and every child handle returned is wrapped in a new CruxPlanIntervalEditor.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

import java.util.AbstractCollection;

import app.logging.Logger;

import collections.ArrayQueue;
import r7.ReadOnlyArray;

public class CruxPlanIntervalEditor extends CruxObject {

    private static final String TAG = "CruxPlanIntervalEditor";

    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    /**
     * Shared empty result that getSubIntervals returns on each failure path.
     */
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    public CruxPlanIntervalEditor(long cppObj) {
        // The given handle goes to create_cpp_obj, and the object it returns is the one this
        // editor owns and destroys. Callers in this package wrap only non-zero handles.
        initCppObj(create_cpp_obj(cppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxPlanIntervalEditor addSubInterval() {
        // A zero handle means no sub-interval was added and yields null.
        long cppObj = add_new_sub_interval(mCppObj);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cppObj);
        }
    }

    public boolean deleteSubInterval(int pos) {
        return delete_sub_interval(mCppObj, pos);
    }

    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        // Double.MAX_VALUE is the unset sentinel, so getting it back becomes null.
        double val = getActionValueNum(actionType, Double.MAX_VALUE);
        return (val == Double.MAX_VALUE) ? null : val;
    }

    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        String val = get_action_value_str(mCppObj, actionType.getCode());
        // Null and empty both become null, matching setActionValue, which stores null as an empty
        // string.
        return TextUtils.isEmpty(val) ? null : val;
    }

    public String getDescription() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    public Double getDistanceM(boolean annotatedOnly) {
        double val = get_distance_m(mCppObj, annotatedOnly);
        // A negative native result means no distance and becomes null. Zero is kept as a real
        // distance.
        return (val >= 0d) ? val : null;
    }

    public double getDurationSec(boolean annotatedOnly, double defVal) {
        double val = get_duration_sec(mCppObj, annotatedOnly);
        // Negative results fall back to defVal; for example -1 with defVal 0 returns 0, while a
        // real 0 is returned as is.
        return (val >= 0) ? val : defVal;
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    public CruxPlanIntervalEditor getSubInterval(int pos) {
        // A zero handle yields null.
        long cppObj = get_sub_interval(mCppObj, pos);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cppObj);
        }
    }

    public int getSubIntervalCount() {
        return get_sub_interval_count(mCppObj);
    }

    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getSubIntervals() {
        // The id ties get_sub_intervals to the response fetched below with getCruxResponse.
        int requestId = nextRequestId();

        if (!get_sub_intervals(mCppObj, requestId)) {
            Logger.error(TAG, "getSubIntervals get_sub_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            Logger.errorValues(TAG, "getSubIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        // The sub-interval handles are read from the response under the key get_sub_intervals.
        AbstractCollection array = cruxResponse.getArray("get_sub_intervals");
        if (array == null) {
            Logger.error(TAG, "getSubIntervals no sub intervals");
            return EMPTY_INTERVALS;
        }

        ArrayQueue<CruxPlanIntervalEditor> ret = new ArrayQueue<>();
        // Only Long elements are treated as native handles and wrapped; other elements are logged
        // and skipped.
        for (Object obj : array) {
            if (obj instanceof Long) {
                long streamPtr = (long) obj;
                ret.add(new CruxPlanIntervalEditor(streamPtr));
            } else {
                Logger.errorValues(TAG, "getSubIntervals not a long", obj);
            }
        }

        return new ReadOnlyArray<>(ret);
    }

    public boolean moveSubInterval(int fromPos, int toPos) {
        Logger.debugValues(TAG, "moveSubInterval", fromPos, toPos);
        // Positions are passed through with no range check.
        return move_sub_interval(mCppObj, fromPos, toPos);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType actionType, double val) {
        return set_action_value_num(mCppObj, actionType.getCode(), val);
    }

    public boolean setDescription(@NonNull String description) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, description);
    }

    public boolean setDistanceM(double meters) {
        return set_distance_m(mCppObj, meters);
    }

    public boolean setDurationSec(double seconds) {
        return set_duration_sec(mCppObj, seconds);
    }

    public boolean setName(@NonNull String name) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, name);
    }

    public Double getDurationSec(boolean annotatedOnly) {
        // Same negative test as the two-argument overload, but it returns null instead of a
        // default.
        double ret = get_duration_sec(mCppObj, annotatedOnly);
        return (ret >= 0) ? ret : null;
    }

    public boolean setActionValue(@NonNull CruxPlanActionType actionType, @Nullable String val) {
        // Null is stored as an empty string, which getActionValueStr reads back as null.
        String strVal = val == null ? "" : val;
        return set_action_value_str(mCppObj, actionType.getCode(), strVal);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double defVal) {
        return get_action_value_num(mCppObj, actionType.getCode(), defVal);
    }

    private native long add_new_sub_interval(long cppObj);

    private native long create_cpp_obj(long cppObj);

    private native double get_action_value_num(long cppObj, int actionTypeCode, double defVal);

    private native boolean delete_sub_interval(long cppObj, int pos);

    private native double get_distance_m(long cppObj, boolean annotatedOnly);

    private native double get_duration_sec(long cppObj, boolean annotatedOnly);

    private native void destroy_cpp_obj(long cppObj);

    private native String get_action_value_str(long cppObj, int actionTypeCode);

    private native long get_sub_interval(long cppObj, int pos);

    private native int get_sub_interval_count(long cppObj);

    private native boolean get_sub_intervals(long cppObj, int requestId);

    private native boolean move_sub_interval(long cppObj, int fromPos, int toPos);

    private native boolean set_action_value_num(long cppObj, int actionTypeCode, double val);

    private native boolean set_action_value_str(long cppObj, int actionTypeCode,
                                                @NonNull String val);

    private native boolean set_distance_m(long cppObj, double meters);

    private native boolean set_duration_sec(long cppObj, double seconds);

}
