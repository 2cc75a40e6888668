/*
 * Shows a bundled, language-specific HTML help page in a WebView and can jump to an anchor passed
 * in the launching intent. onContentReady reads the anchor. onResumeWork then schedules
 * scrollToAnchor with a 1.5 delay, and that call clears the anchor so the jump happens once. Taps
 * on links go first to the app's URL command handler. Unhandled links starting with "http" open in
 * an external viewer, and other links load in the WebView. The "HelpTop" menu item reloads the
 * page, which returns the view to its start.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HelpActivity extends MeterBaseActivity {
    /**
     * Assigned in createContentView; the menu item and scrollToAnchor both use it.
     */
    private WebView webView;
    /**
     * A non-empty value makes onResumeWork schedule a scroll; scrollToAnchor sets it back to null
     * so later resumes do not scroll again.
     */
    private String pendingAnchor;

    /**
     * Picks the help asset from LocaleHelper's language code; for example "fr" gives help_fr.html,
     * and any unlisted code such as "es" falls through to help_en.html.
     */
    private String localeHelpAsset() {
        String language = LocaleHelper.getLanguage();
        String asset;

        switch (language) {
            case "ja":
                asset = "help_ja.html";
                break;
            case "fr":
                asset = "help_fr.html";
                break;
            case "de":
                asset = "help_de.html";
                break;
            case "it":
                asset = "help_it.html";
                break;
            case "en":
            default:
                asset = "help_en.html";
                break;
        }

        return asset;
    }

    private void loadHelpPage() {
        String asset = localeHelpAsset();
        // The page text is taken from an EmailTemplate built on the asset name rather than from a
        // URL load.
        EmailTemplate template = new EmailTemplate(asset);
        // The base URL lets relative links and images inside the HTML resolve against the app's
        // assets "root" folder; the history URL is null.
        webView.loadDataWithBaseURL(
            "file:///android_asset/root/",
            template.getText(),
            "text/html",
            "UTF-8",
            null
        );
    }

    @SuppressLint("ObsoleteSdkInt")
    private void scrollToAnchor() {
        // Setting location.hash makes the page jump to the element with that name; an anchor
        // "units" produces the script location.hash = 'units'.
        String script = AppUtils.format("location.hash = '%s'", pendingAnchor);
        if (AppUtils.isNotEmpty(script)) {
            webView.evaluateJavascript(script, null);
        }

        pendingAnchor = null;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        // The anchor extra is absent (null) when the caller did not set one, and then no scroll is
        // scheduled.
        AnchorExtras extras = new AnchorExtras(getIntent());
        pendingAnchor = extras.getAnchor();
        setTitle(AppUtils.localize("Help"));
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();

        if (AppUtils.isNotEmpty(pendingAnchor)) {
            // The scroll runs after a 1.5 delay, after loadHelpPage has already started loading
            // the page in createContentView.
            scheduleCallback(1.5d, new DelayedRunner.Callback() {
                @Override
                void invoke(Object userData) {
                    scrollToAnchor();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Tapping reloads the whole page instead of scrolling, which also drops any anchor
        // position; returning true marks the click consumed.
        final MenuItem goTop = menu.add(AppUtils.localize("HelpTop"));
        goTop.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        goTop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                loadHelpPage();
                return true;
            }
        });

        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    View createContentView() {
        View view = null;

        try {
            webView = new WebView(getActivityContext());
            // evaluateJavascript in scrollToAnchor only has an effect with JavaScript enabled.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                // Returns true when the URL is consumed: first by MeterApplication's command
                // handler, otherwise by opening any URL starting with "http" (https included)
                // externally in a new task; false lets the WebView load it itself.
                private boolean handleUrl(String url) {
                    final boolean handled = MeterApplication.handleUrlCommand(
                        url,
                        Feature.Help,
                        HelpActivity.this,
                        null
                    );

                    boolean result = handled;

                    if (!handled) {
                        if (url.startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppUtils.launchActivity(HelpActivity.this, intent, url);
                            result = true;
                        }
                    }

                    return result;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                // From API 24 this overload receives a request object; its Uri is turned into a
                // string so both overloads share handleUrl.
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    String url = uri.toString();
                    return handleUrl(url);
                }
            });

            loadHelpPage();
            view = webView;
        } catch (Exception err) {
            // On any failure, such as the WebView not being constructible, the error is shown and
            // an empty View is returned so the activity still gets content.
            AppUtils.showError(getActivityContext(), err);
            view = new View(getActivityContext());
        }

        return view;
    }

    final static class AnchorExtras extends ActivityIntentExtras {
        /**
         * Used by callers to build the launch intent for HelpActivity.
         */
        AnchorExtras() {
            super(HelpActivity.class);
        }

        AnchorExtras(Intent intent) {
            super(intent);
        }

        /**
         * The key is prefixed by ActivityIntentExtras, so the sender must set the anchor through
         * the same class.
         */
        String getAnchor() {
            return getIntent2().getStringExtra(prefixedKey("anchor"));
        }
    }
}
