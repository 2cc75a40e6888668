package com.lanteza.meter;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the invite code to the server's invitation endpoint and reports the parsed JSON reply or a
 * failure to the listener.
 */
final class FriendsInvitationFetch {
    private String inviteCode;
    private HttpConnection request;
    private InvitationListener listener;

    void setListener(InvitationListener listener) {
        this.listener = listener;
    }

    void setInviteCode(String code) {
        inviteCode = code;
    }

    /**
     * The exception may be null when the connection failed without one; the listener is told
     * either way.
     */
    private void onRequestFailed(HttpConnection request, Exception e) {
        if (e != null) {
            AppLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "exception, %s", e.toString());
        } else {
            AppLog.logWithTag("FriendsInvitationFetch httpConnectionDidFinish", "didFail");
        }
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    /**
     * Only a 200 reply with a non-empty JSON body reaches onLoaded; every other path ends in
     * onFailed.
     */
    private void onRequestFinished(HttpConnection request) {
        JSONObject jsonReply = null;
        int statusCode = request.getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            byte[] body = request.getResponseBody();
            if (AppUtils.isNotEmpty(body)) {

                String contentType = request.getResponseHeaders() != null ? request.getResponseHeaders().get("Content-Type") : null;
                if (contentType == null) {
                    contentType = "";
                }
                // Prefix match lets headers with parameters such as "; charset=utf-8" through.
                if (contentType.startsWith("application/json") || contentType.startsWith("text/json")) {
                    String strData = AppUtils.bytesToString(body);
                    if (AppUtils.isNotEmpty(strData)) {
                        try {
                            jsonReply = new JSONObject(strData);

                        } catch (JSONException e) {
                            AppLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "exception, %s", e.toString());
                        }
                    } else {
                        AppLog.logWithTag("FriendsInvitationFetch httpConnectionDidFinish", "no data string");
                    }
                } else {
                    AppLog.logWithTag("FriendsInvitationFetch httpConnectionDidFinish", "not json");
                }
            } else {
                AppLog.logWithTag("FriendsInvitationFetch httpConnectionDidFinish", "no data");
            }
        } else {
            AppLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "status %d", statusCode);
        }
        if (listener != null) {
            if (jsonReply != null) {
                listener.onLoaded(this, jsonReply);
            } else {
                listener.onFailed(this);
            }
        }
    }

    /**
     * The listener is cleared first so that a cancelled request reports nothing.
     */
    void cancel() {
        listener = null;
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    void fetch() {
        String urlStr = AppUtils.format("https://%s/invitation/", AppUtils.serverHost());
        if (request != null) {
            // Any request still in flight is cancelled before the field is replaced, so only the
            // latest fetch can report.
            request.cancel();
        }
        // create may return null, in which case nothing is sent and the listener is never called.
        request = HttpConnection.create(urlStr, false, new HttpConnection.Listener() {
            @Override
            void onComplete(HttpConnection request) {
                onRequestFinished(request);
            }

            @Override
            void onError(HttpConnection request, Exception e) {
                onRequestFailed(request, e);
            }
        });
        if (request != null) {
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");

            Map<String, String> params = new HashMap<>();
            params.put("app-instance-id", AppUtils.appInstanceId);
            String salt = "<HASH_SALT>";
            // The server can check this token against the instance id within its hour window.
            String hash = HashUtils.createToken(AppUtils.appInstanceId, salt);
            params.put("hash", hash);
            // A missing invite code is sent as an empty value rather than left out.
            String code = AppUtils.isNotEmpty(inviteCode) ? inviteCode : "";
            params.put("code", code);
            String data = AnalyticsTracker.buildQueryString(params);

            byte[] body = AppUtils.toBytes(data);
            request.setContentLength(body.length);
            request.setRequestBody(body);

            request.setMethod("POST");
            request.start();
        }
    }

    static abstract class InvitationListener {
        abstract void onLoaded(FriendsInvitationFetch fetch, JSONObject object);

        abstract void onFailed(FriendsInvitationFetch fetch);
    }

}
