/*
 * Wraps a native log sync state machine built from a start time and two root paths. The handle*
 * methods stamp each event with the current time and forward it, with an optional integer or
 * string, to the native object. Responses arrive through the putCruxResponse* methods keyed by a
 * request id; these read any extra fields from the stored response and call the abstract hooks a
 * subclass implements, returning each hook's boolean as 1 or 0. The native handle held by the base
 * class is shared by every call until onDestroyCppObj frees it.
 */
package com.ralrevio.crux.product_specific.rnnr;

import com.ralrevio.crux.CruxObject;

import units.TimeInstant;
import units.TimePeriod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;
import app.logging.TagLogger;

public abstract class CruxLogSyncSm extends CruxObject implements TagLogger.PrefixSource {

    private static final String TAG = "CruxLogSyncSm";


    /**
     * Event codes are forwarded unchanged as plain ints, so the numbers themselves are what the
     * native handlers receive.
     */
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY                  = 0;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_POLL                   = 1;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT                = 2;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST           = 3;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK              = 4;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL            = 5;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK             = 6;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL           = 7;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK           = 8;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL         = 9;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS       = 10;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_SYNC                = 11;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION            = 12;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM          = 13;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE        = 14;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE            = 15;

    /**
     * Source-retention marker for event parameters: it leaves no trace at runtime, and nothing
     * checks that an int passed under it is one of the constants above.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface CruxLogSyncEvent {}


    /**
     * The start time comes from TimePeriod.nowMillis(), while the handle* methods stamp events
     * with TimeInstant.currentMillis(), so the two come from different time sources.
     */
    public CruxLogSyncSm(String destinationRoot, String logRoot) {
        initCppObj(create_cpp_obj(getUpTimeMs(), destinationRoot, logRoot));
    }

    @Override
    protected String TAG() {return TAG;}

    /*
     * Get state
     */

    @Override
    public String getLogPrefix() {
        // Concatenating with an empty string turns the native state number into the log prefix;
        // state 3 becomes "3".
        return ""+get_state(mCppObj);
    }


    /*
     * Event handling
     */

    public boolean handleEvent(@CruxLogSyncEvent int event) {
        // Every event except ON_POLL and PULL_FILES_PROGRESS is logged before dispatch; those two
        // go to the native handler without a log line.
        if (event != CRUX_LOG_SYNC_SM_EVENT_ON_POLL && event != CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS) {
            Logger.logEvent(TAG, "handleEvent", event);
        }

        return handle_event(mCppObj, TimeInstant.currentMillis(), event);
    }

    /**
     * The Integer argument is unboxed to int for the native call, so a null arg throws
     * NullPointerException after the event has already been logged.
     */
    public boolean handleEventWithInteger(@CruxLogSyncEvent int event, Integer arg) {
        Logger.logEventWithArg(TAG, "handleEventWithInteger", event, arg);

        return handle_event_with_integer(mCppObj, TimeInstant.currentMillis(), event, arg);
    }

    public boolean handleEventWithString(@CruxLogSyncEvent int event, String arg) {
        Logger.logEventWithArg(TAG, "handleEventWithString", event, arg);

        return handle_event_with_string(mCppObj, TimeInstant.currentMillis(), event, arg);
    }

    /*
     * Protected
     */
    protected abstract boolean onFileInfo(String logRoot, Integer maxFileCount);
    protected abstract boolean onFileInfoCancel();
    protected abstract boolean onPullFile(String expectedDstPath);
    protected abstract boolean onPullFileCancel();
    protected abstract boolean onDeleteFile(String expectedDstPath);
    protected abstract boolean onDeleteFileCancel();
    protected abstract boolean onProgress(String source, int totalLogFiles, int fetchedLogFiles, int fetchedBytes, boolean restart);
    /**
     * The second argument is filled from the response's local_path field, and result holds one of
     * the CruxLogSyncResult codes.
     */
    protected abstract boolean onSyncComplete(int sync_type, String syncFirmware, @CruxLogSyncResult.CruxLogSyncResultEnum int result);

