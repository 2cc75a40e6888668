/*
 * Shows the terms in a WebView and records acceptance as a version number in the meter table row
 * with key 1. needsConsent compares that stored number with CONSENT_VERSION. Accept stores the
 * current version, logs an analytics event and closes the screen. Cancel closes the screen without
 * storing anything. Back, home, drawer and swipe are disabled, so the menu items are the only way
 * out.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public final class UserConsentActivity extends MeterBaseActivity {
  /**
   * Any stored version below this value makes needsConsent return true, so raising it asks every
   * user again.
   */
  private static final int CONSENT_VERSION = 2;

  static final class ConsentKey extends MeterBaseActivity.ActivityIntentExtras {
    ConsentKey() {
      super(UserConsentActivity.class);
    }
  }

  /**
   * Picks the file from the supported language; "en" and any unlisted language fall back to
   * English.
   */
  private String getTermsFileName() {
    String lang = LocaleHelper.getSupportedLanguage();
    switch (lang) {
      case "de": return "terms_de.html";
      case "fr": return "terms_fr.html";
      case "it": return "terms_it.html";
      case "ja": return "terms_ja.html";
      case "en":
      default:   return "terms_en.html";
    }
  }

  /**
   * Reads the single row with key 1; for example, a stored 1 gives 1 < 2, so consent is needed.
   */
  static boolean needsConsent() {
    SqlStatement q = new SqlStatement("SELECT userConsentVersion FROM meter WHERE key=1");
    q.step();
    int version = q.getInt();
    q.close();
    return version < CONSENT_VERSION;
  }

  private static void saveConsentVersion(int version) {
    SqlStatement q = new SqlStatement("UPDATE meter SET userConsentVersion=? WHERE key=1");
    q.bindInt(version);
    q.step();
    q.close();
  }

  static void acceptConsent() {
    saveConsentVersion(CONSENT_VERSION);
    Analytics.logEvent("ab_user_consent_accept");
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem cancelItem = menu.add(AppUtils.localize("Cancel"));
    cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        finish();
        return true;
      }
    });
    MenuItem item = menu.add(AppUtils.localize("UserConsentAccept"));
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        acceptConsent();
        finish();
        return true;
      }
    });
    return true;
  }

  @Override View createContentView() {
    WebView webView = new WebView(getActivityContext());
    String termsFile = getTermsFileName();
    EmailTemplate tmpl = new EmailTemplate(termsFile);
    // The terms HTML comes from the template text, and the base URL built from the server host is
    // where relative references in it resolve.
    webView.loadDataWithBaseURL(AppUtils.format("http://%s/", AppUtils.serverHost()), tmpl.getText(),
        "text/html", "UTF-8", null);
    return webView;
  }

  @Override void onContentReady() {
    super.onContentReady();
    setTitle(AppUtils.localize("UserConsentTitle"));
    // With home, drawer and swipe switched off, the screen can only be left through the Cancel or
    // Accept menu items.
    AppUtils.setHomeButtonEnabled(UserConsentActivity.this, false);
    AppUtils.setDrawerEnabled(UserConsentActivity.this, false);
    AppUtils.setSwipeEnabled(UserConsentActivity.this, false);
  }

  @Override boolean shouldShowToolbar() {
    return false;
  }

  @Override public void onBackPressed() {
    // Don't close when back is pressed.
  }
  @Override void onHomeSelected() {
    // Intentionally does nothing.
  }
}
