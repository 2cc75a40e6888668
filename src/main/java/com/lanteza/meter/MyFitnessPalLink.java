/*
 * Keeps the diary link's settings and authorization tokens in the app's shared preferences, each
 * under its own key, through static methods only. isSupported and canUpload combine the feature
 * gate, the enabled flag (on by default) and a non-empty stored access token. Tokens enter only
 * through onActivityResult or onAuthorizeComplete, which store them and fire a connected
 * notification. disconnect removes them together with the sync time and fires a disconnected
 * notification. The done-item checks parse the stored comma list on every call and match only the
 * done lap event.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The MyFitnessPal link: its settings (enabled, done upload policy, items sent when done, auto
 * upload) and the tokens handed back by the partner's authorization. The partner's diary service
 * can't be reached from here: connecting needs its authorization to hand tokens back through the
 * launch bundle, and an upload without tokens is only logged.
 */
final class MyFitnessPalLink {
    /**
     * Renaming any of these keys makes previously saved values unreadable, so the getters fall
     * back to their defaults.
     */
    private static final String ENABLED_KEY = "kMyFitnessPalEnabled";
    private static final String SEND_STATE_KEY = "kMyFitnessPalSendState";
    private static final String DONE_ITEMS_KEY = "kMyFitnessPalDoneItems";
    private static final String AUTO_UPLOAD_KEY = "kMyFitnessPalAutoUpload";
    private static final String ACCESS_TOKEN_KEY = "kMyFitnessPalAccessToken";
    private static final String REFRESH_TOKEN_KEY = "kMyFitnessPalRefreshToken";
    private static final String SYNC_TIME_KEY = "kMyFitnessPalSyncTime";

    /**
     * Private so the class is used only through its static methods.
     */
    private MyFitnessPalLink() {
    }

    /** The feature is offered at all (platform and purchase). */
    static boolean isAllowed() {
        return FeatureGate.isAvailable(Feature.MyFitnessPal);
    }

    /** Done messages are built for the diary only while it is allowed, enabled and linked. */
    static boolean isSupported() {
        return isAllowed() && canUpload();
    }

    static boolean isEnabled() {
        // Defaults to true, so on a fresh install the access token alone decides canUpload.
        return AppUtils.getPreferences().getBoolean(ENABLED_KEY, true);
    }

    static void saveEnabled(boolean enabled) {
        AppUtils.getPreferences().edit().putBoolean(ENABLED_KEY, enabled).apply();
    }

    static boolean hasCredentials() {
        // Only the access token is checked; a missing refresh token still counts as linked.
        return AppUtils.isNotEmpty(AppUtils.getPreferences().getString(ACCESS_TOKEN_KEY, null));
    }

    static boolean canUpload() {
        return isEnabled() && hasCredentials();
    }

    static ConsentLevel getSendState() {
        // A missing entry reads as the Prompt code, and a stored code that fromValue maps to null
        // also falls back to Prompt.
        ConsentLevel state = ConsentLevel.fromValue(AppUtils.getPreferences().getInt(SEND_STATE_KEY, ConsentLevel.Prompt.getValue()));
        return state != null ? state : ConsentLevel.Prompt;
    }

    static void saveSendState(ConsentLevel state) {
        // A null state is ignored, leaving the previous value in place.
        if (state != null) {
            AppUtils.getPreferences().edit().putInt(SEND_STATE_KEY, state.getValue()).apply();
        }
    }

    static String getDoneItems() {
        // Without a stored list the default is the CSV of activity, run time, distance and
        // calories.
        return AppUtils.getPreferences().getString(DONE_ITEMS_KEY,
            MetricType4.toCsv(MetricType4.Activity, MetricType4.RunTime, MetricType4.Distance, MetricType4.Calories));
    }

    static void saveDoneItems(String items) {
        // Under the SharedPreferences contract a null items removes the entry, so getDoneItems
        // returns to its default list.
        AppUtils.getPreferences().edit().putString(DONE_ITEMS_KEY, items).apply();
    }