    /**
     * Frees the native object behind the handle the base class passes in; the handle must not be
     * used after this.
     */
    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }



    /**
     * Answers a string response for a request id with 1 or 0. For pull and delete requests, the
     * response string goes to the hook as the expected destination path.
     */
    @Override
    public int putCruxResponseString(int requestId, String userData, String response) {
        Logger.logResponse(TAG,"<< putCruxResponseString", requestId);

        switch (requestId) {

            case PULL_FILE_REQUEST_ID:
                return onPullFile(response) ? 1 : 0;

            case DELETE_FILE_REQUEST_ID:
                return onDeleteFile(response) ? 1 : 0;

            case FILE_INFO_REQUEST_ID:
            case PROGRESS_REQUEST_ID:
            case SYNC_COMPLETE_REQUEST_ID:
                // These ids go to the base implementation, and its return is inverted: a base
                // result of 0 yields 1, and any other value yields 0.
                return super.putCruxResponseString(requestId, userData, response) != 0 ? 0 : 1;

            default:
                Logger.logUnhandled(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }


    /**
     * For ids whose payload sits in a stored CruxResponse, fields are read by key, and 0 is
     * returned when no response is stored for the id.
     */
    @Override
    public int putCruxResponseVoid(int requestId, String userData) {
        Logger.logResponse(TAG,"<< putCruxResponseVoid", requestId);

        switch (requestId) {

            case FILE_INFO_REQUEST_ID : {
                CruxResponse r = getCruxResponse(requestId);
                if (r != null) {
                    // The keys remote_path and max_depth feed onFileInfo's logRoot and
                    // maxFileCount parameters.
                    String  remotePath = r.getString("remote_path");
                    Integer maxFileCnt = r.getInteger("max_depth");
                    return onFileInfo(remotePath, maxFileCnt) ? 1 : 0;
                }
                return 0;
            }

            case FILE_INFO_CANCEL_REQUEST_ID:
                return onFileInfoCancel() ? 1 : 0;

            case PULL_FILE_CANCEL_REQUEST_ID:
                return onPullFileCancel() ? 1 : 0;

            case DELETE_FILE_CANCEL_REQUEST_ID:
                return onDeleteFileCancel() ? 1 : 0;

            case PROGRESS_REQUEST_ID: {
                CruxResponse r = getCruxResponse(requestId);
                if (r != null) {

                    // The five fields go to onProgress by position, in the order message, percent,
                    // current step, total steps, indefinite wait. The Integer and Boolean values
                    // are unboxed, so a null one throws NullPointerException.
                    String  message = r.getString("message");
                    Integer percent = r.getInteger("percent");
                    Integer current_step = r.getInteger("current_step");
                    Integer total_steps = r.getInteger("total_steps");
                    Boolean indefinite_wait = r.getBoolean("indefinite_wait");

                    return onProgress(message, percent, current_step, total_steps,  indefinite_wait) ? 1 : 0;
                }
                return 0;
            }
            case SYNC_COMPLETE_REQUEST_ID: {
                CruxResponse r = getCruxResponse(requestId);
                if (r != null) {
                    // sync_type and result are unboxed into int parameters, so a null value throws
                    // NullPointerException; local_path is passed through as it is.
                    Integer sync_type = r.getInteger("sync_type");
                    Integer result = r.getInteger("result");
                    String local_path = r.getString("local_path");
                    return onSyncComplete(sync_type, local_path, result) ? 1 : 0;
                }
                return 0;
            }

            // Unknown ids are logged and answered with 0, the same value a hook that returns false
            // produces.
            default:
                Logger.logUnhandled(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    /*
     * Static
     */

    private static long getUpTimeMs() {return TimePeriod.nowMillis();}

    /*
     * Request ids (static!)
     */
    static final int FILE_INFO_REQUEST_ID = 0;
    /**
     * Two ids with the same value in one switch above would be a compile error, since Java rejects
     * duplicate case labels. The numbering belongs to this class alone; the EPO machine uses the
     * same numbers for different requests.
     */
    static final int FILE_INFO_CANCEL_REQUEST_ID = 1;
    static final int PULL_FILE_REQUEST_ID = 2;
    static final int PULL_FILE_CANCEL_REQUEST_ID = 3;
    static final int DELETE_FILE_REQUEST_ID = 4;
    static final int DELETE_FILE_CANCEL_REQUEST_ID = 5;
    static final int SYNC_COMPLETE_REQUEST_ID = 6;
    static final int PROGRESS_REQUEST_ID = 7;

    /*
     * Native
     */
    private native long create_cpp_obj(long timeMs, String destinationRoot, String logRoot);
    private native void destroy_cpp_obj(long cppObj);

    /**
     * The handle is the value create_cpp_obj returned, and the int returned here is the state
     * shown by getLogPrefix.
     */
    private native int  get_state(long cppObj);

    /**
     * Each handler takes the native handle, the event time in milliseconds and the event code,
     * plus at most one argument, and returns a boolean to the caller.
     */
    private native boolean handle_event(long cppObj, long timeMs, int event);
    private native boolean handle_event_with_integer(long cppObj, long timeMs, int event, int value);
    private native boolean handle_event_with_string(long cppObj, long timeMs, int event, String value);


    /*
     * toString
     */
    @Override public String  toString() {return "CruxLogSyncSm []";}
}
