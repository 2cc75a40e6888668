/*
 * Wraps a native breadcrumb object that records timestamped latitude/longitude fixes, and reads
 * back stored points by index along with how many it holds and how many were ever added. The
 * constructor creates the native object and hands its handle to initCppObj. Each later call passes
 * the inherited mCppObj handle to the matching native method. onDestroyCppObj releases the native
 * object through destroy_cpp_obj.
 */
package com.ralrevio.crux.location;

import com.ralrevio.crux.CruxObject;

public class CruxCheapBreadcrumb extends CruxObject {

    private static final String TAG = "CruxCheapBreadcrumb";

    private native long   create_cpp_obj();

    private native void   destroy_cpp_obj(long cppObj);

    private native void   add(long cppObj, long location_time, double lat, double lon);

    private native double get_lat(long cppObj, int index);

    private native double get_lon(long cppObj, int index);

    private native int    get_total_adds(long cppObj);

    private native int    size(long cppObj);

    public CruxCheapBreadcrumb() {
        initCppObj(create_cpp_obj());
    }

    public void add(long location_time, double lat, double lon) {
        // Only the native side decides which of the added fixes it keeps, so size() can be smaller
        // than getTotalAdds().
        add(mCppObj, location_time, lat, lon);
    }

    public double getLat(int index) {
        return get_lat(mCppObj, index);
    }

    public double getLon(int index) {
        return get_lon(mCppObj, index);
    }

    public int getTotalAdds() {
        return get_total_adds(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public int size() {
        return size(mCppObj);
    }

    @Override
    public String toString() {
        final int size = size();
        final int total = getTotalAdds();
        // Integer division truncates, so 30 kept of 120 added gives 25 and 1 of 3 gives 33. A
        // total of 0 yields 0 instead of dividing by zero.
        final int percent = total > 0 ? (size * 100) / total : 0;
        return "CruxCheapBreadcrumb [size=" + size + " total=" + total + " " + percent + "%]";
    }

}
