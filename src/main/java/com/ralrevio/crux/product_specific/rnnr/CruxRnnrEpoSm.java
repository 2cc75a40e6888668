/*
 * Wraps a native EPO state machine created from a start time, a destination path and a brand
 * number. Events enter through the handle* methods, stamped with TimePeriod.nowMillis(); connect
 * and push-OK events also carry the current time in whole seconds. Responses come back through the
 * putCruxResponse* methods as request ids, which are mapped to the abstract hooks a subclass
 * supplies, and each hook's boolean is returned as 1 or 0. The native handle is shared by every
 * call until onDestroyCppObj frees it.
 */
package com.ralrevio.crux.product_specific.rnnr;

import com.ralrevio.crux.CruxObject;

import units.TimeInstant;
import units.TimePeriod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;
import app.logging.TagLogger;

public abstract class CruxRnnrEpoSm extends CruxObject implements TagLogger.PrefixSource {

    private static final String TAG = "CruxRnnrEpoSm";


    /**
     * The codes reach the native side as plain ints; the nested annotation only marks parameters
     * in source and is not checked at runtime.
     */
    public static class CruxRnnrEpoSmEvent {

        public static final int ON_ENTRY                  = 0;
        public static final int ON_POLL                   = 1;
        public static final int NETWORK_AVAILABLE         = 2;
        public static final int ON_CONNECT                = 3;
        public static final int ON_CONNECT_LOST           = 4;
        public static final int FILE_INFO_OK              = 5;
        public static final int FILE_INFO_FAIL            = 6;
        public static final int FETCH_FILE_OK             = 7;
        public static final int FETCH_FILE_FAIL           = 8;
        public static final int PUSH_EPO_OK               = 9;
        public static final int PUSH_EPO_FAIL             = 10;
        public static final int START_NOW                 = 11;
        public static final int DAILY_ALARM               = 12;
        public static final int DELETE_EXPIRED_OK         = 13;
        public static final int DELETE_EXPIRED_FAIL       = 14;
        public static final int ON_FILE_PROGRESS          = 15;
        public static final int ON_HW_VERSION_CHANGED     = 16;

        @Retention(value = RetentionPolicy.SOURCE)
        public @interface CruxRnnrEpoSmEventEnum {}
    }

    /**
     * The brand number is handed to the native constructor unchanged, together with the start time
     * and path.
     */
    public CruxRnnrEpoSm(String dstPath, int brand) {
        initCppObj(create_cpp_obj(getUpTimeMs(), dstPath, brand));
    }

    @Override
    protected String TAG() {return TAG;}

    /*
     * Get state
     */

    @Override
    public String getLogPrefix() {
        // Empty-string concatenation shows the native state number as the log prefix.
        return ""+get_state(mCppObj);
    }


