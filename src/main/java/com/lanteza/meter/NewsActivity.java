/*
 * Shows a news page named in the app config inside a full-screen WebView with a centered progress
 * spinner, and records that the user has seen it. onBeforeCreate builds a NewsConfig from the
 * config's "news" section. createContentView then calls createWebView, which reads newsConfig.url,
 * so the NewsConfig must already exist at that point. onContentReady applies the title and sets
 * the loading flag, and markStarted turns the spinner on from that flag. The WebViewClient clears
 * the flag when the page finishes or an error arrives. Tapping Done stores the news id and time.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;

public final class NewsActivity extends MeterBaseActivity {

    static final class NewsActivityLauncher extends ActivityIntentExtras {

        NewsActivityLauncher() {
            super(NewsActivity.class);
        }
    }

    /**
     * Reads the config once, at construction. Each field keeps its default (false, 0 or null) when
     * the config, its "news" object or the matching key is absent.
     */
    static final class NewsConfig {

        private boolean doneEnabled;
        private boolean launchEnabled;
        private int newsId;
        private boolean shown;
        private String title;
        private String url;

        NewsConfig() {
            JSONObject config = AppConfig.getConfig();
            if (config != null) {
                JSONObject news = config.optJSONObject("news");
                if (news != null) {
                    if (news.has("launchNewsEnabled")) {
                        launchEnabled = news.optBoolean("launchNewsEnabled");
                    }
                    if (news.has("doneNewsEnabled")) {
                        doneEnabled = news.optBoolean("doneNewsEnabled");
                    }

                    if (news.has("newsID")) {
                        newsId = news.optInt("newsID");
                    }

                    // Uses the title for the current supported language, or the "en" title when
                    // that one is missing or empty, since optString gives "" for a missing key. If
                    // both are empty, title stays null and onContentReady leaves the activity
                    // title as it is.
                    JSONObject newsTitle = news.optJSONObject("newsTitle");
                        String sTitle;
                    if (newsTitle != null) {
                        sTitle = newsTitle.optString(LocaleHelper.getSupportedLanguage());
                        if (!AppUtils.isNotEmpty(sTitle)) {
                            // fall back to the English title
                            sTitle = newsTitle.optString("en");
                            if (AppUtils.isNotEmpty(sTitle)) {
                                title = sTitle;
                            }
                        }
                        else {
                            title = sTitle;
                        }
                    }

                    if (news.has("newsURL")) {
                        url = news.optString("newsURL");
                    }
                }
            }
        }

        /**
         * The news is due only when the flag is enabled and the config id is newer than the stored
         * one. For example, a stored id of 4 and a config id of 5 make it due; once markShown
         * stores 5, it is no longer due.
         */
        boolean isDoneNewsDue() {
            return doneEnabled && (newsId > AppSettings.getNewsId());
        }

        boolean isLaunchNewsDue() {
            return launchEnabled && (newsId > AppSettings.getNewsId());
        }

        /**
         * The shown flag makes repeated Done taps store the id and the time only once for each
         * NewsConfig instance.
         */
        void markShown() {
            if (!shown) {
                AppSettings.setNewsId(newsId);
                AppSettings.putTimeSetting(TimePoint.now(), "newsTime");
                shown = true;
            }
        }
    }


    private ProgressBar progressBar;
    private NewsConfig newsConfig;
    /**
     * Set to true in onContentReady and cleared when the page finishes or an error is reported;
     * updateProgressVisibility turns it into the spinner's visibility.
     */
    private boolean loading;

    private AppAlertDialog2 helper;

    /**
     * If building the view throws, the error is shown and null is returned. createContentView then
     * adds neither the web view nor the progress bar.
     */
    private WebView createWebView() {
        try {
            WebView result = new WebView(getActivityContext());
            result.getSettings().setJavaScriptEnabled(true);

            result.loadUrl(newsConfig.url);

            result.setWebViewClient(new WebViewClient(){

                // Returning false lets the WebView load every link and redirect itself instead of
                // passing it on.
                private boolean shouldOverrideLink(String s) {
                    return false;
                }

                // Clears loading and hides the spinner, then logs the error. If the window still
                // exists, it builds a message such as the localized "CannotDisplayNews" followed
                // by ": 404 - Not Found", adds a trailing period when missing, and queues the
                // alert through queueActivityRun.
                private void showError(final String error) {
                    loading = false;
                    updateProgressVisibility();

                    if (AppUtils.isNotEmpty(error)) {
                        AppLog.logFormatted("NewsActivity onReceivedError", "error, %s", error);
                    }
                    else {
                        AppLog.log("NewsActivity onReceivedError");
                    }

                    if (getWindow() != null) {
                        String msg = AppUtils.localize("CannotDisplayNews");
                        if (AppUtils.isNotEmpty(error)) {
                            msg += AppUtils.format(": %s", error);
                        }

                        if (!msg.endsWith(".")) {
                            msg += ".";
                        }

                        final String message = msg;
                        queueActivityRun(new ActivityRunAction() {

                            @Override
                            void run(MeterBaseActivity baseActivity) {
                                AppAlertDialog dialog = new AppAlertDialog(baseActivity);

                                dialog.setTitle(AppUtils.localize("News"));
                                dialog.setMessage(message);
                                dialog.setPositiveLabel(AppUtils.localize("OK"));

                                dialog.show();
                            }
                        });
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loading = false;
                    updateProgressVisibility();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showError(description);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // This callback fires for failed HTTP responses on any resource the page
                    // loads, not only the main document. A status of 404 with the reason "Not
                    // Found" produces "404 - Not Found".
                    showError(AppUtils.format("%s - %s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase()));
                }

                // This older String overload and the API 24 request overload below both send the
                // URL to shouldOverrideLink, so both behave the same.
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideLink(url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    showError(error.getDescription().toString());
                }

                @TargetApi(24)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideLink(request.getUrl().toString());
                }
            });

            return result;

        }
        catch (Exception e) {
            AppUtils.showError(getActivityContext(), e);
        }
        return null;
    }

    /**
     * progressBar exists only when the web view was created, hence the null check.
     */
    private void updateProgressVisibility() {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the spinner in line with the loading flag that onContentReady set before the activity
     * started.
     */
    @Override
    void markStarted() {
        super.markStarted();
        updateProgressVisibility();
        AppUtils.onActivityStarted();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.localize("Done"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Records the current news id and time so that isLaunchNewsDue and isDoneNewsDue
                // turn false for this id.
                newsConfig.markShown();

                // Only a modal presentation closes here; otherwise the page stays open after
                // marking.
                if (isModal()) {
                    finish();
                }
                return true;
            }
        });
        return true;
    }

    // Forwarded WebView life cycle events:

    private WebView webView;

    @Override
    protected void onDestroy() {
        newsConfig = null;

        // Releases the dialog helper and destroys the WebView, then clears both references before
        // the base teardown.
        if (helper != null) {
            helper.safeRelease();
            helper = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes the pause on to the WebView; the resume below does the same.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    View createContentView() {
        final SafeFrameLayout result = new SafeFrameLayout(getActivityContext());
        // When web content is unsupported, an empty frame is returned and no spinner is shown.
        if (AppUtils.isWebSupported()) {
            webView = createWebView();
            if (webView != null) {
                FrameLayout.LayoutParams flp;

                flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                result.addView(webView, flp);

                progressBar = new ProgressBar(getActivityContext());

                flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                flp.gravity = Gravity.CENTER;
                result.addView(progressBar, flp);
            }
        }
        return result;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        if (AppUtils.isNotEmpty(newsConfig.title)) {
            setTitle(newsConfig.title);
        }
        // Set after the view is built; the spinner appears once markStarted calls
        // updateProgressVisibility.
        loading = true;
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        newsConfig = new NewsConfig();
    }

}