    static boolean isAutoUpload() {
        // Off unless setAutoUpload has stored true.
        return AppUtils.getPreferences().getBoolean(AUTO_UPLOAD_KEY, false);
    }

    static void setAutoUpload(boolean autoUpload) {
        AppUtils.getPreferences().edit().putBoolean(AUTO_UPLOAD_KEY, autoUpload).apply();
    }

    /** The partner's authorization can't be opened here; the tokens can only come back through the launch bundle. */
    static void connect(Activity activity) {
        // Only a log line is written; nothing is launched and no tokens are stored.
        AppLog.logWithTag("MyFitnessPal connect", "partner authorization unavailable");
    }

    static void disconnect() {
        // The tokens and the last sync time are cleared in one edit.
        AppUtils.getPreferences().edit().remove(ACCESS_TOKEN_KEY).remove(REFRESH_TOKEN_KEY).remove(SYNC_TIME_KEY).apply();
        // Fired after apply, which updates the in-memory preferences at once, so listeners that
        // call hasCredentials already see false.
        NotificationCenter.fire("MyFitnessPalDisconnectedNotification");
    }

    static void resetSync() {
        // Clears only the sync time; tokens and settings stay.
        AppUtils.getPreferences().edit().remove(SYNC_TIME_KEY).apply();
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked; any result whose extras carry a non-empty
        // access_token is accepted.
        if (data != null && hasTokens(data.getExtras())) {
            onAuthorizeComplete(data.getExtras());
        }
    }

    static boolean hasTokens(Bundle bundle) {
        // A null bundle, or an absent or empty access_token, means no tokens; refresh_token is not
        // required.
        return bundle != null && AppUtils.isNotEmpty(bundle.getString("access_token"));
    }

    static void onAuthorizeComplete(Bundle bundle) {
        // Checked again so that a bundle passed in directly is held to the same rule as an
        // activity result.
        if (hasTokens(bundle)) {
            SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
            editor.putString(ACCESS_TOKEN_KEY, bundle.getString("access_token"));
            // A missing refresh_token is written as null, which removes any earlier refresh token.
            editor.putString(REFRESH_TOKEN_KEY, bundle.getString("refresh_token"));
            editor.apply();
            // Fires only when tokens were actually stored.
            NotificationCenter.fire("MyFitnessPalConnectedNotification");
        }
    }

    /** Sends the done message of a run to the diary; the diary service is not reachable, so it is logged. */
    static void uploadActivity(int runId, String text) {
        // Without the enabled flag or an access token, nothing beyond this log line happens.
        if (!canUpload()) {
            AppLog.logWithTag("MyFitnessPal uploadActivity", "not linked");
            return;
        }
        // The text is neither sent nor logged; only the run id appears in the log.
        AppLog.logWithTag("MyFitnessPal uploadActivity", AppUtils.format("run %d: diary service unavailable", runId));
    }

    private static boolean hasDoneItem(LapEvent event, MetricType4 item) {
        // Any event other than OnDone gives false. The stored list is parsed again on each call,
        // so a change made by saveDoneItems shows up at once.
        return event == LapEvent.OnDone && MetricType4.parseList(getDoneItems()).contains(item);
    }

    static boolean hasMapLink(LapEvent event) {
        // Example: with the default list (activity, run time, distance, calories) this returns
        // false even for OnDone, since MapLink is not in it.
        return hasDoneItem(event, MetricType4.MapLink);
    }

    static boolean hasGpxLink(LapEvent event) {
        return hasDoneItem(event, MetricType4.GPXLink);
    }

    static boolean hasTcxLink(LapEvent event) {
        return hasDoneItem(event, MetricType4.TCXLink);
    }

    static boolean hasFitLink(LapEvent event) {
        return hasDoneItem(event, MetricType4.FITLink);
    }

    static boolean hasCsvLink(LapEvent event) {
        return hasDoneItem(event, MetricType4.CSVLink);
    }
}
