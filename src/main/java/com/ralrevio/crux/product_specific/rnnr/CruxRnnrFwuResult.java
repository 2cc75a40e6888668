/*
 * Defines 28 integer result codes, numbered 0 to 27: argument, allocation, file and connection
 * errors, then fetch, push, delete, verify and install failures or timeouts, then the closing
 * outcomes. A natively implemented toString turns a code into text. The static block loads the
 * CruxAndroid library during class initialization so that the native method can be linked.
 */
package com.ralrevio.crux.product_specific.rnnr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRnnrFwuResult {

    /**
     * Source-retention marker: it tags int parameters such as toString's key but is not kept at
     * runtime, so any int is accepted.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface CruxRnnrFwuResultEnum {}

    public static final int NONE                               = 0;
    public static final int BAD_ARGS                           = 1;
    public static final int ALLOC_FAILED                       = 2;
    public static final int FILE_ERROR                         = 3;
    public static final int CONNECTION_LOST                    = 4;
    public static final int FETCH_VERSION_REQ_FAILED           = 5;
    public static final int FETCH_VERSION_RSP_FAILED           = 6;
    public static final int FETCH_VERSION_RSP_DECODE_FAILED    = 7;
    public static final int FETCH_VERSION_RSP_TIMEOUT          = 8;
    public static final int FETCH_PACKAGE_REQ_FAILED           = 9;
    public static final int FETCH_PACKAGE_RSP_FAILED           = 10;
    public static final int FETCH_PACKAGE_RSP_TIMEOUT          = 11;
    public static final int FETCH_FILE_INFOS_REQ_FAILED        = 12;
    public static final int FETCH_FILE_INFOS_RSP_FAILED        = 13;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT       = 14;
    public static final int PUSH_PACKAGE_REQ_FAILED            = 15;
    public static final int PUSH_PACKAGE_FAILED                = 16;
    public static final int PUSH_PACKAGE_TIMEOUT               = 17;
    public static final int DELETE_FILES_REQ_FAILED            = 18;
    public static final int DELETE_FILES_FAILED                = 19;
    public static final int DELETE_FILES_TIMEOUT               = 20;
    public static final int VERIFY_TIMEOUT                     = 21;
    public static final int VERIFY_FAIL                        = 22;
    public static final int INSTALL_TIMEOUT                    = 23;
    /**
     * SUCCESS is 24, above every failure code from 1 to 23, but UP_TO_DATE, WORKOUT_STARTED and
     * RECOVERY_TIMEOUT come after it, so a test such as result >= SUCCESS would also accept
     * RECOVERY_TIMEOUT (27).
     */
    public static final int SUCCESS                            = 24;
    public static final int UP_TO_DATE                         = 25;
    public static final int WORKOUT_STARTED                    = 26;
    public static final int RECOVERY_TIMEOUT                   = 27;

    /**
     * The static block below runs when the class is initialized, before any call to this static
     * method, so the library is loaded by the time the native code is reached.
     */
    public static native String  toString(@CruxRnnrFwuResultEnum int key);

    static {
        System.loadLibrary("CruxAndroid");
    }
}
