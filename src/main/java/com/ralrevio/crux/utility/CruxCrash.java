package com.ralrevio.crux.utility;

public class CruxCrash {

    static {
        // Loads the native library on first use of the class, so a missing library fails here
        // rather than at the call to crash.
        System.loadLibrary("CruxAndroid");
    }

    /**
     * Triggers a crash in the native library.
     */
    public static native void crash();

}
