/*
 * Streams distance and elevation samples into a native filter and hands filtered pairs back to a
 * subclass. addPoint forwards each sample, with its flush flag, to add_point.
 * putCruxResponseDouble2 receives value pairs, passes them to onElevation and always returns 0,
 * whatever func and block hold.
 */
package com.ralrevio.crux.route;

import androidx.annotation.Keep;

import com.ralrevio.crux.CruxObject;

/**
 * Java wrapper of the c++ CruxRouteElevFilter class.
 */
@Keep
public abstract class CruxRouteElevFilter extends CruxObject {

    private static final String TAG = CruxRouteElevFilter.class.getSimpleName();

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public CruxRouteElevFilter() {
        initCppObj(create_cpp_obj());
    }

    public void addPoint(float distanceM, float elevationM, boolean flush) {
        add_point(mCppObj, distanceM, elevationM, flush);
    }

    /**
     * Implemented by subclasses. It receives what putCruxResponseDouble2 delivers, with val1 as
     * the distance and val2 as the elevation.
     */
    protected abstract void onElevation(double distanceM, double elevationM);

    @Override
    public int putCruxResponseDouble2(int func, String block, double val1, double val2) {
        onElevation(val1, val2);
        return 0;
    }

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void add_point(long cppObj, float distanceM, float elevationM, boolean flush);

}
