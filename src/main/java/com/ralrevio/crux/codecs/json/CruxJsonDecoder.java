/*
 * Owns a native JSON decoder object, created in the constructor and destroyed through the base
 * class hook.
 */
package com.ralrevio.crux.codecs.json;

import com.ralrevio.crux.CruxObject;

public class CruxJsonDecoder extends CruxObject {

    private static final String TAG = "CruxJsonDecoder";

    public CruxJsonDecoder() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);


}
