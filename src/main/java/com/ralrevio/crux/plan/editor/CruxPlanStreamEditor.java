/*
 * Wraps one native plan stream, an ordered list of intervals that can be added, fetched, moved and
 * deleted by position. The native object is built in the constructor from a handle given by
 * CruxPlanEditor and released in onDestroyCppObj. Each interval handle that comes back is wrapped
 * in a new CruxPlanIntervalEditor, and getIntervals fetches them all through a request id and the
 * response from getCruxResponse.
 */
package com.ralrevio.crux.plan.editor;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.util.AbstractCollection;

import app.logging.Logger;

import collections.ArrayQueue;
import r7.ReadOnlyArray;

public class CruxPlanStreamEditor extends CruxObject {

    private static final String TAG = "CruxPlanStreamEditor";

    /**
     * Shared empty result that getIntervals returns on each failure path.
     */
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    public CruxPlanStreamEditor(long cppObj) {
        // The handle from the parent editor goes to create_cpp_obj, and this editor owns the
        // object that call returns.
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

    public CruxPlanIntervalEditor addInterval() {
        // A zero handle means no interval was added and yields null.
        long cppObj = add_new_interval(mCppObj);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cppObj);
        }
    }

    public boolean deleteInterval(int pos) {
        return delete_interval(mCppObj, pos);
    }

    public CruxPlanIntervalEditor getInterval(int pos) {
        // A zero handle yields null.
        long cppObj = get_interval(mCppObj, pos);
        if (cppObj == 0L) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cppObj);
        }
    }

    public int getIntervalCount() {
        return get_interval_count(mCppObj);
    }

    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getIntervals() {
        // The id ties get_intervals to the response fetched with getCruxResponse below.
        int requestId = nextRequestId();

        if (!get_intervals(mCppObj, requestId)) {
            Logger.error(TAG, "getIntervals get_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            Logger.errorValues(TAG, "getIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        AbstractCollection array = cruxResponse.getArray("get_intervals");
        if (array == null) {
            Logger.error(TAG, "getIntervals no intervals");
            return EMPTY_INTERVALS;
        }

        ArrayQueue<CruxPlanIntervalEditor> ret = new ArrayQueue<>();
        // Only Long elements are native interval handles; others are logged and skipped, so the
        // result can be shorter than the array.
        for (Object obj : array) {
            if (obj instanceof Long) {
                long streamPtr = (long) obj;
                ret.add(new CruxPlanIntervalEditor(streamPtr));
            } else {
                Logger.errorValues(TAG, "getIntervals not a long", obj);
            }
        }

        return new ReadOnlyArray<>(ret);
    }

    public boolean moveInterval(int fromPos, int toPos) {
        // Positions are passed through with no range check, and the boolean comes from native
        // code.
        Logger.debugValues(TAG, "moveInterval", fromPos, toPos);
        return move_interval(mCppObj, fromPos, toPos);
    }

    private native long create_cpp_obj(long cppObj);

    private native void destroy_cpp_obj(long cppObj);

    private native long add_new_interval(long cppObj);

    private native boolean delete_interval(long cppObj, int pos);

    private native long get_interval(long cppObj, int pos);

    private native int get_interval_count(long cppObj);

    private native boolean get_intervals(long cppObj, int requestId);

    private native boolean move_interval(long cppObj, int fromPos, int toPos);

}
