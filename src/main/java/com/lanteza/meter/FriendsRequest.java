/*
 * Sends commands to the Friends web service as authenticated JSON POST requests and turns each
 * reply into a listener callback, with optional error alerts. Each public command checks
 * FriendsManager readiness, then prepareRequestJson builds the shared base fields and the command
 * adds its own. Next, requestWithToken fetches an identity token and sendRequest builds the
 * connection, which the command's handler starts. FriendsConnectionHandler sorts each reply into
 * one of four cases: sign-in expired, a backend error object, success JSON, or a failure. One
 * instance holds one request body, one command name and at most one live connection, so starting a
 * new command cancels the one before it.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FriendsRequest {
  /**
   * Rebuilt from scratch by prepareRequestJson for every command and serialized only once the
   * identity token has arrived.
   */
  private JSONObject requestJson;
  /**
   * The most recently started connection; each command's handler cancels it before replacing it,
   * and cancelConnection sets it to null.
   */
  private HttpConnection connection;
  private FriendsListener listener;
  /**
   * The name last passed to prepareRequestJson; onComplete reads it when a success reply arrives
   * to decide which local bookkeeping to run.
   */
  private String command;
  /**
   * When true, failures also show alert dialogs through FriendsManager, in addition to the
   * listener callback.
   */
  private boolean reportErrors;

  /**
   * Result handed to FriendsListener.onResponse. The fields filled depend on the path: a backend
   * error sets json and text, a bad JSON body sets exception and text, and a transport or status
   * failure sets only text, and only when the content is text.
   */
  static final class FriendsResponse {
    private JSONObject json;
    private String text;
    private String contentType;
    private Exception exception;

    enum ErrorCode {
      None(0), Unauthorized(1), Maintenance(2), DatabaseConnect(3), NoUserID(4),
      CannotCreateUserID(5), CannotCreateInvitation(6), AWSError(7),
      CannotFindInvitation(8), AlreadyFriend(9);

      /**
       * Maps each numeric wire value to its constant, so a code read from the server can be turned
       * back into an enum in fromValue.
       */
      private static final SparseArray<ErrorCode> codesByValue = new SparseArray<>();
      private final int value;

      static {
        // Keeps the first constant seen for each value; the values 0 to 9 are all distinct, so
        // every constant gets an entry.
        for (ErrorCode element : EnumSet.allOf(ErrorCode.class)) {
          if (codesByValue.get(element.getValue()) == null) {
            codesByValue.put(element.getValue(), element);
          }
        }
      }

      ErrorCode(int value) {
        this.value = value;
      }

      int getValue() {
        return value;
      }

      /**
       * Returns null for a value with no constant, for example 42, so callers must handle null as
       * well as the known codes.
       */
      static ErrorCode fromValue(int value) {
        return codesByValue.get(value);
      }
    }

    /**
     * Logs only the parts that are present; a response built on the status-failure path may have
     * neither and then logs nothing.
     */
    void logError(String tag) {
      if (exception != null) { AppLog.logFormatted(tag, "exception, %s", exception.toString()); }
      if (text != null) { AppLog.logFormatted(tag, "textResponse, %s", text); }
    }

    Exception getException() {
      return exception;
    }

    /**
     * Returns the error code, if this repsonse represents an error from the Friends backend.
     */
    ErrorCode getErrorCode() {
      // Yields null in three cases: no parsed JSON, no "error" object, or an "error" object
      // without "code". A code that maps to no constant also comes back as null through fromValue.
      if (json != null) {
        JSONObject errorJSONObject = json.optJSONObject("error");
        if (errorJSONObject != null && errorJSONObject.has("code")) {
          return ErrorCode.fromValue(errorJSONObject.optInt("code"));
        }
      }
      return null;
    }

    /**
     * Returns the error message, if this repsonse represents an error from the Friends backend.
     */
    String getErrorMessage() {
      if (json != null) {
        JSONObject errorJSONObject = json.optJSONObject("error");
        if (errorJSONObject != null) {
          return AppUtils.optString(errorJSONObject, "message");
        }
      }
      return null;
    }

    JSONObject getJson() {
      return json;
    }

    String getText() {
      return text;
    }
  }

  /**
   * onResponse is called for every failure case, while a reply without an error object goes only
   * to onJsonResponse. That method does nothing unless a subclass overrides it.
   */
  static abstract class FriendsListener {
    abstract void onResponse(FriendsRequest friendsApi, FriendsResponse response);
    void onJsonResponse(FriendsRequest friendsApi, JSONObject json) {  }
  }

  /**
   * Receives the connection built by sendRequest, or null when there was no token or no connection
   * could be created. Each command decides whether to start it.
   */
  private static abstract class ResponseHandler {
    abstract void handle(HttpConnection connection);
  }

  /**
   * An inner class, so it reads the enclosing instance's command, listener and reportErrors at the
   * time the reply arrives, not when the request was sent.
   */
  private final class FriendsConnectionHandler extends HttpConnection.Listener {
    @Override
    void onError(HttpConnection connection, Exception exception) {
      if (exception != null) {
        AppLog.logFormatted("FriendsRequest httpConnectionDidFail", "exception, %s", exception.toString());
      } else {
        AppLog.log("FriendsRequest httpConnectionDidFail");
      }

      // A missing header is treated as an empty string, which matches none of the text prefixes,
      // so no body text is kept.
      String contentType = connection.getResponseHeaders() != null ? connection.getResponseHeaders().get("Content-Type") : null;
      if (contentType == null) { contentType = ""; }
      boolean contentIsText = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("text/json") || contentType.startsWith("application/x-www-form-urlencoded");
      byte[] responseData = connection.getResponseBody();
      int dataCount = responseData != null ? responseData.length : 0;
      // Stays null for a non-text type or an empty body, so listeners can get a null text even
      // when content is text.
      final String textResponse = contentIsText && dataCount > 0 ? AppUtils.bytesToString(responseData) : null;

      FriendsResponse friendsResponse = new FriendsResponse();
      friendsResponse.exception = exception;
      // The exception is passed on in every case, but the body text and type only when the server
      // labelled the content as text.
      if (contentIsText) {
        friendsResponse.text = textResponse;
        friendsResponse.contentType = contentType;
      }

      if (reportErrors) {
        FriendsManager.showErrorAlert(friendsResponse);
      }
      if (listener != null) {
        listener.onResponse(FriendsRequest.this, friendsResponse);
      }
    }

    @Override
    void onComplete(HttpConnection connection) {
      int statusCode = connection.getStatusCode();
      String contentType = connection.getResponseHeaders() != null ? connection.getResponseHeaders().get("Content-Type") : null;
      if (contentType == null) { contentType = ""; }
      boolean contentIsText = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("text/json") || contentType.startsWith("application/x-www-form-urlencoded");
      byte[] responseData = connection.getResponseBody();
      int dataCount = responseData != null ? responseData.length : 0;
      final String textResponse = contentIsText && dataCount > 0 ? AppUtils.bytesToString(responseData) : null;

      // For HTTP 401, the user is signed out and a prompt to sign in again is queued for an
      // activity, but only while Friends is ready. No FriendsResponse is built and the listener is
      // not called on this path.
      if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        if (FriendsManager.isFriendsReady()) {
          MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activity) {
              SignInManager.signOut(activity);
              AppAlertDialog alert = new AppAlertDialog(activity);
              alert.setTitle(AppUtils.localize("SignInExpired"));
              alert.setMessage(AppUtils.localize("SignInExpiredMessage"));
              alert.setNegativeLabel(AppUtils.localize("Cancel"));
              alert.setPositiveLabel(AppUtils.localize("SignIn"));
              alert.setListener(new AppAlertDialog.AlertDialogListener() {
                @Override
                void onPositive() {
                  // Choosing Sign In in the prompt starts the invitation check again through
                  // FriendsConnectActivity.
                  FriendsConnectActivity.checkInvitation();
                }
              });
              alert.show();
            }
          });
        }

      } else if (statusCode == HttpURLConnection.HTTP_OK && textResponse != null) {
        try {
          JSONObject jsonResponse = new JSONObject(textResponse);
          JSONObject errorJSONObject = jsonResponse.optJSONObject("error");
          if (errorJSONObject != null) {
            AppLog.logFormatted("FriendsRequest httpConnectionDidFinish", "error, %s", errorJSONObject.toString());
            // A missing "code" defaults to None. Tracing the cases: code 2 gives Maintenance and
            // shows the down alert; code 4 gives NoUserID and is marked handled with no alert; an
            // unknown code such as 42 gives null, which is also not None and is marked handled;
            // and code 0 or no code leaves it unhandled.
            FriendsResponse.ErrorCode errorCode = FriendsResponse.ErrorCode.fromValue(errorJSONObject.optInt("code", FriendsResponse.ErrorCode.None.getValue()));
            boolean alreadyHandled = false;
            if (errorCode != FriendsResponse.ErrorCode.None) {
              alreadyHandled = true;
              if (errorCode == FriendsResponse.ErrorCode.Maintenance) {
                FriendsManager.showDownAlert(reportErrors);
              }
            }
            String errorMessage = errorJSONObject.optString("message");
            // Only an error whose code is absent or 0 shows the generic error message, and only
            // when reportErrors is set.
            if (!alreadyHandled && reportErrors) {
              FriendsManager.showError(null, errorMessage);
            }
            FriendsResponse friendsResponse = new FriendsResponse();
            // The listener gets the server's message as text and the full parsed reply as json, so
            // getErrorCode and getErrorMessage work on this response.
            friendsResponse.text = errorMessage;
            friendsResponse.contentType = "plain/text";
            friendsResponse.json = jsonResponse;
            if (listener != null) {
              listener.onResponse(FriendsRequest.this, friendsResponse);
            }

          } else {
            // Side effects that run only for commands the server accepted without an error object;
            // other commands just pass the JSON on.
            switch (command) {
              case "acceptInvitation":
                FriendsManager.saveAcceptInvitationTime();
                break;
              case "addCommentRun":
                FriendsManager.saveAddCommentRunTime();
                break;
              case "stopSharingAllRuns":
                {
                  // Clears the share time on every local run row, so the local data matches the
                  // server after all sharing stops.
                  SqlStatement dbStatement = SqlStatement.getCached("UPDATE run SET shareWithFriendsTime = ''");
                  dbStatement.step();
                  dbStatement.resetAndDeactivate();
                }
                break;
              case "shareRuns":
                FriendsManager.saveShareRunTime();
                break;
            }
            if (listener != null) {
              listener.onJsonResponse(FriendsRequest.this, jsonResponse);
            }
          }

        } catch (JSONException e) {
          AppLog.logFormatted("FriendsRequest httpConnectionDidFinish", "exception, %s", e.toString());
          FriendsResponse friendsResponse = new FriendsResponse();
          friendsResponse.exception = e;
          friendsResponse.text = textResponse;
          friendsResponse.contentType = contentType;
          if (reportErrors) {
            FriendsManager.showErrorAlert(friendsResponse);
          }
          if (listener != null) {
            listener.onResponse(FriendsRequest.this, friendsResponse);
          }
        }

      } else {
        // Bodies longer than 512 characters are cut with AppUtils.truncate before logging and
        // building the status message. For example, a 600-character error page is cut, while a
        // 300-character one is used whole.
        String textResponseTrunc = textResponse != null && textResponse.length() > 512 ? AppUtils.truncate(textResponse, 512) : textResponse;
        AppLog.logFormatted("FriendsRequest httpConnectionDidFinish", "failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", statusCode, connection.getUrlString(), contentType, dataCount);
        AppLog.logFormatted("FriendsRequest httpConnectionDidFinish", "textResponse, %s", textResponseTrunc != null ? textResponseTrunc : "");
        // The message built from the status code and truncated body is shown and passed on only
        // when the content is text; otherwise the alert gets a null message and the response
        // carries no text.
        String message = HttpConnection.statusMessage(statusCode, textResponseTrunc);
        if (reportErrors) {
          if (contentIsText) {
            FriendsManager.showError(null, message);
          } else {
            FriendsManager.showError(null, null);
          }
        }
        FriendsResponse friendsResponse = new FriendsResponse();
        if (contentIsText) {
          friendsResponse.text = message;
          friendsResponse.contentType = "text/plain";
        }
        if (listener != null) {
          listener.onResponse(FriendsRequest.this, friendsResponse);
        }
      }
    }
  }

  private void cancelConnection() {
    if (connection != null) {
      connection.cancel();
      connection = null;
    }
  }

  /**
   * The token arrives through a callback, so the request is built and sent after this method
   * returns. The caller's requestJson must not be replaced by another command in the meantime.
   */
  private void requestWithToken(final ResponseHandler responseHandler) {
    SignInManager.provideIdentityToken(new SignInManager.TokenCallback() {
      @Override
      void onToken(String token) {
        sendRequest(token, responseHandler);
      }
    });
  }

  /**
   * Both failure paths, an empty token and a connection that could not be created, still call the
   * handler, with null. Every handler shown then starts nothing and no listener callback follows.
   */
  private void sendRequest(String identityToken, ResponseHandler responseHandler) {
    HttpConnection conn = null;
    if (AppUtils.isNotEmpty(identityToken)) {
      // Every command goes to the same endpoint; the command is named by the "cmd" field in the
      // JSON body, not by the URL.
      String urlString = AppUtils.format("https://%s/api/friends/", AppUtils.serverHost());
      byte[] requestData = AppUtils.toBytes(requestJson.toString());
      conn = HttpConnection.create(urlString, false, new FriendsConnectionHandler());
      if (conn != null) {
        conn.setHeader("Authorization", AppUtils.format("Bearer %s", identityToken));
        conn.setHeader("Content-Type", "application/json");
        // The body bytes are encoded once and their length is set explicitly to match.
        conn.setContentLength(requestData.length);
        conn.setRequestBody(requestData);
        conn.setMethod("POST");
      } else {
        AppLog.logWithTag("FriendsRequest getConnection", "no connection");
      }
    } else {
      AppLog.logWithTag("FriendsRequest getConnection", "no identityToken");
    }
    responseHandler.handle(conn);
  }

  /**
   * Returns the stored past tokens plus the current push token. The result is null when
   * preferences are unavailable or both are empty. With stored {a, b} and current c, it returns
   * {a, b, c}.
   */
  private Set<String> getPastDeviceTokens() {
    String currentDeviceToken = PushTokenManager.getDeviceToken();
    Set<String> result = null;
    SharedPreferences preferences = AppUtils.getPreferences();
    if (preferences != null) {
      Set<String> pastDeviceTokenSet = preferences.getStringSet("kUserDefaultsPastDeviceTokenSet", null);
      if (AppUtils.isNotEmpty(pastDeviceTokenSet)) {
        if (AppUtils.isNotEmpty(currentDeviceToken)) {
          // Copies before adding, because a set returned by SharedPreferences.getStringSet must
          // not be changed in place.
          result = new HashSet<>(pastDeviceTokenSet);
          result.add(currentDeviceToken);
        } else {
          // With no current token, the stored set is returned as it is, without a copy.
          result = pastDeviceTokenSet;
        }
      } else if (AppUtils.isNotEmpty(currentDeviceToken)) {
        result = new HashSet<>();
        result.add(currentDeviceToken);
      }
    }
    return result;
  }

  /**
   * Builds the fields every command shares and records the command name for onComplete. It must
   * run before a command adds its own fields, because it replaces requestJson.
   */
  private void prepareRequestJson(String command, int version) {
    // Build request object.
    this.command = command;
    requestJson = new JSONObject();
    try {
      requestJson.put("cmd", this.command);
      requestJson.put("app", AppUtils.getAppName().toLowerCase());
      requestJson.put("system", "android");
      requestJson.put("lang", LocaleHelper.getSupportedLanguage());
      String deviceToken = PushTokenManager.getDeviceToken();
      if (AppUtils.isNotEmpty(deviceToken)) {
        requestJson.put("deviceToken", deviceToken);
      }
      int activeId = RunModel.getActiveRunId();
      String uuidString = RunStore.getUuid(activeId);
      // The active run is named by its UUID when it has one; otherwise the encoded app instance
      // id, when present, and the numeric run id are sent instead.
      if (AppUtils.isNotEmpty(uuidString)) {
        requestJson.put("deviceRunUUID", uuidString);
      } else {
        if (AppUtils.isNotEmpty(AppUtils.appInstanceId)) {
          requestJson.put("appInstanceIDEncoded", AppUtils.encodeAppInstanceId(AppUtils.appInstanceId));
        }
        requestJson.put("deviceRunID", activeId);
      }
      requestJson.put("runState", RunModel.getRunState().getCode());
      requestJson.put("speakComments", FriendsManager.isSpeakComments());
      requestJson.put("version", version);
    } catch (JSONException e) {
      // On a JSON failure the partly filled object is kept, and the caller goes on to add its own
      // fields and send it.
      AppLog.logFormatted("FriendsRequest prepareRequestJSONObject", "exception, %s", e.toString());
    }
  }

  /**
   * Like most commands here, it does nothing unless Friends is ready, so the caller gets no
   * callback at all in that case.
   */
  void acceptInvitation(String invitationCode) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("acceptInvitation", 1);
      try {
        requestJson.put("invitationCode", invitationCode);

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              // Only one request per instance is in flight: the previous connection is cancelled
              // and replaced before the new one starts.
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_accept_invitation");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest acceptInvitation", "exception, %s", e.toString());
      }
    }
  }

  void addComment(ServerRun.RunKey runKey, String comment) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("addCommentRun", 1);
      try {
        requestJson.put("runUserID", runKey.getUserId());
        // A run is named by its UUID when it has one, or else by the owner's encoded app instance
        // id plus its numeric run id. The same rule appears in deleteComment and stopSharingRun.
        String uuid = runKey.getRunUUID();
        if (AppUtils.isNotEmpty(uuid)) {
          requestJson.put("runUUID", uuid);
        } else {
          requestJson.put("runAppInstanceIDEncoded", AppUtils.encodeAppInstanceId(runKey.getAppInstanceId()));
          requestJson.put("runID", runKey.getRunId());
        }
        requestJson.put("comment", comment);
        requestJson.put("notifyKind", NotificationType.FriendsCommentRun.getCode());
        // The notification text is built on this device from a localized format and the user's
        // display name.
        requestJson.put("notifyMessage", AppUtils.format(AppUtils.localize("FriendsCommentOnAWorkoutMessageFmt"), FriendsManager.getDisplayName()));

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_add_comment");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest addComment", "exception, %s", e.toString());
      }
    }
  }

  /**
   * Drops the listener, then cancels and forgets the connection, so isRequestPending returns false
   * afterwards.
   */
  void reset() {
    listener = null;
    cancelConnection();
  }

  String getCommand() {
    return command;
  }

  void deleteComment(ServerRun.RunKey runKey, String timestamp) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("deleteCommentRun", 1);
      try {
        requestJson.put("runUserID", runKey.getUserId());
        String uuid = runKey.getRunUUID();
        if (AppUtils.isNotEmpty(uuid)) {
          requestJson.put("runUUID", uuid);
        } else {
          requestJson.put("runAppInstanceIDEncoded", AppUtils.encodeAppInstanceId(runKey.getAppInstanceId()));
          requestJson.put("runID", runKey.getRunId());
        }
        requestJson.put("timestamp", timestamp);

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_delete_comment");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest deleteComment", "exception, %s", e.toString());
      }
    }
  }

  void deleteUser() {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("deleteUser", 1);
      try {
        // The single current token from the base fields is replaced by pastDeviceTokenArray, which
        // getPastDeviceTokens builds to include the current token.
        requestJson.remove("deviceToken");
        Set<String> pastDeviceTokenSet = getPastDeviceTokens();
        if (AppUtils.isNotEmpty(pastDeviceTokenSet)) {
          JSONArray pastDeviceTokenJSONArray = new JSONArray(pastDeviceTokenSet);
          requestJson.put("pastDeviceTokenArray", pastDeviceTokenJSONArray);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_delete_user");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest deleteUser", "exception, %s", e.toString());
      }
    }
  }

  void getInvitation(boolean shouldReset) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("getInvitation", 1);
      try {
        // Passes shouldReset to the server as the "reset" flag.
        requestJson.put("reset", shouldReset);

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest getInvitation", "exception, %s", e.toString());
      }
    }
  }

  void listFriends(String userID) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("listFriends", 1);
      try {
        // A null userID leaves the field out of the request.
        if (userID != null) {
          requestJson.put("userID", userID);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest listFriends", "exception, %s", e.toString());
      }
    }
  }

  void removeFriendship(String friendUserID) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("removeFriendship", 1);
      try {
        requestJson.put("friendUserID", friendUserID);

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_remove_friendship");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest removeFriendship", "exception, %s", e.toString());
      }
    }
  }

  void setListener(FriendsListener listener) {
    this.listener = listener;
  }

  void setReportErrors(boolean reportErrors) {
    this.reportErrors = reportErrors;
  }

  void shareRuns(ArrayList<Integer> itemIDs, boolean shouldBadge) {
    // Passing -1 for both latitudes forwards them to buildRunJson as they are, and no notification is
    // sent.
    shareRunsWithNotification(itemIDs, shouldBadge, NotificationType.None, null, -1, -1);
  }

  void shareRunsWithNotification(ArrayList<Integer> itemIDs, boolean shouldBadge, NotificationType notifyKind, String notifyMessage, double minLatitude, double maxLatitude) {
    if (FriendsManager.isFriendsReady()) {
      JSONArray runJSONArray = new JSONArray();
      // A null from buildRunJson is stored too. Only an array that AppUtils.hasEntries rejects stops
      // the request.
      for (Integer itemID : itemIDs) {
        // Note the argument order: maxLatitude is passed before minLatitude.
        JSONObject runJSONObject = ServerRun.buildRunJson(itemID, maxLatitude, minLatitude);
        runJSONArray.put(runJSONObject);
      }
      if (AppUtils.isNotEmpty(runJSONArray)) {
        prepareRequestJson("shareRuns", 1);
        try {
          requestJson.put("runArray", runJSONArray);
          requestJson.put("badge", shouldBadge);
          // Notification fields are added only for a real kind; shareRuns passes None, so plain
          // sharing sends neither field.
          if (notifyKind != NotificationType.None) {
            requestJson.put("notifyKind", notifyKind.getCode());
            requestJson.put("notifyMessage", notifyMessage);
          }

          requestWithToken(new ResponseHandler() {
            @Override
            void handle(HttpConnection conn) {
              if (conn != null) {
                if (connection != null) {
                  connection.cancel();
                }
                connection = conn;
                connection.start();
                Analytics.logEvent("ab_friends_share_runs");
              }
            }
          });

        } catch (JSONException e) {
          AppLog.logFormatted("FriendsRequest shareRuns", "exception, %s", e.toString());
        }
      }
    }
  }

  /**
   * Unlike the other commands, this runs only while Friends is not yet ready and uses the token
   * given by the caller instead of fetching one.
   */
  void signIn(String identityToken, String name) {
    if (!FriendsManager.isFriendsReady()) {
      prepareRequestJson("signIn", 1);
      try {
        if (AppUtils.isNotEmpty(name)) {
          requestJson.put("name", name);
        }

        sendRequest(identityToken, new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest signIn", "exception, %s", e.toString());
      }
    }
  }

  void signOut(boolean isLocalSignOutRequested) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("signOut", 1);
      try {
        // The local flag is forwarded as is; device tokens are handled the same way as in
        // deleteUser.
        requestJson.put("local", isLocalSignOutRequested);
        requestJson.remove("deviceToken");
        Set<String> pastDeviceTokenSet = getPastDeviceTokens();
        if (AppUtils.isNotEmpty(pastDeviceTokenSet)) {
          JSONArray pastDeviceTokenJSONArray = new JSONArray(pastDeviceTokenSet);
          requestJson.put("pastDeviceTokenArray", pastDeviceTokenJSONArray);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest signOut", "exception, %s", e.toString());
      }
    }
  }

  void stopSharingAllRuns() {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("stopSharingAllRuns", 1);
      // No command-specific fields are added; on success, onComplete clears the local share times.
      requestWithToken(new ResponseHandler() {
        @Override
        void handle(HttpConnection conn) {
          if (conn != null) {
            if (connection != null) {
              connection.cancel();
            }
            connection = conn;
            connection.start();
            Analytics.logEvent("ab_friends_stop_sharing_all_runs");
          }
        }
      });
    }
  }

  void stopSharingRun(ServerRun.RunKey runKey) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("stopSharingRun", 1);
      try {
        String uuid = runKey.getRunUUID();
        if (AppUtils.isNotEmpty(uuid)) {
          requestJson.put("runUUID", uuid);
        } else {
          requestJson.put("runAppInstanceIDEncoded", AppUtils.encodeAppInstanceId(runKey.getAppInstanceId()));
          requestJson.put("runID", runKey.getRunId());
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_stop_sharing_run");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest stopSharingRun", "exception, %s", e.toString());
      }
    }
  }

  /**
   * The past tokens come from the caller here, not from getPastDeviceTokens, and the current token
   * stays in the base fields.
   */
  void updateDeviceToken(Set<String> pastDeviceTokenSet) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("updateDeviceToken", 1);
      try {
        requestJson.put("channelType", PushProvider.GCM.getCode());
        if (AppUtils.isNotEmpty(pastDeviceTokenSet)) {
          JSONArray pastDeviceTokenJSONArray = new JSONArray(pastDeviceTokenSet);
          requestJson.put("pastDeviceTokenArray", pastDeviceTokenJSONArray);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest updateDeviceToken", "exception, %s", e.toString());
      }
    }
  }

  /**
   * Compresses to JPEG at quality 50. A null drawable sends an updatePicture request with no
   * picture fields.
   */
  void updatePictureFromDrawable(final Drawable drawable) {
    byte[] imageData = null;
    String mimeType = null;
    if (drawable != null) {
      Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
      int quality = 50;
      imageData = AppUtils.drawableToBytes(drawable, format, quality);
      mimeType = "image/jpeg";
    }
    updatePicture(imageData, mimeType);
  }

  void updatePicture(final byte[] imageData, final String mimeType) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("updatePicture", 1);
      try {
        if (imageData != null && mimeType != null) {
          // Uses URL-safe Base64 without padding, so 4 bytes become 6 characters instead of 8
          // ending in "==".
          requestJson.put("pictureData", Base64.encodeToString(imageData, Base64.URL_SAFE | Base64.NO_PADDING));
          requestJson.put("mimeType", mimeType);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_update_picture");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest updatePicture", "exception, %s", e.toString());
      }
    }
  }

  void updateUser(JSONObject userJSONObject) {
    if (FriendsManager.isFriendsReady()) {
      prepareRequestJson("updateUser", 1);
      try {
        // Copies every key of the given object onto the base request. A key that is already there,
        // such as "lang", is overwritten by the caller's value.
        for (Iterator<String> it = userJSONObject.keys(); it.hasNext(); ) {
          String key = it.next();
          Object value = userJSONObject.get(key);
          requestJson.put(key, value);
        }

        requestWithToken(new ResponseHandler() {
          @Override
          void handle(HttpConnection conn) {
            if (conn != null) {
              if (connection != null) {
                connection.cancel();
              }
              connection = conn;
              connection.start();
              Analytics.logEvent("ab_friends_update_user");
            }
          }
        });

      } catch (JSONException e) {
        AppLog.logFormatted("FriendsRequest updateUser", "exception, %s", e.toString());
      }
    }
  }

  boolean isRequestPending() {
    // True only between start and finish of the current connection; false when none was started or
    // it was cleared by reset.
    return connection != null && connection.isStarted() && !connection.isFinished();
  }
}
