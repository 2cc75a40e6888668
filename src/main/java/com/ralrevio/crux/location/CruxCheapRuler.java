/*
 * Holds a native ruler object built from one latitude. The handle from create_cpp_obj is
 * registered through initCppObj, and onDestroyCppObj frees it with destroy_cpp_obj.
 */
package com.ralrevio.crux.location;

import com.ralrevio.crux.CruxObject;

public class CruxCheapRuler extends CruxObject {

    private static final String TAG = "CruxCheapRuler";

    private native long create_cpp_obj(double lat);

    private native void destroy_cpp_obj(long cppObj);

    public CruxCheapRuler(double lat) {
        initCppObj(create_cpp_obj(lat));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

}
