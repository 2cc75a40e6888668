/*
 * Shows a web view filled with a localized HTML page from the app's assets, with the app's name
 * substituted in and the title set to the localized tab label.
 */
package com.lanteza.meter;

import android.view.View;
import android.webkit.WebView;

public final class FacebookActivity extends MeterBaseActivity
{
    // Protected methods

    @Override
    View createContentView()
    {
        final WebView contentView = new WebView(getActivityContext());
        // If the asset can't be read, the web view is returned empty.
        final String html = AppUtils.readAssetText(getFacebookHtmlFile());

        if (html != null)
        {
            final String html2 = html.replace("Genericmeter",  AppUtils.getAppName());
            // The page is loaded with the server host as its base URL, so relative links in it
            // resolve against that host.
            final String baseUrl = AppUtils.format("http://%s/", AppUtils.serverHost());

            contentView.loadDataWithBaseURL(baseUrl, html2, "text/html", "UTF-8", null);
        }

        return contentView;
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        // Configure nav bar

        setTitle(AppUtils.localize("TabFacebook"));
    }

    // Private methods

    private String getFacebookHtmlFile()
    {
        final String result;
        final String languageCode = LocaleHelper.getSupportedLanguage();

        // German, French, Italian and Japanese get their own page; English and every other
        // language use the English page.
        switch (languageCode)
        {
            case "de":
                result = "facebook_de.html";
                break;

            case "en":
                result = "facebook_en.html";
                break;

            case "fr":
                result = "facebook_fr.html";
                break;

            case "it":
                result = "facebook_it.html";
                break;

            case "ja":
                result = "facebook_ja.html";
                break;

            default:
                result = "facebook_en.html";
                break;
        }

        return result;
    }
}
