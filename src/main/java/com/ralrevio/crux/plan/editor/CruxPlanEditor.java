/*
 * Wraps a native plan object behind a Java API for editing a plan's streams and action values and
 * for reading its exploded form. Every call passes the handle mCppObj to a native method; the
 * handle is created in the constructor and released in onDestroyCppObj. Stream lists come back
 * through a request id and the response fetched with getCruxResponse. Exploded graph points
 * instead arrive one at a time through putCruxResponseDouble2 into mGraphPoints, so they are only
 * current after explode, which setScalePercent also calls when it succeeds.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import units.TimeInstant;

import java.util.AbstractCollection;
import java.util.TimeZone;

import app.logging.Logger;

import collections.ArrayQueue;
import r7.ReadOnlyArray;

public class CruxPlanEditor extends CruxObject {

    private static final String TAG = "CruxPlanEditor";

    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    /**
     * Shared empty result that getStreams returns on each failure path, so callers get an empty
     * array instead of null.
     */
    private static final ReadOnlyArray<CruxPlanStreamEditor> EMPTY_STREAMS = new ReadOnlyArray<>();

    /**
     * Cache of exploded graph points filled by putCruxResponseDouble2. It is cleared only at the
     * start of a successful explode, so it holds the points from the last one.
     */
    private final ArrayQueue<CruxPlanGraphPoint> mGraphPoints = new ArrayQueue<>();

    public CruxPlanEditor() {
        // The native object is created here and its handle is stored by initCppObj; mCppObj in
        // every later call refers to it.
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object created in the constructor.
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public CruxPlanStreamEditor addStream() {
        // A zero handle from native code means no stream was added and yields null; any other
        // handle is wrapped in a new stream editor, which builds its own native object from it.
        long cppObj = add_stream(mCppObj);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanStreamEditor(cppObj);
        }
    }

    public boolean deleteSteam(int pos) {
        // The position is passed through with no range check, and the boolean comes straight from
        // native code.
        return delete_stream(mCppObj, pos);
    }

    public boolean explode() {
        // On failure the cache is left untouched, so it still holds the points from the previous
        // successful explode.
        if (!explode(mCppObj)) {
            return false;
        }

        // Graph points are delivered back through putCruxResponseDouble2
        mGraphPoints.clear();
        // Because the cache was just cleared, these points replace the previous set instead of
        // being appended after it.
        get_exploded_graph_points(mCppObj);
        return true;
    }

    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        // Double.MAX_VALUE is the sentinel default, and getting it back is read as unset and
        // turned into null. A stored value of exactly Double.MAX_VALUE therefore also reads as
        // null.
        double val = getActionValueNum(actionType, Double.MAX_VALUE);
        return (val == Double.MAX_VALUE) ? null : val;
    }

    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        // Null and empty strings both become null. This pairs with setActionValue, which stores
        // null as an empty string, so a null written is a null read back.
        String val = get_action_value_str(mCppObj, actionType.getCode());
        return TextUtils.isEmpty(val) ? null : val;
    }

    public String getDescription() {
        String description = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (description == null) return null;
        // Strips anything shaped like a tag, then turns literal backslash escapes into real
        // newlines. The backslash-r backslash-n pair is replaced first so it yields one newline
        // rather than two. Example: "<b>Warm</b>" followed by a literal backslash-r backslash-n
        // and "up" becomes "Warm", one newline, "up".
        return description.replaceAll("<[^>]+>", "").replace("\\r\\n", "\n")
                .replace("\\n", "\n").replace("\\r", "\n");
    }

    public double getExplodedDistanceM(boolean annotatedOnly) {
        return get_exploded_distance_m(mCppObj, annotatedOnly);
    }

    public double getExplodedDurationSec(boolean annotatedOnly) {
        return get_exploded_duration_sec(mCppObj, annotatedOnly);
    }

    public CruxPlanIntervalEditor getExplodedInterval(int pos) {
        // Same zero-handle rule as addStream, but the wrapper is an interval editor.
        long cppObj = get_exploded_interval(mCppObj, pos);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cppObj);
        }
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int index) {
        // A null from the queue is logged and replaced with a point at (0, 0), which keeps the
        // NonNull contract.
        CruxPlanGraphPoint graphPoint = mGraphPoints.get(index);
        if (graphPoint == null) {
            Logger.errorValues(TAG, "getGraphPoint no graph point", index);
            return new CruxPlanGraphPoint(0d, 0d);
        }
        return graphPoint;
    }

    public int getGraphPointCount() {
        // Zero until the first successful explode.
        return mGraphPoints.size();
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        int actionType = get_primary_action_type(mCppObj);
        // NONE is passed as the fallback for codes the enum does not match, which keeps the
        // NonNull contract.
        return CruxPlanActionType.fromCode(actionType, CruxPlanActionType.NONE);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        int progressType = get_progress_type(mCppObj);
        return CruxPlanProgressType.fromCode(progressType, CruxPlanProgressType.NONE);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    public TimeInstant getScheduledStartTime() {
        String dateStr = getActionValueStr(CruxPlanActionType.SCHEDULED);
        if (dateStr == null) return null;
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // The stored value must be an eight-digit year, month and day string. It is read in the
        // device's default time zone, so the same string can give different instants on devices
        // set to different zones.
        TimeInstant timeInstant = TimeInstant.parse("yyyyMMdd", dateStr, defaultTimeZone);
        // A parse failure is logged and null is returned, the same as when no value is stored.
        if (timeInstant == null) {
            Logger.warnValues(TAG, "getScheduledStartTime invalid SCHEDULED", dateStr);
        }
        return timeInstant;
    }

    public CruxPlanStreamEditor getStream(int pos) {
        // A zero handle yields null, as in addStream.
        long cppObj = get_stream(mCppObj, pos);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanStreamEditor(cppObj);
        }
    }

    @NonNull
    public ReadOnlyArray<CruxPlanStreamEditor> getStreams() {
        // The id ties the native call to the response it stores; the same id must be passed to
        // getCruxResponse once get_streams succeeds.
        int requestId = nextRequestId();
        if (!get_streams(mCppObj, requestId)) {
            Logger.error(TAG, "getStreams get_streams FAILED");
            return EMPTY_STREAMS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            Logger.errorValues(TAG, "getStreams no cruxResponse", requestId);
            return EMPTY_STREAMS;
        }

        // The native stream handles sit in the response under the key get_streams.
        AbstractCollection array = cruxResponse.getArray("get_streams");
        if (array == null) {
            Logger.error(TAG, "getStreams no streams");
            return EMPTY_STREAMS;
        }

        ArrayQueue<CruxPlanStreamEditor> ret = new ArrayQueue<>();
        // Each Long is a native stream handle and is wrapped in a new editor. Any other element is
        // logged and skipped, so the result can be shorter than the array.
        for (Object obj : array) {
            if (obj instanceof Long) {
                long streamPtr = (long) obj;
                ret.add(new CruxPlanStreamEditor(streamPtr));
            } else {
                Logger.errorValues(TAG, "getStreams not a long", obj);
            }
        }

        return new ReadOnlyArray<>(ret);
    }

    public boolean load(@NonNull String plan) {
        return load(mCppObj, plan);
    }

    public boolean moveStream(int fromPos, int toPos) {
        Logger.debugValues(TAG, "moveStream", fromPos, toPos);
        return move_stream(mCppObj, fromPos, toPos);
    }

    @Override
    public int putCruxResponseDouble2(int requestId, @Nullable String tag, double val0,
                                      double val1) {
        // Only get_exploded_graph_points results are expected, and they carry request id 0. Any
        // other id or tag is logged and ignored, and 0 is returned on every path.
        if (requestId != 0) {
            Logger.errorValues(TAG, "putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }

        if (tag == null || !tag.equals("get_exploded_graph_points")) {
            Logger.errorValues(TAG, "putCruxResponseDouble2 unexpected key", tag);
            return 0;
        }

        // Each callback appends one point (val0, val1), so points keep their arrival order.
        mGraphPoints.add(new CruxPlanGraphPoint(val0, val1));
        return 0;
    }

    public boolean save(@NonNull String plan) {
        return save(mCppObj, plan);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType actionType, double val) {
        return set_action_value_num(mCppObj, actionType.getCode(), val);
    }

    public boolean setDescription(@NonNull String description) {
        return setActionValue(CruxPlanActionType.DESCRIPTION, description);
    }

    public boolean setName(@NonNull String name) {
        return setActionValue(CruxPlanActionType.NAME, name);
    }

    public boolean setScalePercent(int scalePct) {
        // On success the plan is exploded again so mGraphPoints is rebuilt for the new scale. The
        // result of that explode is not passed on; only the scale change's result is returned.
        boolean ret = set_scale_percent(mCppObj, scalePct);
        if (ret) {
            explode();
        }
        return ret;
    }

    public boolean setScheduled(@NonNull String dateStr) {
        return setActionValue(CruxPlanActionType.SCHEDULED, dateStr);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType actionType, @Nullable String val) {
        // Null is stored as an empty string, which getActionValueStr reads back as null.
        String strVal = val == null ? "" : val;
        return set_action_value_str(mCppObj, actionType.getCode(), strVal);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double defVal) {
        // getActionValueNum(actionType) calls this with Double.MAX_VALUE and treats that value
        // coming back as unset.
        return get_action_value_num(mCppObj, actionType.getCode(), defVal);
    }

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native long add_stream(long cppObj);

    private native boolean delete_stream(long cppObj, int pos);

    private native boolean explode(long cppObj);

    private native double get_action_value_num(long cppObj, int actionTypeCode, double defVal);

    private native double get_exploded_distance_m(long cppObj, boolean annotatedOnly);

    private native double get_exploded_duration_sec(long cppObj, boolean annotatedOnly);

    private native long get_exploded_interval(long cppObj, int pos);

    private native int get_exploded_interval_count(long cppObj);

    private native void get_exploded_graph_points(long cppObj);

    private native String get_action_value_str(long cppObj, int actionTypeCode);

    private native int get_primary_action_type(long cppObj);

    private native int get_scale_percent(long cppObj);

    private native long get_stream(long cppObj, int pos);

    private native boolean get_streams(long cppObj, int requestId);

    private native int get_progress_type(long cppObj);

    private native boolean load(long cppObj, @NonNull String plan);

    private native boolean move_stream(long cppObj, int fromPos, int toPos);

    private native boolean save(long cppObj, @NonNull String plan);

    private native boolean set_action_value_num(long cppObj, int actionTypeCode, double val);

    private native boolean set_action_value_str(long cppObj, int actionTypeCode,
                                                @NonNull String val);

    private native boolean set_scale_percent(long cppObj, int scalePct);

}
