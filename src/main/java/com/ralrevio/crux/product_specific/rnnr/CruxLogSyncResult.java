/*
 * Defines the integer codes a log sync can end with and a natively implemented toString that turns
 * a code into text. The static block loads the CruxAndroid library during class initialization,
 * which always runs before the first toString call, so the native method can be linked.
 */
package com.ralrevio.crux.product_specific.rnnr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxLogSyncResult {
	
	public static final int NONE                       = 0;
    public static final int BAD_ARGS                   = 1;
    public static final int ALLOC_FAILED               = 2;
    public static final int FILE_ERROR                 = 3;
    public static final int CONNECTION_LOST            = 4;
    public static final int FETCH_FILE_INFOS_REQ_FAILED = 5;
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 6;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT= 7;
    public static final int PULL_FILE_REQ_FAILED       = 8;
    public static final int PULL_FILE_FAILED           = 9;
    public static final int PULL_FILE_TIMEOUT          = 10;
    public static final int DELETE_FILES_REQ_FAILED    = 11;
    public static final int DELETE_FILES_FAILED        = 12;
    public static final int DELETE_FILES_TIMEOUT       = 13;
	/**
	 * Codes are not grouped by outcome: SUCCESS (14) sits between failure codes, and
	 * RECOVERY_TIMEOUT and WORKOUT_STARTED follow it, so only an equality test against SUCCESS
	 * tells success apart.
	 */
	public static final int SUCCESS                    = 14;
	public static final int RECOVERY_TIMEOUT           = 15;
	public static final int WORKOUT_STARTED            = 16;
	

	@Retention(value = RetentionPolicy.SOURCE)
	public @interface CruxLogSyncResultEnum {}
	public static native String  toString(@CruxLogSyncResultEnum int result);

    static {
        System.loadLibrary("CruxAndroid");
    }
}
