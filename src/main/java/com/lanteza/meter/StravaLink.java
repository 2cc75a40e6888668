/*
 * Links the app to a remote fitness site over OAuth and uploads recorded activities to it. Static
 * fields hold the credentials and settings, mirrored in row key=1 of the strava table:
 * loadSettings reads them all, and each setter writes one column back. startAuthorization opens
 * the authorize page with a random state, and handleOpenUrl checks that state on the redirect and
 * turns the code into tokens through authRequest. uploadActivity either starts an upload at once
 * or queues the activity id behind a single refreshRequest, whose success replays the queue. Each
 * instance wraps one HttpConnection, and its replies reach defaultHandler, which tells token
 * requests from uploads by comparing object identity.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one short-lived request that holds at most one connection, the handler it
 * reports to, and whether it shows its own dialogs; all shared state is static.
 */
final class StravaLink {

	/**
	 * Settings key under which startUpload records the time of the latest upload start.
	 */
	private static final String KEY_STRAVA_TIME = "shareStravaTime"; //$NON-NLS-1$
	/**
	 * Notification name subscribed in registerNotifications; receiving it runs handleOpenUrl.
	 */
	private static final String KEY_STRAVA_NOTIFICATION = "ApplicationHandleOpenURLNotification"; //$NON-NLS-1$
	private static final String KEY_STRAVA_EXCEPTION = "Strava httpConnectionDidFinish"; //$NON-NLS-1$
	private static final String KEY_STRAVA_SUCCESS = "StravaGlobals stravaApiSucceeded"; //$NON-NLS-1$
	private static final String KEY_STRAVA_ERROR = "StravaGlobals stravaApiFailed"; //$NON-NLS-1$
	/**
	 * Localization key for the dialog shown when an activity has no recorded data to upload.
	 */
	private static final String KEY_STRAVA_EMPTY_ERROR = "StravaEmptyErrorMessage"; //$NON-NLS-1$

	/**
	 * Sent in the Content-Type header by startUpload and written before every part by
	 * writeUploadBody, so both uses must stay the same string.
	 */
	private static final String MIME_BOUNDARY = "0xMeTeRbOuNdArY"; //$NON-NLS-1$
	/**
	 * Used as the Content-Type of token posts and also to recognise form-encoded replies in
	 * onRequestFinished.
	 */
	private static final String MIME_URL_ENCODED = "application/x-www-form-urlencoded"; //$NON-NLS-1$
	private static final String MIME_JSON = "application/json"; //$NON-NLS-1$

	private static boolean stravaEnabled;

	private static String accessToken;
	private static String refreshToken;
	/**
	 * Expiry in epoch seconds as returned in expires_at; 0 means unknown, which needsTokenRefresh
	 * treats as expired.
	 */
	private static int expiresAt;
	private static String username;
	private static ConsentLevel doneUpload;
	private static ExportFormat2 uploadFormat;
	/**
	 * Raw JSON of the last code exchange; a successful exchange also copies it into
	 * refreshTokenResponseJson, while a refresh updates only that one.
	 */
	private static String tokenResponseJson;
	private static String refreshTokenResponseJson;

	/**
	 * Set to null by cancel, and every callback checks it, so a cancelled request reports nothing.
	 */
	private ResponseHandler handler;
	private HttpConnection connection;
	/**
	 * When true, a failed request also shows its own dialog besides calling the handler; both
	 * token requests set it false.
	 */
	private boolean showErrors;

	/**
	 * Activity ids waiting for the token refresh; cleared after they are replayed on success, or
	 * dropped on refresh failure.
	 */
	private static ArrayList<Integer> pendingActivityIds;
	/**
	 * Upload requests in flight, removed again by handleSuccess or handleFailure; created by
	 * registerNotifications and null after clearState.
	 */
	private static ArrayList<StravaLink> requests;
	private static StravaLink authRequest; // nullable
	private static StravaLink refreshRequest; // nullable
	private static ValueSink notificationListener; // nullable
	/**
	 * Random value from newAuthState set by startAuthorization; handleOpenUrl accepts one redirect
	 * carrying it and then clears it.
	 */
	private static String authState; // nullable

	/**
	 * Shared by every request; the static handlers identify which request answered by comparing it
	 * to authRequest and refreshRequest.
	 */
	private static final ResponseHandler defaultHandler = new ResponseHandler() {

		@Override
		void onSuccess(StravaLink request, Object responseObject, String responseText) {
			handleSuccess(request, responseObject, responseText);
		}

		@Override
		void onFailure(StravaLink request, Exception exception,
				Object responseObject, String responseText) {
			handleFailure(request, exception, responseObject, responseText);
		}
	};

	private void setHandler(ResponseHandler value) {
		this.handler = value;
	}

	/**
	 * Like every persisted setter here, it updates the field first and then writes the one column
	 * of row key=1 with its own statement; value must not be null, since its getValue is read.
	 */
	static void setDoneUpload(ConsentLevel value) {
		doneUpload = value;
		String sql = "UPDATE strava SET doneUpload=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindInt(doneUpload.getValue());
		stmt.step();
		stmt.close();
	}

	private static void setExpiresAt(int value) {
		expiresAt = value;
		String sql = "UPDATE strava SET expiresAt=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindInt(expiresAt);
		stmt.step();
		stmt.close();
	}

	/**
	 * A null token is stored as an empty string, which startTokenRefresh treats as absent and
	 * falls back to the access token.
	 */
	private static void setRefreshToken(String value) {
		refreshToken = value != null ? value : ""; //$NON-NLS-1$
		String sql = "UPDATE strava SET refreshToken=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindString(refreshToken);
		stmt.step();
		stmt.close();
	}

	private static void setRefreshTokenResponseJson(String value) {
		refreshTokenResponseJson = value;
		String sql = "UPDATE strava SET refreshTokenResponseJson=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindString(refreshTokenResponseJson);
		stmt.step();
		stmt.close();
	}

	private void setShowErrors(boolean value) {
		showErrors = value;
	}

