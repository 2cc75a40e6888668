/*
 * Tracks the Firebase Cloud Messaging registration token and mirrors it into shared preferences as
 * the stored device token. initialize loads the stored token and subscribes one listener to two
 * notifications, which start an asynchronous token fetch or reuse the token already held. When a
 * token arrives, updateDeviceToken adds any replaced token to a persisted past-token set and sends
 * that set through a FriendsRequest; a successful response marks the upload done. All state is
 * static, and clearState drops it together with the subscriptions so that initialize can start
 * again.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class PushTokenManager {

    /** Reference to the FriendsApi used to update past device-token usages on server. */
    private static FriendsRequest friendsUploader;

    /** Last device-token received from Firebase. */
    private static String registrationToken;

    /**
     * Token persisted under "kUserDefaultsDeviceToken": loaded in initialize, and replaced in
     * updateDeviceToken whenever the registration token differs from it.
     */
    private static String deviceToken;

    /**
     * Set true only by a successful upload response; after that updateDeviceToken returns at once
     * until clearState resets it.
     */
    private static boolean pastTokensUploaded;

    /**
     * Kept so that clearState can unsubscribe this one listener from both notification names.
     */
    private static ValueSink stableListener;


    static void initialize() {
        AppLog.logMessage("ABFirebaseMessaging init");
        final SharedPreferences prefs = AppUtils.getPreferences();
        // With no preferences available, the stored token is not read and deviceToken keeps its
        // current in-memory value.
        if (prefs != null) {
            deviceToken = prefs.getString("kUserDefaultsDeviceToken", null);
        }
        AppLog.logFormatted("ABFirebaseMessaging init", "deviceToken=%s", deviceToken == null ? "null" : deviceToken);
        stableListener = new ValueSink() {
            @Override
            public void put(final String key, final Object value) {
                switch (key) {
                    case "ABApplicationDidBecomeStableNotification":
                        // Becoming stable fetches a token only if one of the two readiness checks
                        // passes; otherwise nothing happens until a later notification.
                        if (Ticket.canUseNow() || FriendsManager.isFriendsReady()) {
                            requestToken();
                        }
                        break;
                    case "SignInNotification":
                        // On sign-in, a token not yet received is fetched; a token already held is
                        // reused, rerunning only the persist-and-upload step, which may now pass a
                        // friends-ready check that failed earlier.
                        if (registrationToken == null) {
                            requestToken();
                        } else {
                            refreshDeviceToken();
                        }
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeStableNotification", stableListener);
        NotificationCenter.subscribe("SignInNotification", stableListener);
    }

    /**
     * Resets the in-memory state only: the token stored in preferences stays, so the next
     * initialize reads it back.
     */
    static void clearState() {
        if (stableListener != null) {
            NotificationCenter.unsubscribeAll(stableListener);
            stableListener = null;
        }
        registrationToken = null;
        pastTokensUploaded = false;
        deviceToken = null;
        if (friendsUploader != null) {
            friendsUploader.reset();
            friendsUploader = null;
        }
    }

    /**
     * Stores the latest registration token and uploads past device tokens to the server.
     */
    static void refreshDeviceToken() {
        updateDeviceToken();
    }

    static void requestToken() {
        fetchFcmToken();
    }

    //
    // accessors
    //

    static String getDeviceToken() {
        return deviceToken;
    }


    //
    // private methods
    //

    private static void updateDeviceToken() {
        // Runs only while no upload has succeeded, a registration token has been received and
        // friends are ready; otherwise it has no effect.
        if (!pastTokensUploaded && (registrationToken != null) && FriendsManager.isFriendsReady()) {
            final SharedPreferences prefs = AppUtils.getPreferences();
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                HashSet<String> pastTokens = null;
                if (deviceToken != null) {
                    // Example: stored "A" and received "B" adds "A" to the past set (unless it is
                    // already there), saves "B" and makes it deviceToken; when both are equal
                    // nothing is written, but the upload below still runs.
                    if (!deviceToken.equals(registrationToken)) {
                        Set<String> valueSet = prefs.getStringSet("kUserDefaultsPastDeviceTokenSet", null);
                        if (valueSet != null) {
                            if (!valueSet.contains(deviceToken)) {
                                pastTokens = new HashSet<>(valueSet);
                                pastTokens.add(deviceToken);
                                editor.putStringSet("kUserDefaultsPastDeviceTokenSet", pastTokens);
                            }
                        } else {
                            pastTokens = new HashSet<>();
                            pastTokens.add(deviceToken);
                            editor.putStringSet("kUserDefaultsPastDeviceTokenSet", pastTokens);
                        }
                        editor.putString("kUserDefaultsDeviceToken", registrationToken);
                        editor.apply();
                        deviceToken = registrationToken;
                        AppLog.logFormatted("ABFirebaseMessaging updateDeviceToken", "deviceToken=%s", deviceToken == null ? "null" : deviceToken);
                    }
                } else {
                    // With no stored token, the new token is saved directly and the past-token set
                    // is left untouched.
                    editor.putString("kUserDefaultsDeviceToken", registrationToken);
                    editor.apply();
                    deviceToken = registrationToken;
                    AppLog.logFormatted("ABFirebaseMessaging updateDeviceToken", "deviceToken=%s", deviceToken == null ? "null" : deviceToken);
                }
                if (AppUtils.isNotEmpty(deviceToken)) {
                    // Read after apply(), which updates the in-memory preferences at once, so the
                    // set includes a token added just above; it is null when no token was ever
                    // replaced.
                    final Set<String> pastDeviceTokenSet = prefs.getStringSet("kUserDefaultsPastDeviceTokenSet", null);
                    if (friendsUploader != null) {
                        // A request left from an earlier call is reset before a new one takes its
                        // place.
                        friendsUploader.reset();
                    }
                    friendsUploader = new FriendsRequest();
                    friendsUploader.setListener(new FriendsRequest.FriendsListener() {
                        @Override
                        void onJsonResponse(FriendsRequest friendsApi, JSONObject jsonObj) {
                            pastTokensUploaded = true;
                            // Clears the past-token set once the server has it. The editor captured
                            // here is the one created above.
                            editor.remove("kUserDefaultsPastDeviceTokenSet");
                            editor.apply();
                        }

                        @Override
                        void onResponse(FriendsRequest friendsApi, FriendsRequest.FriendsResponse friendsRes) {
                            // Failures are only logged; pastTokensUploaded stays false, so the
                            // next refresh sends the set again.
                            friendsRes.logError("ABFirebaseMessaging friendsApiFailed");
                        }
                    });
                    friendsUploader.updateDeviceToken(pastDeviceTokenSet);
                }
            }
        }
    }

    private static void fetchFcmToken() {
        // The result comes back asynchronously; on failure registrationToken keeps its previous
        // value and no refresh runs.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    registrationToken = task.getResult();
                    refreshDeviceToken();
                } else {
                    AppLog.logWithTag("ABFirebaseMessaging updateRegistration", "not successful");
                }
            }
        });
    }
}