    /*
     * Event handling
     */
    public void handleOnConnect() {
        // The argument is the current time in whole seconds, separate from the millisecond
        // timestamp used for dispatch; the handler's boolean is dropped.
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_CONNECT, getTimeSec());
    }
    public void handleOnConnectionLost() {
        // Unlike connect and push-OK, a lost connection sends no argument.
        handleEvent(CruxRnnrEpoSmEvent.ON_CONNECT_LOST);
    }
    public void handleEventPushEpoOk() {
        // A successful push carries the current time in seconds as its argument, like connect.
        handleEventWithInt(CruxRnnrEpoSmEvent.PUSH_EPO_OK, getTimeSec());
    }

    public boolean handleEvent(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int event) {
        // Events here are timestamped with TimePeriod.nowMillis(), whereas the log sync machine
        // uses TimeInstant.currentMillis().
        return handle_event(mCppObj, getUpTimeMs(), event);
    }
    public boolean handleEventWithInt(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum  int event, int arg) {
        return handle_event_with_int(mCppObj, getUpTimeMs(), event, arg);
    }

    public boolean handleEventWithString(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int event, String arg) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, arg);
    }

    /*
     * Protected
     */
    protected abstract boolean  onNetworkCheck();
    protected abstract boolean  onFileInfo(String url);
    protected abstract boolean  onFileInfoCancel();
    protected abstract boolean  onPushFile(String expectedDstPath);
    protected abstract boolean  onPushFileCancel();
    protected abstract boolean  onFetchEpo(String source);
    protected abstract boolean  onFetchEpoCancel();
    protected abstract boolean  onDeleteExpired(String source);
    protected abstract boolean  onDeleteExpiredCancel();
    /**
     * Receives the two values of a double-pair response after truncation to int.
     */
    protected abstract boolean  onUpToDate(Integer days, Integer leap_days);

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Only UP_TO_DATE_REQUEST_ID carries two doubles. Each is cast to int, which truncates toward
     * zero (6.9 becomes 6, -1.5 becomes -1), and is then boxed for the Integer parameters.
     */
    @Override
    public int putCruxResponseDouble2(int requestId, String userData, double val0, double val1) {
        switch (requestId) {
            case UP_TO_DATE_REQUEST_ID:
                return onUpToDate((int)val0,(int)val1) ? 1 : 0;

            default:
                Logger.logUnhandled(TAG, "putCruxResponseDouble2 unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Each string response goes straight to the hook for its id; unlike the log sync machine, no
     * id falls back to the base implementation.
     */
    @Override
    public int putCruxResponseString(int requestId, String userData, String response) {
        switch (requestId) {

            case FILE_INFO_REQUEST_ID:
                return onFileInfo(response) ? 1 : 0;

            case PUSH_FILE_REQUEST_ID:
                return onPushFile(response) ? 1 : 0;

            case FETCH_EPO_REQUEST_ID:
                return onFetchEpo(response) ? 1 : 0;

            case DELETE_EXPIRED_REQUEST_ID:
                return onDeleteExpired(response) ? 1 : 0;

            default:
                Logger.logUnhandled(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }


    /**
     * Void responses trigger the network check or one of the four cancel hooks and read no stored
     * response.
     */
    @Override
    public int putCruxResponseVoid(int requestId, String userData) {
        switch (requestId) {

            case NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;

            case FILE_INFO_CANCEL_REQUEST_ID:
                return onFileInfoCancel() ? 1 : 0;

            case FETCH_EPO_CANCEL_REQUEST_ID:
                return onFetchEpoCancel() ? 1 : 0;

            case PUSH_FILE_CANCEL_REQUEST_ID:
                return onPushFileCancel() ? 1 : 0;

            case DELETE_EXPIRED_CANCEL_REQUEST_ID:
                return onDeleteExpiredCancel() ? 1 : 0;

            default:
                Logger.logUnhandled(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Logs the new hardware version, then forwards it as the integer argument of
     * ON_HW_VERSION_CHANGED; the handler's boolean is discarded.
     */
    public void setHwVersion(int hwVersion) {
        Logger.logResponse(TAG,"setHwVersion",hwVersion);
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_HW_VERSION_CHANGED, hwVersion);
    }

    /*
     * Static
     */

    /**
     * @return seconds (int) since the epoch
     */
    private static int getTimeSec() {
        // Dividing before the cast drops the milliseconds, so 12,345 ms becomes 12 s. The int cast
        // wraps once the seconds exceed Integer.MAX_VALUE (2,147,483,647).
        return (int) (TimeInstant.currentMillis() / 1000);
    }
    private static long getUpTimeMs() {return TimePeriod.nowMillis();}

    /*
     * Request ids (static!)
     */
    static final int NETWORK_CHECK_REQUEST_ID = 0;
    /**
     * Ids run from 0 to 9 in this class's own numbering, and each value appears only once among
     * the switch cases above.
     */
    static final int FILE_INFO_REQUEST_ID = 1;
    static final int FILE_INFO_CANCEL_REQUEST_ID = 2;
    static final int FETCH_EPO_REQUEST_ID = 3;
    static final int FETCH_EPO_CANCEL_REQUEST_ID = 4;
    static final int PUSH_FILE_REQUEST_ID = 5;
    static final int PUSH_FILE_CANCEL_REQUEST_ID = 6;
    static final int DELETE_EXPIRED_REQUEST_ID = 7;
    static final int DELETE_EXPIRED_CANCEL_REQUEST_ID = 8;
    static final int UP_TO_DATE_REQUEST_ID = 9;

    /*
     * Native
     */
    private native long create_cpp_obj(long timeMs, String dstPath, int brand);
    private native void destroy_cpp_obj(long cppObj);

    private native int  get_state(long cppObj);

    /**
     * Each handler takes the native handle, the event time in milliseconds and the event code,
     * plus at most one int or string argument.
     */
    private native boolean handle_event(long cppObj, long timeMs, int event);
    private native boolean handle_event_with_int(long cppObj, long timeMs, int event, int value);
    private native boolean handle_event_with_string(long cppObj, long timeMs, int event, String value);


    /*
     * toString
     */
    @Override public String  toString() {return "CruxRnnrEpoSm []";}
}
