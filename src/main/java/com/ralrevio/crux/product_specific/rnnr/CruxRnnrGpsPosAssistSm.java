/*
 * Wraps a native GPS positioning-assistance state machine that is reached through a handle. The
 * machine is created from the current uptime and a hardware version. The public setters turn each
 * boolean or int input into an event code plus int parameter, and getState maps the native state
 * int to a name. Incoming requests arrive as ids 1 to 5 in the Boolean, String and Void response
 * overrides. Each is dispatched to an abstract hook, with a true result returned as 1; unknown ids
 * are logged and answered with 0.
 */
package com.ralrevio.crux.product_specific.rnnr;

import com.ralrevio.crux.CruxObject;

import units.TimeInstant;
import units.TimePeriod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public abstract class CruxRnnrGpsPosAssistSm extends CruxObject {

    private static final String TAG = "CruxRnnrGpsPosAssistSm";

    //|-------------------------------------------------------------------------------
    //| ENUM
    //|-------------------------------------------------------------------------------

    public static class CruxRnnrGpsPosAssistSmState {
        @Retention(RetentionPolicy.SOURCE)
        public static @interface CruxRnnrGpsPosAssistSmStateEnum {
        }

        /**
         * These are the only states getStateStr knows by name.
         */
        public final static int READY = 0, FETCH_FILE = 1, PUSH_FILE = 2, RECOVERY = 3;

        /**
         * This uses a switch with no lookup table. For example, 2 returns "PUSH_FILE", while an
         * unlisted value such as 7 returns an empty string rather than null.
         */
        public static String getStateStr(@CruxRnnrGpsPosAssistSmStateEnum int state) {
            switch (state) {
                case READY:
                    return "READY";
                case FETCH_FILE:
                    return "FETCH_FILE";
                case PUSH_FILE:
                    return "PUSH_FILE";
                case RECOVERY:
                    return "RECOVERY";
                default:
                    return "";
            }
        }
    }

    /**
     * The event codes run without gaps from 0 to 11. The typed handleEvent overloads forward them
     * unchecked.
     */
    public static class CruxRnnrGpsPosAssistSmEvent {
        @Retention(RetentionPolicy.SOURCE)
        public static @interface CruxRnnrGpsPosAssistSmEventEnum {
        }

        public static final int ON_ENTRY = 0;
        public static final int ON_POLL = 1;
        public static final int NETWORK_AVAILABILITY_CHANGED = 2;
        public static final int ON_CONNECTION_STATE_CHANGED = 3;
        public static final int FETCH_FILE_OK = 4;
        public static final int FETCH_FILE_FAIL = 5;
        public static final int PUSH_OK = 6;
        public static final int PUSH_FAIL = 7;
        public static final int START_NOW = 8;
        public static final int ON_FILE_TRANSFER_PROGRESS = 9;
        public static final int ON_GPS_POS_ASSIST_VALID_CHANGED = 10;
        public static final int ON_HW_VERSION_CHANGED = 11;
    }

    //|-------------------------------------------------------------------------------
    //| NATIVE API
    //|-------------------------------------------------------------------------------

    private native long create_cpp_obj(long up_time_ms, int hw_version);

    /**
     * This is called only from onDestroyCppObj.
     */
    private native void destroy_cpp_obj(long cpp_obj);

    private native int get_state(long cpp_obj);

    private native boolean handle_event(long cpp_obj, long now_ms, int event);

    private native boolean handle_event_with_string(long cpp_obj, long now_ms, int event, String param);

    private native boolean handle_event_with_int(long cpp_obj, long now_ms, int event, int param);

    //|-------------------------------------------------------------------------------
    //| PUBLIC API
    //|-------------------------------------------------------------------------------

    public CruxRnnrGpsPosAssistSm(int hw_version) {
        // The uptime is read before the native object exists, matching the clock that later events
        // use.
        long cpp_obj = create_cpp_obj(getUpTimeMs(), hw_version);
        initCppObj(cpp_obj);
    }

    public String getState() {
        // The result is never null, because unknown native states come back as an empty string.
        return CruxRnnrGpsPosAssistSmState.getStateStr(get_state(mCppObj));
    }

    public boolean handleEvent(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event) {
        return handle_event(mCppObj, getUpTimeMs(), event);
    }

    // Reports a successful push together with the current wall-clock time in seconds.
    public void handleEventPushPosAssOk() {
        // The boolean from handleEventWithInt is dropped, so a rejected event is not reported to
        // the caller.
        handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.PUSH_OK, getTimeSec());
    }

    public boolean handleEventWithInt(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, int param) {
        // Every int-parameter event, including those from the setters below, passes through here
        // with the current uptime.
        return handle_event_with_int(mCppObj, getUpTimeMs(), event, param);
    }

    public boolean handleEventWithString(@CruxRnnrGpsPosAssistSmEvent.CruxRnnrGpsPosAssistSmEventEnum int event, String param) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, param);
    }

    public void onPoll() {
        // The native handler's boolean result is discarded.
        handleEvent(CruxRnnrGpsPosAssistSmEvent.ON_POLL);
    }

    public void setSensorConnected(boolean isConnected) {
        Logger.traceValue(TAG, "setSensorConnected", isConnected);
        // The boolean is encoded as 1 for connected and 0 for not, because the native call takes
        // only an int parameter.
        handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_CONNECTION_STATE_CHANGED, isConnected ? 1 : 0);
    }

    public void setNetworkAvailable(boolean isAvailable) {
        Logger.traceValue(TAG, "setNetworkAvailable", isAvailable);
        handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.NETWORK_AVAILABILITY_CHANGED, isAvailable ? 1 : 0);
    }

    public void setGpsPositioningAssistanceValid(boolean isValid) {
        Logger.traceValue(TAG, "setGpsPositioningAssistanceValid", isValid);
        handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_GPS_POS_ASSIST_VALID_CHANGED, isValid ? 1 : 0);
    }

    public void setHwVersion(int hwVersion) {
        Logger.traceValue(TAG, "setHwVersion", hwVersion);
        // Unlike the setters above, the version int is forwarded unchanged.
        handleEventWithInt(CruxRnnrGpsPosAssistSmEvent.ON_HW_VERSION_CHANGED, hwVersion);
    }

    //|-------------------------------------------------------------------------------
    //| ABSTRACT
    //|-------------------------------------------------------------------------------

    protected abstract boolean isNetworkAvailable();

    /**
     * This hook is reached from putCruxResponseString for FETCH_FILE_REQUEST_ID, with the response
     * string as the path.
     */
    protected abstract boolean onFetch(String local_filepath);

    protected abstract boolean onFetchCancel();

    /**
     * This hook is reached from putCruxResponseString for PUSH_FILE_REQUEST_ID.
     */
    protected abstract boolean onPushFile(String archive_filepath);

    protected abstract boolean onPushFileCancel();

    /**
     * The primitive boolean from putCruxResponseBoolean is autoboxed, so on that path this
     * argument is never null.
     */
    protected abstract boolean onUpToDate(Boolean isUpToDate);

    //|-------------------------------------------------------------------------------
    //| CruxObject
    //|-------------------------------------------------------------------------------

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    @Override
    public int putCruxResponseBoolean(int request_id, String CRUX_RSP_KEY, boolean response_val) {
        // Only UP_TO_DATE_REQUEST_ID is handled. No branch calls the base class, so every other id
        // returns 0.
        switch (request_id) {
            case CruxRnnrGpsPosAssistSm.UP_TO_DATE_REQUEST_ID:
                return onUpToDate(response_val) ? 1 : 0;

            default:
                Logger.errorValue(TAG, "putCruxResponseBoolean unhandled requestId", request_id);
                return 0;
        }
    }

    @Override
    public int putCruxResponseString(int request_id, String CRUX_RSP_KEY, String response_val) {
        switch (request_id) {
            case CruxRnnrGpsPosAssistSm.FETCH_FILE_REQUEST_ID:
                return onFetch(response_val) ? 1 : 0;

            case CruxRnnrGpsPosAssistSm.PUSH_FILE_REQUEST_ID:
                return onPushFile(response_val) ? 1 : 0;

            default:
                Logger.errorValue(TAG, "putCruxResponseString unhandled requestId", request_id);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int request_id, String CRUX_RSP_KEY) {
        // Only the two cancel ids are handled here; every other id is logged and answered with 0.
        switch (request_id) {
            case CruxRnnrGpsPosAssistSm.FETCH_FILE_CANCEL_REQUEST_ID:
                return onFetchCancel() ? 1 : 0;

            case CruxRnnrGpsPosAssistSm.PUSH_FILE_CANCEL_REQUEST_ID:
                return onPushFileCancel() ? 1 : 0;

            default:
                Logger.errorValue(TAG, "putCruxResponseVoid unhandled requestId", request_id);
                return 0;
        }
    }

    @Override
    public String toString() {
        return "CruxRnnrGpsPosAssistSm []";
    }

    //|-------------------------------------------------------------------------------
    //| PRIVATE
    //|-------------------------------------------------------------------------------

    static final int FETCH_FILE_REQUEST_ID = 1;
    /**
     * The values start at 1, not 0. They are given explicitly, so reordering these lines does not
     * change them.
     */
    static final int FETCH_FILE_CANCEL_REQUEST_ID = 2;
    static final int PUSH_FILE_REQUEST_ID = 3;
    static final int PUSH_FILE_CANCEL_REQUEST_ID = 4;
    static final int UP_TO_DATE_REQUEST_ID = 5;

    private static int getTimeSec() {
        // Integer division truncates toward zero before the cast, so 5_000_999 ms becomes 5_000 s.
        return (int) (TimeInstant.currentMillis() / 1000);
    }

    private static long getUpTimeMs() {
        // This clock stamps every native call, while the PUSH_OK parameter comes from getTimeSec.
        return TimePeriod.nowMillis();
    }

}
