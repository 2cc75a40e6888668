/*
 * Wraps an upgrade state machine that lives in native code and is reached through a handle. The
 * constructor creates the native object from the current uptime and the caller's parameters, and
 * passes its handle to initCppObj. Each handleEvent overload then forwards an event code, an
 * optional string or int parameter, and the current uptime to that object. The putCruxResponse*
 * overrides switch on a request id and call the matching abstract on* hook, which a subclass
 * implements, turning its boolean result into 1 or 0. For the file-info and progress ids, the
 * Integer and String overrides pass the value to the base class, and the void override later reads
 * named fields back through getCruxResponse.
 */
package com.ralrevio.crux.product_specific.rnnr;

import com.ralrevio.crux.CruxObject;

import units.TimePeriod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public abstract class CruxRnnrFwuSm extends CruxObject {

    private static final String TAG = "CruxRnnrFwuSm";

    //|-------------------------------------------------------------------------------
    //| ENUM
    //|-------------------------------------------------------------------------------

    public static class CruxRnnrFwuFileInfoVerificationType {
        /**
         * These are plain int constants rather than a Java enum, so they cross the native boundary
         * unchanged. Nothing in this class checks that a value is one of these three.
         */
        public static final int NONE = 0, MD5 = 1, CRC32 = 2;

        /**
         * The annotation is kept only in source, so it adds no runtime check on the ints it marks.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRnnrFwuFileInfoVerificationTypeEnum {

        }
    }

    //|-------------------------------------------------------------------------------
    //| NATIVE API
    //|-------------------------------------------------------------------------------

    private native long create_cpp_obj(long up_time_ms, int fwu_version, String fwu_prodtag, int network_available);

    /**
     * This is called only from onDestroyCppObj, with the handle that the base class passes in.
     */
    private native void destroy_cpp_obj(long cpp_obj);

    private native int get_upgrade_state(long cpp_obj);

    /**
     * Every event call takes the current uptime from getUpTimeMs, so the native side gets its time
     * from the Java caller.
     */
    private native boolean handle_event(long cpp_obj, long now_ms, int event);

    private native boolean handle_event_with_string(long cpp_obj, long now_ms, int event, String param);

    private native boolean handle_event_with_integer(long cpp_obj, long now_ms, int event, int param);

    //|-------------------------------------------------------------------------------
    //| PUBLIC API
    //|-------------------------------------------------------------------------------

    public CruxRnnrFwuSm(int fwu_version, String fwu_prodtag, int network_available) {
        // The uptime is read before the native object exists, so the machine starts from the same
        // clock that later event calls use.
        long cpp_obj = create_cpp_obj(getUpTimeMs(), fwu_version, fwu_prodtag, network_available);
        initCppObj(cpp_obj);
    }

    public int getUpgradeState() {
        // The raw native state int is returned with no mapping to a name.
        return get_upgrade_state(mCppObj);
    }

    public boolean handleEvent(int event) {
        // The boolean comes straight from the native handler and is not interpreted here.
        return handle_event(mCppObj, getUpTimeMs(), event);
    }

    public boolean handleEvent(int event, String param) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, param);
    }

    public boolean handleEvent(int event, int param) {
        return handle_event_with_integer(mCppObj, getUpTimeMs(), event, param);
    }

    //|-------------------------------------------------------------------------------
    //| ABSTRACT
    //|-------------------------------------------------------------------------------

    protected abstract boolean onFetchVersion(String fw_version);

    /**
     * This hook is reached from putCruxResponseVoid for FETCH_VERSION_CANCEL_REQUEST_ID, and its
     * result is returned as 1 or 0.
     */
    protected abstract boolean onFetchVersionCancel();

    protected abstract boolean onFetchPackage(String url);

    protected abstract boolean onFetchPackageCancel();

    /**
     * This hook is never called from putCruxResponseString. putCruxResponseVoid calls it with url
     * taken from the "path" field and types taken from the "verificationType" field of the stored
     * response.
     */
    protected abstract boolean onFetchFileInfos(String url, int types);

    protected abstract boolean onFetchFileInfosCancel();

    protected abstract boolean onPushPackage(String url);

    protected abstract boolean onPushPackageCancel();

    protected abstract boolean onSendUpgradeAction(int upgrade_action);

    /**
     * The int from putCruxResponseInteger for COMPLETE_REQUEST_ID is passed through as is, not
     * reduced to a boolean.
     */
    protected abstract boolean onComplete(int success);

    protected abstract boolean onSendVersionQuery();

    protected abstract boolean onNetworkCheck();

    protected abstract boolean onRecommendedVersion(String version);

    protected abstract boolean onDeleteFiles(String paths);

    /**
     * The arguments are the "state" and "percent" fields that putCruxResponseVoid reads for
     * PROGRESS_REQUEST_ID.
     */
    protected abstract boolean onProgress(int state, int completed);

    //|-------------------------------------------------------------------------------
    //| CruxObject
    //|-------------------------------------------------------------------------------

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cpp_obj) {
        // This frees the native object behind the given handle. No Java method here should use
        // mCppObj after it.
        destroy_cpp_obj(cpp_obj);
    }

    @Override
    public int putCruxResponseInteger(int request_id, String CRUX_RSP_KEY, int response_val) {
        // Only two ids map to hooks here. FETCH_FILE_INFOS and PROGRESS fall through to the base
        // class, and the void override for those same ids later reads their fields through
        // getCruxResponse.
        switch (request_id) {
            case CruxRnnrFwuSmJniRequestId.SEND_UPGRADE_ACTION_REQUEST_ID:
                return onSendUpgradeAction(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.COMPLETE_REQUEST_ID:
                return onComplete(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                break;

            // An unknown id is logged and answered with 0, without reaching the base class.
            default:
                Logger.errorValue(TAG, "putCruxResponseInteger unhandled requestId", request_id);
                return 0;
        }

        // This line is reached only by the two ids that break out of the switch above.
        return super.putCruxResponseInteger(request_id, CRUX_RSP_KEY, response_val);
    }

    @Override
    public int putCruxResponseString(int request_id, String CRUX_RSP_KEY, String response_val) {
        // For FETCH_FILE_INFOS_REQUEST_ID the string goes to the base class rather than to a hook.
        // The hook is called later from putCruxResponseVoid once both "path" and
        // "verificationType" are available.
        switch (request_id) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_REQUEST_ID:
                return onFetchVersion(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_REQUEST_ID:
                return onFetchPackage(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_REQUEST_ID:
                return onPushPackage(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.RECOMMENDED_VERSION_REQUEST_ID:
                return onRecommendedVersion(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.DELETE_FILES_REQUEST_ID:
                return onDeleteFiles(response_val) ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
                break;

            default:
                Logger.errorValue(TAG, "putCruxResponseString unhandled requestId", request_id);
                return 0;
        }

        // Only FETCH_FILE_INFOS_REQUEST_ID gets here, because every other case returns inside the
        // switch.
        return super.putCruxResponseString(request_id, CRUX_RSP_KEY, response_val);
    }

    @Override
    public int putCruxResponseVoid(int request_id, String CRUX_RSP_KEY) {
        // Unlike the Integer and String overrides, this one never calls the base class, so every
        // id is either handled here or answered with 0.
        switch (request_id) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_CANCEL_REQUEST_ID:
                return onFetchVersionCancel() ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_CANCEL_REQUEST_ID:
                return onPushPackageCancel() ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.SEND_VERSION_QUERY_REQUEST_ID:
                return onSendVersionQuery() ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_CANCEL_REQUEST_ID:
                return onFetchPackageCancel() ? 1 : 0;

            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_CANCEL_REQUEST_ID:
                return onFetchFileInfosCancel() ? 1 : 0;

            // Progress data is not carried in this call. It is looked up by the same id from the
            // response. For example, stored values state 2 and percent 40 lead to onProgress(2,
            // 40).
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID: {
                CruxResponse response = getCruxResponse(request_id);

                if (response == null) {
                    Logger.error(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID response");
                    return 0;
                }

                Integer state = response.getInteger("state");
                Integer completed = response.getInteger("percent");

                // Both values must be present before they are unboxed. A missing key returns 0
                // instead of throwing a NullPointerException when the Integer is converted to int.
                if (state == null || completed == null) {
                    Logger.errorValues(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID info", state, completed);
                    return 0;
                }

                return onProgress(state, completed) ? 1 : 0;
            }


            // As with progress, the arguments come from the stored response. A missing response,
            // path or verificationType yields 0 and the hook is not called.
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID: {
                CruxResponse response = getCruxResponse(request_id);

                if (response == null) {
                    Logger.error(TAG, "putCruxResponseVoid unexpected missing FETCH_FILE_INFOS_REQUEST_ID response");
                    return 0;
                }

                String url = response.getString("path");
                Integer verificationType = response.getInteger("verificationType");

                if (url == null || verificationType == null) {
                    Logger.errorValues(TAG, "putCruxResponseVoid unexpected missing FETCH_FILE_INFOS_REQUEST_ID info", url, verificationType);
                    return 0;
                }

                return onFetchFileInfos(url, verificationType) ? 1 : 0;
            }

            default:
                Logger.errorValue(TAG, "putCruxResponseVoid unhandled requestId", request_id);
                return 0;
        }
    }

    @Override
    public String toString() {
        return "CruxRnnrFwuSm []";
    }

    //|-------------------------------------------------------------------------------
    //| PRIVATE
    //|-------------------------------------------------------------------------------

    private static long getUpTimeMs() {
        // This is the only source of the timestamps passed to the native calls in this class.
        return TimePeriod.nowMillis();
    }

    /**
     * Each id is the previous one plus 1, starting at 0, so FETCH_VERSION is 0 and PROGRESS is 14.
     * Inserting or reordering a line changes every id after it, and these ids are what the
     * request_id switches compare against.
     */
    private static class CruxRnnrFwuSmJniRequestId {
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRnnrFwuSmJniTypeEnum {

        }

        private static final int FETCH_VERSION_REQUEST_ID = 0;
        private static final int FETCH_VERSION_CANCEL_REQUEST_ID = FETCH_VERSION_REQUEST_ID + 1;
        private static final int FETCH_PACKAGE_REQUEST_ID = FETCH_VERSION_CANCEL_REQUEST_ID + 1;
        private static final int FETCH_PACKAGE_CANCEL_REQUEST_ID = FETCH_PACKAGE_REQUEST_ID + 1;
        private static final int FETCH_FILE_INFOS_REQUEST_ID = FETCH_PACKAGE_CANCEL_REQUEST_ID + 1;
        private static final int FETCH_FILE_INFOS_CANCEL_REQUEST_ID = FETCH_FILE_INFOS_REQUEST_ID + 1;
        private static final int PUSH_PACKAGE_REQUEST_ID = FETCH_FILE_INFOS_CANCEL_REQUEST_ID + 1;
        private static final int PUSH_PACKAGE_CANCEL_REQUEST_ID = PUSH_PACKAGE_REQUEST_ID + 1;
        private static final int SEND_UPGRADE_ACTION_REQUEST_ID = PUSH_PACKAGE_CANCEL_REQUEST_ID + 1;
        private static final int SEND_VERSION_QUERY_REQUEST_ID = SEND_UPGRADE_ACTION_REQUEST_ID + 1;
        private static final int COMPLETE_REQUEST_ID = SEND_VERSION_QUERY_REQUEST_ID + 1;
        private static final int NETWORK_CHECK_REQUEST_ID = COMPLETE_REQUEST_ID + 1;
        private static final int RECOMMENDED_VERSION_REQUEST_ID = NETWORK_CHECK_REQUEST_ID + 1;
        private static final int DELETE_FILES_REQUEST_ID = RECOMMENDED_VERSION_REQUEST_ID + 1;
        private static final int PROGRESS_REQUEST_ID = DELETE_FILES_REQUEST_ID + 1;

    }

    /**
     * The codes are explicit and not contiguous: 1 to 12, then 15, then 18 to 30, with
     * ON_FETCH_PACKAGES_PROGRESS at 30 despite where it is declared. handleEvent forwards any int
     * unchecked, so a new code must not reuse an existing value.
     */
    public static class CruxRnnrFwuSmEvent {
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRnnrFwuSmEventEnum {

        }

        public static final int ON_CONNECT = 1;
        public static final int ON_CONNECTION_LOST = 2;
        public static final int ON_NW_AVAILABLE = 3;

        public static final int ON_FETCH_VERSION_OK = 4;
        public static final int ON_FETCH_VERSION_FAIL = 5;

        public static final int ON_FETCH_PACKAGES_OK = 6;
        public static final int ON_FETCH_PACKAGES_FAIL = 7;
        public static final int ON_FETCH_PACKAGES_PROGRESS = 30;

        public static final int ON_FETCH_FILE_INFOS_OK = 8;
        public static final int ON_FETCH_FILE_INFOS_FAIL = 9;

        public static final int ON_PUSH_PACKAGES_OK = 10;
        public static final int ON_PUSH_PACKAGES_FAIL = 11;

        public static final int ON_POLL = 12;
        public static final int ON_PACKAGE_USER_UPDATE = 15;
        public static final int ON_SW_VERSION = 18;

        public static final int ON_DELETE_FILES_OK = 19;
        public static final int ON_DELETE_FILES_FAIL = 20;
        public static final int ON_UPGRADE_STATE = 27;

        public static final int ON_FILE_PROGRESS = 21;
        public static final int ON_HW_VERSION = 22;

        public static final int ON_WORKOUT_STOPPED = 28;
        public static final int ON_WORKOUT_STARTED = 29;

        public static final int START = 23;
        public static final int ON_APP_PROFILE = 24;
        public static final int ON_RELEASE_CHANNEL = 25;
        public static final int ON_INTERACTION = 26;
    }

}
