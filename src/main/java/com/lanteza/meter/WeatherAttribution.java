/*
 * Loads weather attribution logos in two stages over shared static state. When the light logo is
 * missing, getLogoLight starts a request for locale-specific attribution metadata, and one
 * listener handles every reply. A JSON reply becomes metadata, whose best logo paths start two
 * image requests. PNG replies fill logoDark and logoLight, and once both exist
 * WeatherAttributionLoadedNotification is fired. getLogoLight returns null until the light image
 * arrives.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class WeatherAttribution {

	// Methods ////////////////////////////////////////////////////////////////

	static Drawable getLogoLight() {
		if (logoLight == null)
			fetchAttribution();

		return logoLight;
	}

	private static void fetchAttribution() {
		// While isLoading is set, no further attribution request starts. After a successful JSON
		// reply it stays set, so later calls do not fetch again.
		if (isLoading)
			return;

		if (attributionRequest != null)
			attributionRequest.cancel();

		String url = AppUtils.format("%s/attribution/%s",
				"https://weatherkit.apple.com", LocaleHelper.getLocaleString());

		// Marked loading right after the request is created; only a non-200 reply to this request
		// or its failure clears the flag.
		attributionRequest = HttpConnection.create(url, true, requestListener);
		isLoading = true;
	}

	private static void cancelRequest(HttpConnection request) {
		// Each field is cancelled and cleared only when it holds this request, so finishing one
		// request leaves the others running.
		if (request == attributionRequest) {
			attributionRequest.cancel();
			attributionRequest = null;
		}

		if (request == logoDarkRequest) {
			logoDarkRequest.cancel();
			logoDarkRequest = null;
		}

		if (request == logoLightRequest) {
			logoLightRequest.cancel();
			logoLightRequest = null;
		}
	}

	private static void notifyLoaded() {
		// Both logos must be present; the first one to arrive fires nothing.
		if (logoDark != null && logoLight != null)
			NotificationCenter.fire("WeatherAttributionLoadedNotification");
	}

	static void onLogoLoaded() {
		notifyLoaded();
	}

	private static String getDarkLogoPath() {
		String path = null;

		if (metadata != null) {
			// Prefers @3x, then @2x, then @1x; optString gives an empty string for a missing key,
			// which moves the search to the next size.
			path = metadata.optString("logoDark@3x");
			if (AppUtils.isEmpty(path)) {
				path = metadata.optString("logoDark@2x");
				if (AppUtils.isEmpty(path)) {
					path = metadata.optString("logoDark@1x");
				}
			}
		}

		return path;
	}

	private static String getLightLogoPath() {
		String path = null;

		if (metadata != null) {
			path = metadata.optString("logoLight@3x");
			if (AppUtils.isEmpty(path)) {
				path = metadata.optString("logoLight@2x");
				if (AppUtils.isEmpty(path)) {
					path = metadata.optString("logoLight@1x");
				}
			}
		}

		return path;
	}

	// Notifications /////////////////////////////////////////////////

	private static final HttpConnection.Listener requestListener = new HttpConnection.Listener() {
		@Override
		void onError(HttpConnection conn, Exception ex) {
			if (conn == attributionRequest)
				isLoading = false;
			cancelRequest(conn);

			if (ex != null)
				AppLog.logFormatted("WeatherAttribution httpConnectionDidFail", "exception, %s", ex.toString());
			else
				AppLog.log("WeatherAttribution httpConnectionDidFail");
		}

		@Override
		void onComplete(HttpConnection conn) {
			int status = conn.getStatusCode();
			if (status == HttpURLConnection.HTTP_OK) {
				byte[] body = conn.getResponseBody();
				if (AppUtils.isNotEmpty(body)) {
					String mimeType = "";
					if (conn.getResponseHeaders() != null)
						mimeType = conn.getResponseHeaders().get("Content-Type");
					if (mimeType == null)
						mimeType = "";

					// Only the media type before any ';' is compared, so "application/json;
					// charset=utf-8" matches, while the image branch needs the header to be
					// exactly "image/png".
					if (mimeType.split(";")[0].trim().equals("application/json")) {
						try {
							String json = AppUtils.bytesToString(body);
							metadata = new JSONObject(json);

							String logoPath = getDarkLogoPath();
							if (AppUtils.isNotEmpty(logoPath)) {
								if (logoDarkRequest != null)
									logoDarkRequest.cancel();

								String logoUrl = AppUtils.format("%s%s",
										"https://weatherkit.apple.com", logoPath);
								logoDarkRequest = HttpConnection.create(logoUrl, true, requestListener);
							}

							logoPath = getLightLogoPath();
							if (AppUtils.isNotEmpty(logoPath)) {
								if (logoLightRequest != null)
									logoLightRequest.cancel();

								String logoUrl = AppUtils.format("%s%s",
										"https://weatherkit.apple.com", logoPath);
								logoLightRequest = HttpConnection.create(logoUrl, true, requestListener);
							}
						} catch (JSONException e) {
							AppLog.logFormatted("WeatherAttribution httpConnectionDidFinish", "exception, %s", e.toString());
						}
					}
					else if (mimeType.equals("image/png")) {
						// The connection's identity decides which logo the bitmap fills. A bitmap
						// that fails to decode leaves that logo unchanged, but onLogoLoaded still
						// runs.
						if (conn == logoDarkRequest) {
							Bitmap bitmap = AppUtils.decodeBitmap(body);
							if (bitmap != null)
								logoDark = AppUtils.toDrawable(bitmap);
						}
						else if (conn == logoLightRequest) {
							Bitmap bitmap = AppUtils.decodeBitmap(body);
							if (bitmap != null)
								logoLight = AppUtils.toDrawable(bitmap);
						}

						onLogoLoaded();
					}
				}
			} else {
				AppLog.logFormatted("WeatherAttribution httpConnectionDidFinish",
						"status, %s", HttpConnection.statusMessage(status, null));
				if (conn == attributionRequest)
					isLoading = false;
			}

			// Runs after every reply and clears the finished request's field, which is why the
			// identity checks above come first.
			cancelRequest(conn);
		}
	};

	// Data ///////////////////////////////////////////////////////////////////

	private static boolean isLoading;
	/**
	 * Parsed attribution reply, replaced on each JSON response and read by the logo-path getters.
	 */
	private static JSONObject metadata;
	private static Drawable logoDark, logoLight;
	private static HttpConnection attributionRequest, logoDarkRequest, logoLightRequest;
}
