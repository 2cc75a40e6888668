/*
 * Wraps a native interpolator. The constructor creates the native object and hands its handle to
 * CruxObject, and the add methods feed samples into it through mCppObj. Native code calls back
 * putCruxResponseDouble4, which forwards each result to the subclass's onInterpolatedValue. The
 * native object is released through onDestroyCppObj.
 */
package com.ralrevio.crux.utility;

import com.ralrevio.crux.CruxObject;

public abstract class CruxInterpolator extends CruxObject {
    private static final String TAG = "CruxInterpolator";

    public CruxInterpolator(int outputId, long timeMs) {
        initCppObj(create_cpp_obj(outputId, timeMs));
    }

    public CruxInterpolator(int outputId, long timeMs, double val, long newTimeMs) {
        // Creates the native object at newTimeMs before adding the sample at timeMs, because add
        // needs the mCppObj that the delegated constructor sets.
        this(outputId, newTimeMs);
        add(timeMs, val);
    }

    public int add(long timeMs, double val) {
        return add(mCppObj, timeMs, val);
    }

    public void add_Dt_Dy(long Dt_ms, double Dy) {
        add_Dt_Dy(mCppObj, Dt_ms, Dy);
    }

    public void add_Dy(long timeMs, double Dy) {
        add_Dy(mCppObj, timeMs, Dy);
    }

    public boolean isInitialized() {
        return isInitialized(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    public int putCruxResponseDouble4(int responseId, double p1, double p2, double p3, double p4) {
        onInterpolatedValue((long) p1, p3, p4);
        return 0;
    }

    public void reset() {
        reset(mCppObj);
    }

    //
    // Implementation
    //

    /**
     * <p>
     * CruxInterpolator implementation will call back this method with an interpolated value.
     * </p>
     * 
     * @param timeMs absolute time in ms
     * @param val interpolated value
     * @param dy interpolated dy val
     */
    protected abstract void onInterpolatedValue(long timeMs, double val, double dy);

    @Override
    protected String TAG() {
        return TAG;
    }

    private native long create_cpp_obj(int outputId, long timeMs);

    private native void destroy_cpp_obj(long mCppObj);

    private native int add(long mCppObj, long timeMs, double val);

    private native void add_Dt_Dy(long mCppObj, long Dt_ms, double Dy);

    private native void add_Dy(long mCppObj, long timeMs, double Dy);

    private native boolean isInitialized(long mCppObj);

    private native void reset(long mCppObj);

}