	static void setStravaEnabled(boolean value) {
		stravaEnabled = value;
		String sql = "UPDATE strava SET stravaEnabled=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindBoolean(stravaEnabled);
		stmt.step();
		stmt.close();
	}

	private static void setTokenResponseJson(String value) {
		tokenResponseJson = value;
		String sql = "UPDATE strava SET tokenResponseJson=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindString(tokenResponseJson);
		stmt.step();
		stmt.close();
	}

	/**
	 * Stored as its code; loadSettings turns it back with fromCode. value must not be null.
	 */
	static void setUploadFormat(ExportFormat2 value) {
		uploadFormat = value;
		String sql = "UPDATE strava SET uploadFormat=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindInt(uploadFormat.getCode());
		stmt.step();
		stmt.close();
	}

	private static void setUsername(String value) {
		username = value != null ? value : ""; //$NON-NLS-1$
		String sql = "UPDATE strava SET username=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindString(username);
		stmt.step();
		stmt.close();
	}

	/**
	 * Returns false only when the expiry is known and at least 300 seconds remain. Example:
	 * expiresAt 1000 and now 800 leave 200 seconds, so it refreshes; now 600 leaves 400, so it
	 * does not; expiresAt 0 always refreshes.
	 */
	private static boolean needsTokenRefresh() {
		double expiresTime = getExpiresAt();
		if (expiresTime > 0.0D) {
			double secondsRemaining = expiresTime - TimePoint.now().toEpochSeconds();
			if (secondsRemaining >= 300) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The dialog is built inside the queued action, so it appears once an activity is available to
	 * host it.
	 */
	private static void showErrorDialog(final Exception exception,
			final String responseText) {
		MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
			@Override
			void run(MeterBaseActivity activity) {
				DialogText dialogContent = buildErrorContent(exception,
						responseText);
				AppAlertDialog dialog = new AppAlertDialog(activity);
				dialog.setTitle(dialogContent.getTitle());
				dialog.setMessage(dialogContent.getMessage());
				dialog.setPositiveLabel(AppUtils.localize("OK")); //$NON-NLS-1$
				dialog.show();
			}
		});
	}

