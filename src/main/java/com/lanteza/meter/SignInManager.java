/*
 * Holds sign-in state in static fields and keeps a copy in shared preferences as a versioned JSON
 * record. signIn checks the token's email_verified claim and sends it through a FriendsRequest.
 * The shared friendsCallback stores the identity token returned in the reply's data and reloads
 * it, which sets identityToken, then fires SignInNotification. startFriendsSession issues a
 * signOut request, and either reply to it ends in signOut, which clears memory and preferences.
 * Saved state is restored only from a version 2 record whose database identifier matches the
 * current one.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SignInManager {
    /**
     * identityToken is the token returned by the server and decides isSignedIn;
     * signInIdentityToken is the token that was passed to signIn.
     */
    private static String identityToken;
    private static String signInIdentityToken;
    private static String userName;
    private static FriendsRequest friendsClient;
    private static FriendsRequest friendsSignInClient;
    private static HttpConnection sessionHandler;
    /**
     * Set only in startFriendsSession and held weakly, so the callback's signOut is skipped once
     * the activity has been collected.
     */
    private static WeakReference<Activity> activityRef;

    static abstract class TokenCallback {
        abstract void onToken(String t);
    }

    /**
     * Writes the token to preferences together with the current signInIdentityToken and userName,
     * but leaves the identityToken field alone until loadSavedSignIn reads it back.
     */
    static void saveIdentityToken(String identityToken) {
        saveUserDefaults(identityToken);
    }

    static void loadSavedSignIn() {
        loadUserDefaults();
    }

    private static Activity getActivity() {
        Activity result = null;
        WeakReference<Activity> r = activityRef;
        if (r != null) result = r.get();
        return result;
    }

    static void initialize() {
        AppLog.logMessage("SignIn init");
        loadUserDefaults();
    }

    /**
     * Clears in-memory state only: the saved preference record stays, listeners are set to null
     * and the session connection is cancelled.
     */
    static void clearSignIn() {
        identityToken = null;
        signInIdentityToken = null;
        userName = null;

        FriendsRequest cmd = friendsClient;
        if (cmd != null) {
            cmd.setListener(null);
            friendsClient = null;
        }

        cmd = friendsSignInClient;
        if (cmd != null) {
            cmd.setListener(null);
            friendsSignInClient = null;
        }

        HttpConnection client = sessionHandler;
        if (client != null) {
            client.cancel();
            sessionHandler = null;
        }
    }

    /**
     * Calls action at once with the held token and returns true, or returns false without calling
     * it when no token is held.
     */
    static boolean provideIdentityToken(TokenCallback action) {
        boolean result = false;

        if (AppUtils.isNotEmpty(identityToken)) {
            if (action != null) {
                action.onToken(identityToken);
            }
            result = true;
        }

        return result;
    }

    private static JSONObject decodePayload(String token) {
        JSONObject payload = null;
        // split takes a regex, so the dot is quoted; a bare "." would match every character.
        final String delimiter = Pattern.quote(".");
        final String[] token_tokens = token.split(delimiter);
        if (token_tokens.length > 1) {
            // The second dot-separated segment is decoded as URL-safe Base64 and parsed as the
            // JSON payload.
            byte[] data = Base64.decode(token_tokens[1], Base64.URL_SAFE);
            String json = new String(data);
            try {
                payload = new JSONObject(json);
            } catch (Exception ex) {
                AppLog.logFormatted("SignIn getPayload", "exception, %s", ex);
            }
        } else {
            // Tokens with fewer than two segments are logged and give a null payload.
            AppLog.logFormatted("SignIn getPayload", "too few components, %s", token);
        }
        return payload;
    }

    static String getIssuer() {
        String result = null;

        final String token = signInIdentityToken;
        if (token != null) {
            JSONObject payload = decodePayload(token);
            if (payload != null) {
                String issuer = payload.optString("iss");
                // optString returns an empty string for a missing claim, and this check turns that
                // into null.
                if (AppUtils.isNotEmpty(issuer)) {
                    result = issuer;
                }
            }
        }

        return result;
    }

    private static boolean isEmailVerified(String token) {
        boolean isVerified = false;

        JSONObject payload = decodePayload(token);
        if (payload != null && payload.has("email_verified")) {
            final boolean emailVerifiedBool = payload.optBoolean("email_verified");
            // The claim counts as verified when it is boolean true or the string "true" in any
            // case, and a missing claim is unverified.
            if (emailVerifiedBool || payload.has("email_verified") && payload.optString("email_verified").equalsIgnoreCase("true")) {
                isVerified = true;
            }
        }
        return isVerified;
    }

    private static void loadUserDefaults() {
        SharedPreferences settings = AppUtils.getPreferences();
        if (settings != null) {
            String text = settings.getString("kUserDefaultsSignIn", null);
            if (text != null) {
                try {
                    JSONObject json = new JSONObject(text);
                    final int version = json.optInt("version", -1);
                    // Records with no version or any version other than 2 are ignored.
                    if (version == 2) {
                        String dbId = SqlStatement.getDbIdentifier();
                        String savedId = json.optString("databaseIdentifier");
                        // The record is restored only when both identifiers are present and equal,
                        // so one saved under a different or missing database identifier is
                        // ignored.
                        if (AppUtils.isNotEmpty(dbId) && AppUtils.isNotEmpty(savedId) && dbId.equals(savedId)) {
                            identityToken = json.optString("identityToken");
                            signInIdentityToken = json.optString("signInIdentityToken");
                            userName = json.optString("name");

                            String email = null;
                            String subject = null;
                            JSONObject payload = decodePayload(identityToken);
                            if (payload != null) {
                                email = payload.optString("email");
                                subject = payload.optString("sub");
                            }

                            String vendor = null;
                            String issuer = null;
                            payload = decodePayload(signInIdentityToken);
                            if (payload != null) {
                                issuer = payload.optString("iss");
                                if (GoogleSignInHelper.isGoogleIssuer(issuer)) {
                                    vendor = "google";
                                }
                                // issuer is reused to hold the sign-in token's sub claim once the
                                // vendor has been chosen, so that value is what reaches the log.
                                issuer = payload.optString("sub");
                            }

                            // details joins the non-empty pieces with ", ", and name and email are
                            // also set as crash keys.
                            String details = "";
                            if (AppUtils.isNotEmpty(userName)) {
                                details = AppUtils.join(details, ", ", userName);
                                MeterCrashReporter.setCrashKey("name", userName);
                            }
                            if (AppUtils.isNotEmpty(email)) {
                                details = AppUtils.join(details, ", ", email);
                                MeterCrashReporter.setCrashKey("email", email);
                            }
                            if (AppUtils.isNotEmpty(subject)) {
                                details = AppUtils.join(details, ", ", subject);
                            }
                            if (AppUtils.isNotEmpty(vendor)) {
                                details = AppUtils.join(details, ", ", vendor);
                            }
                            if (AppUtils.isNotEmpty(issuer)) {
                                details = AppUtils.join(details, ", ", issuer);
                            }
                            AppLog.logFormatted("Friends me", "%s", details);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void clearUserDefaults() {
        SharedPreferences settings = AppUtils.getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("kUserDefaultsSignIn");
            editor.apply();
        }
    }

    private static void saveUserDefaults(String token) {
        // Nothing is saved for an empty token.
        if (AppUtils.isNotEmpty(token)) {
            try {
                JSONObject signIn = new JSONObject();
                signIn.put("identityToken", token);
                signIn.put("signInIdentityToken", signInIdentityToken);
                if (AppUtils.isNotEmpty(userName)) {
                    signIn.put("name", userName);
                }

                final String dbId = SqlStatement.getDbIdentifier();
                if (AppUtils.isNotEmpty(dbId)) {
                    // Without a database identifier the record is saved but will fail the match
                    // check when loaded.
                    signIn.put("databaseIdentifier", dbId);
                }

                // Version 2 is the only version loadUserDefaults accepts.
                signIn.put("version", 2);

                SharedPreferences settings = AppUtils.getPreferences();
                if (settings != null) {
                    SharedPreferences.Editor setting = settings.edit();
                    setting.putString("kUserDefaultsSignIn", signIn.toString());
                    setting.apply();
                }
            } catch (Exception ex) {
                AppLog.logFormatted("SignIn saveUserDefaults", "exception, %s", ex.toString());
            }
        }
    }

    static void signIn(String token, String name) {
        // An unverified token changes no state and only queues an error dialog.
        if (isEmailVerified(token)) {
            signInIdentityToken = token;
            userName = name;

            FriendsRequest cmd = friendsClient;
            if (cmd != null) {
                // Any earlier request is reset before a new one replaces it, and both use the
                // shared callback.
                cmd.reset();
            }

            friendsClient = new FriendsRequest();
            friendsClient.setListener(friendsCallback);
            friendsClient.signIn(token, name);
        } else {
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                @Override
                void run(MeterBaseActivity activity) {
                    AppAlertDialog dialog = new AppAlertDialog(activity);
                    dialog.setTitle(AppUtils.localize("SignInError"));
                    dialog.setMessage(AppUtils.localize("SignInEmailUnverified"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                }
            });
        }
    }

    /**
     * Shared by the sign-in and sign-out requests, it branches on the request's command name.
     */
    private final static FriendsRequest.FriendsListener friendsCallback = new FriendsRequest.FriendsListener() {
        @Override
        void onResponse(FriendsRequest cmd, FriendsRequest.FriendsResponse rsp) {
            rsp.logError("SignIn.friendsApiFailed");
            // A failed signOut request still clears the local sign-in when the activity is still
            // there.
            if (cmd.getCommand().equals("signOut")) {
                final Activity activity = getActivity();
                if (activity != null) {
                    signOut(activity);
                }
            }
        }

        @Override
        void onJsonResponse(FriendsRequest cmd, JSONObject rsp) {
            if (cmd.getCommand().equals("signIn")) {
                JSONObject data = rsp.optJSONObject("data");
                if (data != null) {
                    // Save then load: identityToken becomes set only if the record was written and
                    // passes the database check on reload.
                    saveIdentityToken(data.optString("identityToken"));
                    loadSavedSignIn();

                    NotificationCenter.fire("SignInNotification");

                    // Analytics: Friends sign in
                    if (GoogleSignInHelper.isGoogleSignedIn()) {
                        Bundle params = new Bundle();
                        params.putInt("user_type", 3);
                        Analytics.logEventWithParams("ab_friends_sign_in", params);
                    }

                    if (MeterApplication.isSetupFinished()) {
                        Analytics.logEvent("setupDidSignInFriends");
                    }

                    if (FriendsManager.isFriendsReady()) {
                        FriendsManager.refreshFriendsRequest();
                    }
                }
            } else if (cmd.getCommand().equals("signOut")) {
                final Activity activity = getActivity();
                if (activity != null) {
                    signOut(activity);
                }
            }
        }
    };

    /**
     * Runs only while signed in; it sends a signOut command with option and keeps the activity so
     * the callback can finish sign-out.
     */
    static void startFriendsSession(boolean option, Activity activity) {
        if (isSignedIn()) {
            activityRef = new WeakReference<Activity>(activity);

            FriendsRequest cmd = friendsSignInClient;
            if (cmd != null) {
                cmd.reset();
            }

            friendsSignInClient = new FriendsRequest();
            friendsSignInClient.setListener(friendsCallback);
            friendsSignInClient.signOut(option);
        }
    }

    static void signOut(Activity activity) {
        // Google state is read before sign-out so the analytics event below still knows it.
        boolean hasGoogle = GoogleSignInHelper.isGoogleSignedIn();
        if (hasGoogle) {
            GoogleSignInHelper.signOut(activity);
        }

        identityToken = null;
        signInIdentityToken = null;
        userName = null;
        // Unlike clearSignIn, this also removes the saved record, but leaves pending requests as
        // they are.
        clearUserDefaults();

        NotificationCenter.fire("SignOutNotification");

        // Analytics: Friends sign out
        if (hasGoogle) {
            Bundle params = new Bundle();
            params.putInt("user_type", 3);
            Analytics.logEventWithParams("ab_friends_sign_out", params);
        }
    }

    static boolean isSignedIn() {
        return AppUtils.length(identityToken) > 0;
    }
}
