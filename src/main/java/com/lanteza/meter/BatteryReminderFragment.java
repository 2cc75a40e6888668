/*
 * Shows a battery-setup HTML page from the app assets in a WebView, picked by the supported
 * language. Before display it fills in placeholders for the app name, the device manufacturer and
 * a reminder sentence. That sentence's wording depends on the remaining-reminder count read from
 * the fragment arguments through the nested state class. Tapped http and mailto links open in an
 * outside activity rather than inside the page, and if building the WebView throws, the error is
 * shown and an empty view is returned.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class BatteryReminderFragment extends ObservingFragment {

	private WebView webView;

	/**
	 * Any language without a case here, as well as "en", maps to the English asset.
	 */
	private String getBatteryHtmlAsset() {

		String language = LocaleHelper.getSupportedLanguage();

		switch (language) {
			case "de": return "setup_battery_de.html";
			case "fr": return "setup_battery_fr.html";
			case "en": return "setup_battery_en.html";
			case "it": return "setup_battery_it.html";
			case "ja": return "setup_battery_ja.html";
		}

		return "setup_battery_en.html";
	}

	private void loadBatteryPage() {

		String html = AppUtils.readAssetText(getBatteryHtmlAsset());
		// A missing or unreadable asset leaves the WebView blank rather than failing.
		if (html == null) {
			return;
		}

		html = html.replace("APP-DISPLAY-NAME", AppUtils.getAppName());

		html = html.replace("BUILD-MANUFACTURER", AppUtils.capitalize(Build.MANUFACTURER));

		BatteryReminderState state = new BatteryReminderState(getArguments());
		int remainingTimes = state.getRemainingTimes();

		// With 3 remaining the plural format is filled with 3, with 1 the singular text is used,
		// and with 0 or less the placeholder is replaced by an empty string.
		String sentence = "";
		if (remainingTimes > 1) {
			sentence = AppUtils.format(AppUtils.localize("SetupBatteryReminderPluFmt"), remainingTimes);
		} else if (remainingTimes == 1) {
			sentence = AppUtils.localize("SetupBatteryReminderSng");
		}

		html = html.replace("REMINDER-SENTENCE", sentence);

		// The asset base URL lets relative references in the page resolve to files under the
		// assets root folder.
		webView.loadDataWithBaseURL("file:///android_asset/root/", html, "text/html", "UTF-8", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;

		try {

			webView = new WebView(getActivityContext());

			webView.getSettings().setJavaScriptEnabled(true);

			// Both overloads delegate to the same check, so older and newer WebView versions route
			// links alike.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return handleExternalUrl(url);
				}
				@TargetApi(Build.VERSION_CODES.N)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return handleExternalUrl(request.getUrl().toString());
				}
				private boolean handleExternalUrl(String url) {

					boolean handled = false;

					// Returning true stops the WebView from navigating itself; any other scheme
					// returns false and loads inside the page.
					if (url.startsWith("http") || url.startsWith("mailto")) {

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppUtils.launchActivity(getActivityContext(), intent, url);
						handled = true;
					}

					return handled;
				}
			});

			// Must run after webView is assigned, because loadBatteryPage writes into it.
			loadBatteryPage();

			view = webView;

		} catch (Exception e) {

			AppUtils.showError(getActivityContext(), e);
			view = new View(getActivityContext());
		}

		return view;
	}

	/**
	 * Wraps the fragment's argument bundle; the count lives under a key built by key(), and an
	 * unset count reads as 0, which produces no reminder sentence.
	 */
	static final class BatteryReminderState extends DialogArgs {

		BatteryReminderState() {
		}

		int getRemainingTimes() {
			return bundle.getInt(key("remainingTimes"), 0);
		}

		void setRemainingTimes(int remainingTimes) {
			bundle.putInt(key("remainingTimes"), remainingTimes);
		}

		BatteryReminderState(Bundle bundle) {
			super(bundle);
		}
	}
}