	/**
	 * A null title falls back to the generic error title; a null message uses the plain error
	 * text, otherwise the message is placed into the StravaErrorMessageFmt template.
	 */
	private static void showErrorMessage(final String title,
			final String message) {
		MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
			@Override
			void run(MeterBaseActivity activity) {
				String safeTitle = title != null ? title : AppUtils
						.localize("StravaErrorTitle");
				String fullMessage = message != null ? AppUtils.format(
						AppUtils.localize("StravaErrorMessageFmt"), //$NON-NLS-1$
						message) : AppUtils
						.localize("StravaErrorMessage");
				AppAlertDialog dialog = new AppAlertDialog(activity);
				dialog.setTitle(safeTitle);
				dialog.setMessage(fullMessage);
				dialog.setPositiveLabel(AppUtils.localize("OK")); //$NON-NLS-1$
				dialog.show();
			}
		});
	}

	/**
	 * Chosen by enum ordinal, so reordering ActivityType changes what is sent. Ordinals not
	 * listed, for example 7 or 8, fall through to "workout"; ordinal 17 gives "walk" and 16 gives
	 * "backcountryski".
	 */
	private String getActivityTypeName(ActivityType activityType) {
		// mapped by the ordinal of the activity type
		switch (activityType.ordinal()) {
		case 0:
			return "run"; //$NON-NLS-1$
		case 1:
		case 17:
			return "walk"; //$NON-NLS-1$
		case 2:
			return "hike"; //$NON-NLS-1$
		case 3:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 18:
			return "ride"; //$NON-NLS-1$
		case 4:
			return "swim"; //$NON-NLS-1$
		case 5:
			return "alpineski"; //$NON-NLS-1$
		case 6:
			return "rollerski"; //$NON-NLS-1$
		case 16:
			return "backcountryski"; //$NON-NLS-1$
		}
		return "workout"; //$NON-NLS-1$
	}

	/**
	 * Picks one of three paths by request identity. A token exchange or refresh failure clears
	 * that request and shows its failure text, with the exception text and the response each
	 * appended after a blank line. Any other request is an upload: a dialog is queued and the
	 * request is removed from requests.
	 */
	private static void handleFailure(final StravaLink request, final Exception exception,
			final Object responseObject, final String responseText) {
		JSONObject errorObj = null;
		if (responseObject instanceof JSONObject) {
			errorObj = (JSONObject) responseObject;
		}

		String errorFormat = null;
		String errorReference = null;
		final String title;
		final String message;

		// After this authRequest is null, so a new redirect in handleOpenUrl starts a fresh
		// exchange.
		if (request == authRequest) {
			authRequest.cancel();
			authRequest.setHandler(null);
			authRequest = null;

			String baseMessage = AppUtils.localize("StravaTokenFailureMessage"); //$NON-NLS-1$ 
			if (exception != null) { 
				String exceptionText = exception.getLocalizedMessage();
				if (AppUtils.isNotEmpty(exceptionText)) {
					baseMessage = baseMessage + "\n\n" + exceptionText; //$NON-NLS-1$
				}
			}
			if (AppUtils.isNotEmpty(responseText)) {
				baseMessage = baseMessage + "\n\n" + responseText; //$NON-NLS-1$
			}
			message = baseMessage;
			title = null;
			showErrorMessage(title, message);
		} else if (request == refreshRequest) {
			// the refresh token failed, clear all pending requests
			pendingActivityIds.clear();

			// The queued ids were dropped above, so a later uploadActivity starts a new refresh
			// instead of waiting on this one.
			refreshRequest.cancel();
			refreshRequest.setHandler(null);
			refreshRequest = null;

			String baseMessage = AppUtils.localize("StravaRefreshTokenFailureMessage"); //$NON-NLS-1$ 
			if (exception != null) {
				String exceptionText = exception.getLocalizedMessage();
				if (AppUtils.isNotEmpty(exceptionText)) {
					baseMessage = baseMessage + "\n\n" + exceptionText; //$NON-NLS-1$
				}
			}
			if (AppUtils.isNotEmpty(responseText)) {
				baseMessage = baseMessage + "\n\n" + responseText; //$NON-NLS-1$
			}
			message = baseMessage;
			title = null;
			showErrorMessage(title, message);
		} else {
			// A JSON error body takes its text from "error". A value containing "duplicate" gets
			// its own message; otherwise "status" is prefixed when present. Example: status "400"
			// and error "bad" give "400 bad."; with no status the message is "bad.". An empty
			// "error" shows no dialog, but the request is still removed.
			if (errorObj != null) {
				errorReference = errorObj.optString("error"); //$NON-NLS-1$
				if (AppUtils.isNotEmpty(errorReference)) {
					if (errorReference.contains("duplicate")) { //$NON-NLS-1$
						title = AppUtils.localize("StravaErrorTitle"); //$NON-NLS-1$
						message = AppUtils.localize("StravaDuplicateErrorMessage"); //$NON-NLS-1$
					} else {
						title = AppUtils.localize("StravaErrorTitle"); //$NON-NLS-1$

						errorFormat = errorObj.optString("status"); //$NON-NLS-1$
						if (!AppUtils.isNotEmpty(errorFormat)) {
							errorFormat = null;
						}

						String baseMessage;
						if (errorFormat != null) {
							baseMessage = errorFormat.concat(AppUtils
									.format(" %s.", errorReference)); //$NON-NLS-1$ 
						} else {
							errorFormat = AppUtils.format("%s.", errorReference); //$NON-NLS-1$
							baseMessage = errorFormat;
						}
						message = baseMessage;
					}

					// title and message are final so the queued action can capture them, since it
					// runs later.
					MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
						@Override
						void run(MeterBaseActivity activity) {
							AppAlertDialog dialog = new AppAlertDialog(activity);
							dialog.setTitle(title);
							dialog.setMessage(message);
							dialog.setPositiveLabel(AppUtils.localize("OK")); //$NON-NLS-1$
							dialog.show();
						}
					});
				}
			} else {
				// Without a parseable JSON body the text comes from buildErrorContent and is also
				// logged before it is shown.
				MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
					@Override
					void run(MeterBaseActivity activity) {
						final DialogText dialogContent = buildErrorContent(
								exception, responseText);
						String logMessage = dialogContent.getMessage();
						AppLog.logFormatted(KEY_STRAVA_ERROR, "%s", logMessage); //$NON-NLS-1$
						AppAlertDialog dialog = new AppAlertDialog(activity);
						dialog.setTitle(dialogContent.getTitle());
						dialog.setMessage(dialogContent.getMessage());
						dialog.setPositiveLabel(AppUtils.localize("OK")); //$NON-NLS-1$
						dialog.show();
					}
				});
			}

			// Runs for every upload failure whichever dialog was chosen, so the request stops
			// reporting and leaves the in-flight list.
			request.cancel();
			request.setHandler(null);
			requests.remove(request);
		}
	}

	/**
	 * Token responses are not logged in full because they carry credentials. A successful token
	 * reply saves tokens and expiry; a refresh also replays the queued uploads; an upload is
	 * simply retired from requests.
	 */
	private static void handleSuccess(StravaLink request,
			Object responseObject, String responseText) {
		// token responses carry credentials and are not logged
		if (AppUtils.isNotEmpty(responseText) && request != authRequest
				&& request != refreshRequest) {
			AppLog.logFormatted(KEY_STRAVA_SUCCESS, "%s", responseText); //$NON-NLS-1$
		} else {
			AppLog.log(KEY_STRAVA_SUCCESS);
		}

		if (request == authRequest) {
			// Everything below, including clearing authRequest, happens only when the reply parsed
			// as a JSON object.
			if (responseObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) responseObject;

				if (AppUtils.isNotEmpty(responseText)) {
					setTokenResponseJson(responseText);
					setRefreshTokenResponseJson(responseText);
				}

				// Only non-empty values overwrite, so a reply without a field keeps the stored
				// value.
				String newAccessToken = obj.optString("access_token"); //$NON-NLS-1$
				if (AppUtils.isNotEmpty(newAccessToken)) {
					setAccessToken(newAccessToken);
				}

				String newRefreshToken = obj.optString("refresh_token"); //$NON-NLS-1$
				if (AppUtils.isNotEmpty(newRefreshToken)) {
					setRefreshToken(newRefreshToken);
				}

				// Checked with has because optInt gives 0 for a missing key, which would otherwise
				// reset the expiry to unknown.
				if (obj.has("expires_at")) { //$NON-NLS-1$
					int newExpiresAt = obj.optInt("expires_at"); //$NON-NLS-1$
					setExpiresAt(newExpiresAt);
				}

				// Name is joined from the athlete fields: "Ann" and "Lee" give "Ann Lee"; only a
				// last name gives that alone; with neither the stored username is kept.
				JSONObject athlete = obj.optJSONObject("athlete"); //$NON-NLS-1$
				if (athlete != null) {
					String firstname = athlete.optString("firstname"); //$NON-NLS-1$
					String lastname = athlete.optString("lastname"); //$NON-NLS-1$

					String name;
					if (AppUtils.isNotEmpty(firstname)
							&& AppUtils.isNotEmpty(lastname)) {
						name = AppUtils.format("%s %s", firstname, lastname); //$NON-NLS-1$
					} else if (AppUtils.isNotEmpty(lastname)) {
						name = lastname;
					} else if (AppUtils.isNotEmpty(firstname)) {
						name = firstname;
					} else {
						name = null;
					}

					if (AppUtils.isNotEmpty(name)) {
						setUsername(name);
					}
				}

				// Fired after tokens and username are stored, so listeners read the new values.
				NotificationCenter.fire("StravaLoggedInNotification"); //$NON-NLS-1$

				authRequest.cancel();
				authRequest.setHandler(null);
				authRequest = null;
			}
		} else if (request == refreshRequest) {
			if (responseObject instanceof JSONObject) {
				JSONObject obj = (JSONObject) responseObject; 

				if (AppUtils.isNotEmpty(responseText)) {
					setRefreshTokenResponseJson(responseText);
				}

				String newAccessToken = obj.optString("access_token"); //$NON-NLS-1$
				if (AppUtils.isNotEmpty(newAccessToken)) {
					setAccessToken(newAccessToken);
				}

				String newRefreshToken = obj.optString("refresh_token"); //$NON-NLS-1$
				if (AppUtils.isNotEmpty(newRefreshToken)) {
					setRefreshToken(newRefreshToken);
				}

				if (obj.has("expires_at")) { //$NON-NLS-1$
					int newExpiresAt = obj.optInt("expires_at"); //$NON-NLS-1$
					setExpiresAt(newExpiresAt);
				}
			}

			// the refresh token succeeded, run all pending requests
			for (int activityId : pendingActivityIds) {
				StravaLink pendingRequest = new StravaLink();
				requests.add(pendingRequest);

				pendingRequest.setHandler(defaultHandler);
				pendingRequest.startUpload(activityId);
			}
			pendingActivityIds.clear();

			// Cleared last, so an uploadActivity call made during the replay queues behind a new
			// refresh rather than this one.
			refreshRequest.cancel();
			refreshRequest.setHandler(null);
			refreshRequest = null;
		} else {
			request.cancel();
			request.setHandler(null);
			requests.remove(request);
		}
	}

	static boolean isStravaEnabled() {
		return stravaEnabled;
	}

	/**
	 * Also false while the selected activity has offline mode enabled, even with a valid token.
	 */
	static boolean isConnected() {
		return isStravaEnabled() && hasAccessToken()
				&& !Activity2.isSelectedOfflineEnabled();
	}

	static boolean hasAccessToken() {
		return AppUtils.isNotEmpty(getAccessToken());
	}

	/**
	 * An expiry of 0 forces the next uploadActivity to refresh before uploading; the empty values
	 * are persisted too.
	 */
	static void clearTokens() {
		setAccessToken(""); //$NON-NLS-1$
		setRefreshToken(""); //$NON-NLS-1$
		setExpiresAt(0);
	}

	/**
	 * Uses the route name when the run has a real route; otherwise the locality, when set, then
	 * the activity name, all joined with " - ". The device model is added when the setting asks
	 * for it. Returns "" when the run cannot be loaded, and writeUploadBody then omits the name
	 * part.
	 */
	private String buildActivityName(int activityId, Activity2 activity) {
		String result = ""; //$NON-NLS-1$

		RunStore run = RunStore.loadRun(activityId,
				OptionSet.ofAll(RunField.RouteID, RunField.Locality, RunField.BitsEnd));
		if (run != null) {
			if (Route.isRealRouteId(run.getRouteId())
					&& run.getRoute() != null) {
				result = AppUtils.join(result, " - ", run.getRoute() //$NON-NLS-1$
						.getName());
			} else {
				String locality = run.getLocality();
				if (AppUtils.isNotEmpty(locality)) {
					result = AppUtils.join(result, " - ", locality); //$NON-NLS-1$
				}

				result = AppUtils.join(result, " - ", //$NON-NLS-1$
						activity.getNameOrDefault());
			}

			if (AppSettings.isStravaIncludeAppBrand()) {
				result = AppUtils.join(result, " - ", //$NON-NLS-1$
						AppUtils.getDeviceModel());
			}
		}

		return result;
	}

	/**
	 * Exports the activity in the upload format, then writes a multipart body to a temp file:
	 * optional text parts, the exported file, and a closing boundary. Returns null if the export
	 * produced no file or writing failed.
	 */
	private File writeUploadBody(int activityId) {
		File exportFile = null;
		String exportFileName = null;
		String exportFileExtension = null;

		ExportFormat2 uploadFileFormat = getUploadFormat();
		// GPX and FIT are checked explicitly; every other format, including null, falls through to
		// TCX.
		if (uploadFileFormat == ExportFormat2.GPX) {
			RunGpxWriter gpxExporter = new RunGpxWriter(activityId, false, false,
					false);
			if (gpxExporter.getFile() != null) {
				exportFile = gpxExporter.getFile();
				exportFileName = gpxExporter.getFileName();
				exportFileExtension = gpxExporter.getFileExtension();
			}
		} else if (uploadFileFormat == ExportFormat2.FIT) {
			FitExporter fitExporter = new FitExporter(activityId);
			fitExporter.setUseExternalStorage(false);
			fitExporter.setCycling(true);
			if (fitExporter.generate() && fitExporter.getFile() != null) {
				exportFile = fitExporter.getFile();
				exportFileName = fitExporter.getFileName();
				exportFileExtension = fitExporter.getExtension();
			}
		} else {
			TcxExporter tcxExporter = new TcxExporter(activityId);
			tcxExporter.setUseExternalStorage(false);
			tcxExporter.setSecondaryFlag(true);
			if (tcxExporter.generate() && tcxExporter.getFile() != null) {
				exportFile = tcxExporter.getFile();
				exportFileName = tcxExporter.getFileName();
				exportFileExtension = tcxExporter.getFileExtension();
			}
		}

		if (exportFile != null) {
			File bodyFile = null;
			try {
				bodyFile = AppUtils.createTempFile("strava%d.txt", false); //$NON-NLS-1$

				// Text goes through the UTF-8 writer, while the exported file's bytes go straight
				// to outFile, so the writer must be flushed before raw bytes are written.
				FileOutputStream outFile = new FileOutputStream(bodyFile);
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(outFile, StandardCharsets.UTF_8));

				// add activity type

				Activity2 activity = RunStore.getActivity(activityId);
				// activity must be non-null here, because its type is read at once.
				ActivityType activityType = activity.getActivityType();

				String activityTypeStr = getActivityTypeName(activityType);
				if (AppUtils.isNotEmpty(activityTypeStr)) {
					// Every text part follows the same layout: boundary line, Content-Disposition
					// header, blank line, value, CRLF.
					writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("Content-Disposition: form-data; name=\"activity_type\""); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$

					String fieldValue = AppUtils.format("%s", activityTypeStr); //$NON-NLS-1$
					writer.write(fieldValue);
					writer.write("\r\n"); //$NON-NLS-1$
				}

				String nameStr = buildActivityName(activityId, activity);
				if (AppUtils.isNotEmpty(nameStr)) {
					writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("Content-Disposition: form-data; name=\"name\""); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$

					String fieldValue = AppUtils.format("%s", nameStr); //$NON-NLS-1$
					writer.write(fieldValue);
					writer.write("\r\n"); //$NON-NLS-1$
				}

				String description = RunStore.getNotes(activityId);
				if (AppUtils.isNotEmpty(description)) {
					writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("Content-Disposition: form-data; name=\"description\""); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$

					String fieldValue = AppUtils.format("%s", description); //$NON-NLS-1$
					writer.write(fieldValue);
					writer.write("\r\n"); //$NON-NLS-1$
				}

				// Sent as "1" only for runs that RunStore reports as indoors; otherwise the part
				// is left out.
				if (RunStore.usesIndoors(activityId)) {
					writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("Content-Disposition: form-data; name=\"stationary\""); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$

					String fieldValue = "1"; //$NON-NLS-1$
					writer.write(fieldValue);
					writer.write("\r\n"); //$NON-NLS-1$
				}

				// The extension reported by the exporter becomes data_type, telling the server how
				// to parse the file.
				if (AppUtils.isNotEmpty(exportFileExtension)) {
					writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("Content-Disposition: form-data; name=\"data_type\""); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$
					writer.write("\r\n"); //$NON-NLS-1$

					String fieldValue = AppUtils.format("%s", //$NON-NLS-1$
							exportFileExtension);
					writer.write(fieldValue);
					writer.write("\r\n"); //$NON-NLS-1$
				}

				writer.write(AppUtils.format("--%s", MIME_BOUNDARY)); //$NON-NLS-1$

				writer.write("\r\n"); //$NON-NLS-1$

				// The exporter's file name is placed in the part header; the bytes follow as
				// octet-stream.
				String fieldValue = AppUtils
						.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"", //$NON-NLS-1$
								exportFileName); 
				writer.write(fieldValue);
				writer.write("\r\n"); //$NON-NLS-1$
				writer.write("Content-Type: application/octet-stream"); //$NON-NLS-1$
				writer.write("\r\n"); //$NON-NLS-1$
				writer.write("\r\n"); //$NON-NLS-1$
				// Pushes the buffered headers to the file before the raw bytes, keeping headers
				// ahead of the content.
				writer.flush();

				FileInputStream exportFileStream = new FileInputStream(
						exportFile.getAbsolutePath());

				final int BUF_SIZE = 8192;
				byte[] buffer = new byte[BUF_SIZE];
				int bytesRead;
				// read returns -1 at end of stream, so the loop copies 8 KB chunks until then.
				while ((bytesRead = exportFileStream.read(buffer, 0, BUF_SIZE)) >= 0) {
					outFile.write(buffer, 0, bytesRead);
				}

				exportFileStream.close();

				// The CRLF ends the file content and the trailing "--" marks the last boundary;
				// closing the writer also closes outFile.
				writer.write("\r\n"); //$NON-NLS-1$
				writer.write(AppUtils.format("--%s--", MIME_BOUNDARY)); //$NON-NLS-1$
				writer.write("\r\n"); //$NON-NLS-1$
				writer.close();

				return bodyFile;
			} catch (IOException ex) {
				AppLog.logFormatted("Strava uploadBodyFile", "exception, %s", ex.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				bodyFile.delete();
			}
		}

		return null;
	}

	static ExportFormat2 getUploadFormat() {
		return uploadFormat;
	}

	/**
	 * Many calls during one refresh all join pendingActivityIds, but only the first starts
	 * refreshRequest. loadSettings must have run first, since both lists are created in
	 * registerNotifications.
	 */
	static void uploadActivity(int activityId) {
			if (needsTokenRefresh()) {
				pendingActivityIds.add(activityId);

				if (refreshRequest == null) {
					refreshRequest = new StravaLink();

					refreshRequest.setShowErrors(false);
					refreshRequest.setHandler(defaultHandler);
					refreshRequest.startTokenRefresh();
				}
			} else {
				StravaLink stravaRequest = new StravaLink();
				requests.add(stravaRequest);

				stravaRequest.setHandler(defaultHandler);
				stravaRequest.startUpload(activityId);
			}

	}

	static String getUsername() {
		return username;
	}

	private static String getAccessToken() {
		return accessToken;
	}

	/**
	 * Each call makes a new state, replacing the old one, so only the redirect from the latest
	 * authorization is accepted. Opens a browser when one resolves, otherwise an in-app modal web
	 * view.
	 */
	static void startAuthorization(Context context) {
		Uri.Builder builder = Uri
				.parse(getSiteUrl("oauth/authorize")).buildUpon(); //$NON-NLS-1$
		builder.appendQueryParameter("client_id", //$NON-NLS-1$
				getClientId());
		builder.appendQueryParameter("redirect_uri", //$NON-NLS-1$
				getRedirectUri());
		builder.appendQueryParameter("response_type", //$NON-NLS-1$
				"code"); //$NON-NLS-1$
		builder.appendQueryParameter("approval_prompt", //$NON-NLS-1$
				"auto"); //$NON-NLS-1$
		builder.appendQueryParameter("scope", //$NON-NLS-1$
				"activity:write"); //$NON-NLS-1$
		authState = newAuthState();
		builder.appendQueryParameter("state", authState); //$NON-NLS-1$
		String authUrl = builder.build().toString();

		Intent browserIntent = AppUtils.createViewIntent(authUrl);
		try {
			if (browserIntent.resolveActivity(
					MeterApplication.getContext().getPackageManager()) == null) {
				WebViewActivity.WebViewIntent intent = new WebViewActivity.WebViewIntent();
				intent.setUrl(authUrl);
				intent.setStravaLogin(true);
				intent.setModal(true);
				intent.launch(context);
			} else {
				AppUtils.launchActivity(context, browserIntent, authUrl);
			}
		} catch (final ActivityNotFoundException ex) {
			MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
				@Override
				void run(MeterBaseActivity activity) {
					AppUtils.showError(activity, ex);
				}
			});
		}
	}

	/**
	 * Turns 16 random bytes into 32 lowercase hex digits, high nibble first; the & 0xF drops sign
	 * extension, so byte -1 (0xFF) becomes "ff".
	 */
	private static String newAuthState() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * Sends nothing when the token is still fresh. Posts the refresh token, or the access token
	 * when no refresh token is stored, and cancels any earlier connection of this request first.
	 */
	private void startTokenRefresh() {
			if (needsTokenRefresh()) {
				String useRefreshToken = getRefreshToken();
				String token = AppUtils.isEmpty(useRefreshToken) ? getAccessToken()
						: useRefreshToken;

				if (connection != null) {
					connection.cancel();
				}

				// create the request
				connection = HttpConnection.create(
						getSiteUrl("oauth/token"), false, //$NON-NLS-1$
						new HttpConnection.Listener() {
							@Override
							void onComplete(HttpConnection obj) {
								onRequestFinished(obj);
							}

							@Override
							void onError(HttpConnection obj,
									Exception exception) {
								onRequestFailed(obj, exception);
							}
						});

				// create may return null; then no request is sent and no callback arrives.
				if (connection != null) {
					connection.setHeader("Content-Type", //$NON-NLS-1$
							MIME_URL_ENCODED);

					String tokenRefreshPostData = AppUtils
							.format("client_id=%s&client_secret=%s&grant_type=refresh_token&refresh_token=%s", //$NON-NLS-1$
									getClientId(), getClientSecret(),
									token);
					byte[] postDataBytes = AppUtils
							.toUtf8Bytes(tokenRefreshPostData);

					// Length is taken from the encoded bytes, not the character count.
					connection.setContentLength(postDataBytes.length);
					connection.setRequestBody(postDataBytes);
					connection.setMethod("POST"); //$NON-NLS-1$

					connection.start();
				}
			}
	}

	/**
	 * Swaps the code from the redirect for tokens; the reply goes to handleSuccess, which stores
	 * them because this is authRequest.
	 */
	private void exchangeCodeForToken(String authCode) {
		if (connection != null) {
			connection.cancel();
		}

		// create the request
		connection = HttpConnection.create(getSiteUrl("oauth/token"), //$NON-NLS-1$
				false, new HttpConnection.Listener() {
					@Override
					void onComplete(HttpConnection obj) {
						onRequestFinished(obj);
					}

					@Override
					void onError(HttpConnection obj,
							Exception exception) {
						onRequestFailed(obj, exception);
					}
				});

		if (connection != null) {
			connection.setHeader("Content-Type", //$NON-NLS-1$
					MIME_URL_ENCODED);

			String tokenExchangePostData = AppUtils.format(
					"client_id=%s&client_secret=%s&code=%s&grant_type=authorization_code", //$NON-NLS-1$
					getClientId(), getClientSecret(), authCode);
			byte[] postDataBytes = AppUtils.toBytes(tokenExchangePostData);

			connection.setContentLength(postDataBytes.length);
			connection.setRequestBody(postDataBytes);
			connection.setMethod("POST"); //$NON-NLS-1$

			connection.start();
		}
	}

	/**
	 * Stops with a dialog when the run has no data, and silently when no body could be written.
	 * Otherwise it posts the body file with the bearer token, then records the upload time and an
	 * analytics event.
	 */
	private void startUpload(int activityId) {
			DataSourceType activityDataType = RunStore.getRunDataType(activityId);
			if (activityDataType == DataSourceType.None) {
				// show error
				MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
					@Override
					void run(MeterBaseActivity activity) {
						AppAlertDialog dialog = new AppAlertDialog(activity);
						dialog.setTitle(AppUtils.localize("StravaErrorTitle")); //$NON-NLS-1$
						dialog.setMessage(AppUtils.localize(KEY_STRAVA_EMPTY_ERROR));
						dialog.setPositiveLabel(AppUtils.localize("OK")); //$NON-NLS-1$
						dialog.show();
					}
				});

				return;
			}

			File bodyFile = writeUploadBody(activityId);
			if (bodyFile == null) {
				return;
			}

			if (connection != null) {
				connection.cancel();
			}

			// create the request
			connection = HttpConnection.create(getSiteUrl("api/v3/uploads"), //$NON-NLS-1$
					false, new HttpConnection.Listener() {
						@Override
						void onComplete(HttpConnection obj) {
							onRequestFinished(obj);
						}

						@Override
						void onError(HttpConnection obj,
								Exception exception) {
							onRequestFailed(obj, exception);
						}
					});

			if (connection != null) {
				try {
					connection.setMethod("POST"); //$NON-NLS-1$

					// Set the header
					String contentType = AppUtils
							.format("multipart/form-data; boundary=%s", //$NON-NLS-1$
									MIME_BOUNDARY);
					connection.setHeader("Content-Type", contentType); //$NON-NLS-1$

					// Set the body
					FileInputStream bodyStream = new FileInputStream(bodyFile);
					connection.setRequestStream(bodyStream);

					String authorization = AppUtils.format("Bearer %s", //$NON-NLS-1$
							getAccessToken());
					connection.setHeader("Authorization", authorization); //$NON-NLS-1$

					connection.setContentLength((int) bodyFile.length());
					connection.start();

					AppSettings.putTimeSetting(TimePoint.now(), KEY_STRAVA_TIME);
					Analytics.logEvent("ab_share_strava"); //$NON-NLS-1$
				} catch (IOException ex) {
					AppLog.logFormatted("Strava apiUpload", "exception, %s", //$NON-NLS-1$ //$NON-NLS-2$
							ex.toString());
				}
			}
	}

	/**
	 * registerNotifications runs first so the lists exist. The getters read columns in SELECT
	 * order, so adding a column means keeping both in step.
	 */
	static void loadSettings() {
		AppLog.logMessage("Strava init"); //$NON-NLS-1$

		registerNotifications();

		String sql = "SELECT stravaEnabled, accessToken, refreshToken, expiresAt, username, doneUpload, uploadFormat, tokenResponseJson, refreshTokenResponseJson FROM strava WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.step();
		stravaEnabled = stmt.getBoolean();
		accessToken = stmt.getString();
		refreshToken = stmt.getString();
		expiresAt = stmt.getInt();
		username = stmt.getString();
		doneUpload = ConsentLevel.fromValue(stmt.getInt());
		uploadFormat = ExportFormat2.fromCode(stmt.getInt());
		tokenResponseJson = stmt.getString();
		refreshTokenResponseJson = stmt.getString();
		stmt.resetAndDeactivate();
	}

	static void reset() {
		clearState();
	}

	/** The site's address for path: its host is the "stravaHost" setting, the site itself when that is not set. */
	private static String getSiteUrl(String path) {
		return "https://" + AppUtils.getPreferences().getString("stravaHost", "www.strava.com") + "/" + path; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String getClientId() {
		switch (AppUtils.getFlavor()) {
		case Walk:
			return "WALK_CLIENT_ID"; //$NON-NLS-1$
		case Cycle:
			return "CYCLE_CLIENT_ID"; //$NON-NLS-1$
		case Run5K:
			return "RUN5K_CLIENT_ID"; //$NON-NLS-1$
		default:
			return "RUN_CLIENT_ID"; //$NON-NLS-1$
		}
	}

	private static String getClientSecret() {
		switch (AppUtils.getFlavor()) {
		case Walk:
			return "WALK_CLIENT_SECRET"; //$NON-NLS-1$
		case Cycle:
			return "CYCLE_CLIENT_SECRET"; //$NON-NLS-1$
		case Run5K:
			return "RUN5K_CLIENT_SECRET"; //$NON-NLS-1$
		default:
			return "RUN_CLIENT_SECRET"; //$NON-NLS-1$
		}
	}

	/**
	 * Unsubscribes, cancels every request in flight and forgets tokens in memory only; the table
	 * is not changed. After this both lists are null until registerNotifications runs again.
	 */
	private static void clearState() {
		if (notificationListener != null) {
			NotificationCenter.unsubscribeAll(notificationListener);
			notificationListener = null;
		}

		accessToken = null;
		refreshToken = null;
		username = null;
		tokenResponseJson = null;
		refreshTokenResponseJson = null;
		pendingActivityIds = null;
		if (requests != null) {
			// Removes the first element on each pass until the list is empty, so no iterator is
			// open while requests are cancelled.
			while (requests.size() > 0) {
				StravaLink pendingRequest = requests.get(0);
				pendingRequest.cancel();
				pendingRequest.setHandler(null);
				requests.remove(pendingRequest);
			}

			requests = null;
		}

		if (authRequest != null) {
			authRequest.cancel();
			authRequest.setHandler(null);
			authRequest = null;
		}

		if (refreshRequest != null) {
			refreshRequest.cancel();
			refreshRequest.setHandler(null);
			refreshRequest = null;
		}
	}

	static ConsentLevel getDoneUpload() {
		return doneUpload;
	}

	private static int getExpiresAt() {
		return expiresAt;
	}

	/**
	 * Runs only when no other deep link was handled and a URI is pending. A path containing
	 * "oauth/strava" is consumed before the state check, so a redirect with a wrong state is
	 * discarded, not retried.
	 */
	static void handleOpenUrl() {
		if (AppUtils.handledDeepLink != null) {
			return;
		}

		Uri deeplink = MeterApplication.getPendingUri();
		if (deeplink == null) {
			return;
		}

		String openPath = deeplink.getPath();
		if (openPath != null && openPath.contains("oauth/strava")) { //$NON-NLS-1$
			MeterApplication.setPendingUri(null);

			String expectedState = authState;
			String returnedState = deeplink.getQueryParameter("state"); //$NON-NLS-1$
			// A null expected state means no authorization is in progress, so any code is ignored.
			if (expectedState == null || !expectedState.equals(returnedState)) {
				return;
			}
			authState = null;

			String authCode = deeplink.getQueryParameter("code"); //$NON-NLS-1$
			if (AppUtils.isNotEmpty(authCode)) {
				// A newer code replaces an exchange still in flight.
				if (authRequest != null) {
					authRequest.cancel();
					authRequest.setHandler(null);
				}

				// exchange the code for a token
				authRequest = new StravaLink();
				authRequest.setShowErrors(false);
				authRequest.setHandler(defaultHandler);
				authRequest.exchangeCodeForToken(authCode);
			}
		}
	}

	/**
	 * Logs the failure, optionally shows a dialog, then reports to the handler with no response
	 * body.
	 */
	private void onRequestFailed(HttpConnection obj, Exception exception) {
		if (exception != null) {
			AppLog.logFormatted("Strava httpConnection", "didFail, %s", exception //$NON-NLS-1$ //$NON-NLS-2$
					.toString());
		} else {
			AppLog.logWithTag("Strava httpConnection", "didFail"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (showErrors) {
			showErrorDialog(exception, null);
		}

		if (handler != null) {
			handler.onFailure(this, exception, null, null);
		}
	}

	/**
	 * Decodes the body as UTF-8 only for text, JSON or form content types with a non-empty body.
	 * Status 200 or 201 counts as success, and anything else is a failure.
	 */
	private void onRequestFinished(HttpConnection obj) {
		final int statusCode = obj.getStatusCode();

		Object responseObject = null;
		String contentType = obj.getResponseHeaders() != null ? obj
				.getResponseHeaders().get("Content-Type") //$NON-NLS-1$
				: null;
		if (contentType == null) {
			contentType = ""; //$NON-NLS-1$
		}

		boolean isTextResponse = contentType.startsWith("text/") //$NON-NLS-1$
				|| contentType.startsWith(MIME_JSON)
				|| contentType.startsWith(MIME_URL_ENCODED);
		byte[] responseBody = obj.getResponseBody();
		int responseLength = (responseBody != null) ? responseBody.length : 0;
		String textResponse = (responseLength > 0 && isTextResponse) ? AppUtils
				.decodeUtf8(responseBody) : null;

		// A JSON body that fails to parse leaves responseObject null, but the text is still passed
		// on.
		if (statusCode == 200 || statusCode == 201) {
			if (contentType.startsWith(MIME_JSON)) {
				if (textResponse != null) {
					try {
						responseObject = new JSONObject(textResponse);
					} catch (JSONException ex) {
						// ignored
					}
				}
			} else if (contentType.startsWith(MIME_URL_ENCODED)) {
				responseObject = AppUtils.parseFormEncoded(textResponse,
						false);
			}

			if (handler != null) {
				handler.onSuccess(this, responseObject, textResponse);
			}
		} else {
			if (contentType.startsWith(MIME_JSON) && textResponse != null) {
				try {
					responseObject = new JSONObject(textResponse);
				} catch (JSONException ex) {
					responseObject = null;
				}
			}

			// Only the log and the dialog use the text cut to 512 characters; the handler gets the
			// full text. Example: a 2000-character body is logged as 512.
			final String responseText = (textResponse != null && AppUtils
					.charLength(textResponse) > 512) ? AppUtils.truncate(
					textResponse, 512) : textResponse;

			AppLog.logFormatted(KEY_STRAVA_EXCEPTION,
					"failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", //$NON-NLS-1$
					statusCode, obj.getUrlString(), contentType, responseLength);
			AppLog.logFormatted(KEY_STRAVA_EXCEPTION, "textResponse, %s", //$NON-NLS-1$
					responseText != null ? responseText : ""); //$NON-NLS-1$
			if (showErrors) {
				showErrorMessage(null, HttpConnection.statusMessage(statusCode,
						responseText));
			}

			if (handler != null) {
				handler.onFailure(this, null, responseObject, textResponse);
			}
		}
	}

	/**
	 * Callbacks a request reports to; defaultHandler is the only implementation shown.
	 */
	static abstract class ResponseHandler {
		abstract void onFailure(StravaLink request, Exception exception,
				Object responseObject, String responseText);

		abstract void onSuccess(StravaLink request, Object responseObject,
				String responseText);
	}

	/**
	 * Creates fresh lists and one listener; both subscribed names run handleOpenUrl.
	 */
	private static void registerNotifications() {
		pendingActivityIds = new ArrayList<>();
		requests = new ArrayList<>();

		notificationListener = new ValueSink() {
			@Override
			public void put(String name, Object object) {
				switch (name) {
				case KEY_STRAVA_NOTIFICATION:
				case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification": //$NON-NLS-1$
					handleOpenUrl();
					break;
				}
			}
		};

		NotificationCenter.subscribe(
				KEY_STRAVA_NOTIFICATION, notificationListener);

		NotificationCenter
				.subscribe(
						"ABApplicationDidBecomeActiveTwoSecondsLaterNotification", //$NON-NLS-1$
						notificationListener);
	}

	/**
	 * An exception's message is placed into the format template; otherwise the response text, cut
	 * to 512 characters, is used, or the generic message when there is none.
	 */
	private static DialogText buildErrorContent(Exception exception,
			String responseText) {
		String title;
		String message;
		if (exception != null) {
			title = AppUtils.localize("StravaErrorTitle"); //$NON-NLS-1$ 
			message = AppUtils.format(
					AppUtils.localize("StravaErrorMessageFmt"), //$NON-NLS-1$
					exception.getLocalizedMessage());
		} else {
			title = AppUtils.localize("StravaErrorTitle"); //$NON-NLS-1$ 

			String fullMessage = (responseText != null && responseText.length() > 512) ? AppUtils
					.truncate(responseText, 512) : responseText;
			message = fullMessage != null ? fullMessage : AppUtils
					.localize("StravaErrorMessage");
		}

		return new DialogText(title, message);
	}

	/**
	 * Each redirect path contains "oauth/strava", which handleOpenUrl checks for; the value must
	 * match the one registered for that client id.
	 */
	private static String getRedirectUri() {
		switch (AppUtils.getFlavor()) {
		case Walk:
			return "app-walk://walk.example/oauth/strava/walk/"; //$NON-NLS-1$
		case Cycle:
			return "app-cycle://cycle.example/oauth/strava/cycle/"; //$NON-NLS-1$
		case Run5K:
			return "app-run5k://run5k.example/oauth/strava/run5k/"; //$NON-NLS-1$
		default:
			return "app-run://run.example/oauth/strava/run/"; //$NON-NLS-1$
		}
	}

	/**
	 * Immutable title and message pair passed from buildErrorContent to the dialogs.
	 */
	private static final class DialogText {
		private final String title;
		private final String message;

		DialogText(String title, String message) {
			this.title = title;
			this.message = message;
		}

		String getTitle() {
			return title;
		}

		String getMessage() {
			return message;
		}
	}

	private static String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * A null token is stored as "", so hasAccessToken reports false afterwards.
	 */
	private static void setAccessToken(String value) {
		accessToken = value != null ? value : ""; //$NON-NLS-1$
		String sql = "UPDATE strava SET accessToken=? WHERE key=1"; //$NON-NLS-1$
		SqlStatement stmt = new SqlStatement(sql);
		stmt.bindString(accessToken);
		stmt.step();
		stmt.close();
	}

	/**
	 * The handler is cleared first, so no callback reaches it once the connection is cancelled.
	 */
	void cancel() {
		handler = null;
		if (connection != null) {
			connection.cancel();
			connection = null;
		}
	}

}
