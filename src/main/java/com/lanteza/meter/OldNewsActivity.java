/*
 * Shows a news web page fetched by POSTing usage statistics to the news server, and turns special
 * links in that page into app actions such as dismissing, opening a tab or starting a purchase.
 * onBeforeCreate reads the flash and dismissal extras that createContentView needs to build the
 * request. onContentReady then subscribes to product-load notifications and starts loading
 * products. The loading and purchaseInProgress flags are shared by the WebView callbacks and the
 * product handlers; together they drive the progress spinner and decide when purchase data can be
 * pushed into the page. A purchase or command link is parked in pendingPurchaseUrl and handled
 * either at once or, on a modal screen, when the screen stops.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OldNewsActivity extends MeterBaseActivity {
    /**
     * Read from the intent and sent in the request body under the key dismissalKind.
     */
    private String dismissalKind;
    /**
     * Comes from the intent; in flash mode, load errors are logged but no alert is shown.
     */
    private boolean isFlash;
    /**
     * Set in onContentReady and cleared when the page finishes or fails. While it is set, the
     * spinner shows and sendPurchaseUpdate holds back.
     */
    private boolean loading;
    /**
     * True while a product load started in onContentReady is still running; a purchase link tapped
     * during that time shows a waiting dialog instead of going ahead.
     */
    private boolean purchaseInProgress;
    /**
     * Set once purchase data has been injected, so the page receives it at most once.
     */
    private boolean purchaseSent;
    /**
     * Link URL waiting to be passed to handleUrlCommand. It is cleared just before it is handled,
     * when loading products fails, and on destroy.
     */
    private String pendingPurchaseUrl;
    private ProgressBar progressBar;
    /**
     * Waiting dialog shown when a purchase link is tapped before products have loaded; either load
     * handler releases it.
     */
    private AppAlertDialog2 purchaseDialog;
    private WebView webView;
    /**
     * Billing connection passed to handleUrlCommand. It is created only when a network is
     * available and is closed in onDestroy.
     */
    private BillingManager productLoader;
    private ValueSink notificationListener;

    /**
     * Handles a parked purchase link once product data has been tried. With products loaded, a
     * modal screen finishes and leaves the URL for markStopped, while a full screen opens it now.
     * Without products, an alert reports that loading failed and the link is dropped.
     */
    private void retryPendingPurchase() {
        if (this.pendingPurchaseUrl == null) return;
        if (Product.isLoaded()) {
            if (isModal()) {
                finish();
            } else {
                openPendingPurchase();
            }
        } else {
            AppAlertDialog alert = new AppAlertDialog(getActivityContext());
            alert.setTitle(AppUtils.localize("LoadAvailablePurchasesFailedTitle"));
            alert.setMessage(AppUtils.localize("LoadAvailablePurchasesFailedMessage"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.show();
            this.pendingPurchaseUrl = null;
        }
    }

    @SuppressLint({"ObsoleteSdkInt"})
    private void checkWebPageLoaded() {
        if (isModal()) {
            try {
                // evaluateJavascript returns the value as a JSON string, which is why it is
                // unquoted before being compared with "1".
                webView.evaluateJavascript("lantezaWebPageLoaded", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value != null) {
                            if (AppUtils.unquote(value).equals("1")) return;
                        }
                        OldNewsActivity.this.closeNews();
                    }
                });
            } catch (IllegalStateException e) {
                AppLog.logFormatted("NewsActivity checkWebPageLoaded", "exception, %s", e.toString());
                // Fallback when evaluateJavascript throws: this javascript: URL passes the
                // variable to the android bridge's onData, which applies the same "1" check.
                webView.loadUrl("javascript:android.onData(lantezaWebPageLoaded)");
            }
        }
    }

    private void closeNews() {
        finish();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private WebView createWebView(boolean isFlash, boolean dataUsed, String dismissalKind) {
        NewsRequest request = buildNewsRequest(isFlash, dataUsed, dismissalKind);
        if (request.body == null) return null;
        try {
            WebView wv = new WebView(getActivityContext());
            wv.getSettings().setJavaScriptEnabled(true);
            wv.postUrl(request.url, request.body);
            wv.setWebViewClient(new WebViewClient() {
                // Shared handler for every load-error callback. It always stops the spinner and
                // logs, but shows an alert only outside flash mode and while the window exists.
                // The alert is queued through queueActivityRun; for example, an HTTP error "404 -
                // Not Found" gives the localized CannotDisplayNews text followed by ": 404 - Not
                // Found.".
                private void showError(String error) {
                    loading = false;
                    updateProgressVisibility();
                    if (AppUtils.isNotEmpty(error)) {
                        AppLog.logFormatted("NewsActivity onReceivedError", "error, %s", error);
                    } else {
                        AppLog.log("NewsActivity onReceivedError");
                    }
                    if (OldNewsActivity.this.isFlash || getWindow() == null) return;
                    String message = AppUtils.localize("CannotDisplayNews");
                    if (AppUtils.isNotEmpty(error)) {
                        message = message + AppUtils.format(": %s", error);
                    }
                    // A period is added only when the message does not already end with one.
                    if (!message.endsWith(".")) {
                        message = message + ".";
                    }
                    final String alertMessage = message;
                    MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                        @Override
                        void run(MeterBaseActivity activity) {
                            AppAlertDialog alert = new AppAlertDialog(activity);
                            alert.setTitle(AppUtils.localize("News"));
                            alert.setMessage(alertMessage);
                            alert.setPositiveLabel(AppUtils.localize("OK"));
                            alert.show();
                        }
                    });
                }

                // Returns true for app links so that the WebView does not navigate to them, and
                // false so that any other URL loads normally. The checks run in this order because
                // appCmdDismiss and appCmdPurchase both contain appCmd and would otherwise be
                // caught by the general branch.
                private boolean handleUrl(String url) {
                    if (url.contains("appCmdDismiss")) {
                        closeNews();
                    } else if (url.contains("appCmdPurchase")) {
                        pendingPurchaseUrl = url;
                        // While products are still loading, a waiting dialog is shown;
                        // onProductLoadSucceeded or onProductLoadFailed later releases it and
                        // calls retryPendingPurchase.
                        if (purchaseInProgress) {
                            purchaseDialog = new AppAlertDialog2(getActivityContext());
                            purchaseDialog.setTitle(AppUtils.localize("UpgradeTitle"));
                            purchaseDialog.show();
                        } else {
                            retryPendingPurchase();
                        }
                    } else if (url.contains("appTab") || url.contains("appCmd")) {
                        pendingPurchaseUrl = url;
                        // A modal screen closes and lets markStopped pass the URL on, while a full
                        // screen handles it at once.
                        if (isModal()) {
                            closeNews();
                        } else {
                            openPendingPurchase();
                        }
                    } else {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Once the page is done, the spinner is cleared and purchase data is tried now
                    // that loading is false. The readiness check is then scheduled with a delay of
                    // 7.0.
                    loading = false;
                    updateProgressVisibility();
                    sendPurchaseUpdate();
                    scheduleCallback(7.0d, new DelayedRunner.Callback() {
                        @Override
                        void invoke(Object cookie) {
                            checkWebPageLoaded();
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showError(description);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    showError(AppUtils.format("%s - %s", error.getStatusCode(), error.getReasonPhrase()));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    showError(error.getDescription().toString());
                }

                // The two shouldOverrideUrlLoading overloads cover the older string form and the
                // API 24 request form; both lead to handleUrl.
                @Override
                @TargetApi(24)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }
            });
            // Exposed to page script under the name android. onData closes the screen unless it
            // receives "1", matching checkWebPageLoaded.
            wv.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onData(String updated) {
                    if (updated != null) {
                        if (AppUtils.unquote(updated).equals("1")) return;
                    }
                    OldNewsActivity.this.closeNews();
                }
            }, "android");
            return wv;
        } catch (Exception e) {
            AppUtils.showError(getActivityContext(), e);
            return null;
        }
    }

    /**
     * Ends the wait: releases the dialog, stops the spinner and passes any parked link to
     * retryPendingPurchase, which checks Product.isLoaded again.
     */
    private void onProductLoadFailed() {
        if (this.purchaseDialog != null) {
            this.purchaseDialog.safeRelease();
            this.purchaseDialog = null;
        }
        this.purchaseInProgress = false;
        updateProgressVisibility();
        retryPendingPurchase();
    }

    private void onProductLoadSucceeded() {
        if (this.purchaseDialog != null) {
            this.purchaseDialog.safeRelease();
            this.purchaseDialog = null;
        }
        this.purchaseInProgress = false;
        updateProgressVisibility();
        // Purchase data is sent before the parked link is handled; sendPurchaseUpdate still waits
        // if the page has not finished loading.
        sendPurchaseUpdate();
        retryPendingPurchase();
    }

    /**
     * Builds a POST to the news-1 endpoint. The boolean flags become 0 or 1; for example, isFlash
     * true and dataUsed false give flash=1&check=0. The app-instance-id parameter is added only
     * when an instance id exists, and a null id counts as empty. The body is the stats map as
     * JSON, with navBarIsBlack set to "1" in dark mode or with a black navigation bar, the
     * dismissal kind, and a purchase object when products are loaded and that object has entries.
     */
    private static NewsRequest buildNewsRequest(boolean isFlash, boolean dataUsed, String dismissalKind) {
        String deviceId = AppUtils.appInstanceId;
        if (deviceId == null) {
            deviceId = "";
        }
        String productId = AppUtils.getProductId();
        // The hash is derived from the instance id and goes into the query string next to it.
        String token = HashUtils.createToken(deviceId, "NEWS_HASH_SALT");
        String url = AppUtils.format("https://%s/news-1/?flash=%d&check=%d&lang=%s%s&product=%s&hash=%s&version=2", AppUtils.serverHost(), isFlash ? 1 : 0, dataUsed ? 1 : 0, LocaleHelper.getSupportedLanguage(), deviceId.length() > 0 ? AppUtils.format("&app-instance-id=%s", deviceId) : "", productId, token);
        Map<String, String> collectStats = AnalyticsTracker.collectStats();
        if (AppUtils.isDarkMode()) {
            collectStats.put("navBarIsBlack", "1");
        } else if (AppUtils.isNavBarBlack()) {
            collectStats.put("navBarIsBlack", "1");
        }
        collectStats.put("dismissalKind", dismissalKind);
        JSONObject json = new JSONObject(collectStats);
        if (Product.isLoaded()) {
            JSONObject purchaseJson = PurchaseManager.buildPurchaseJson();
            if (purchaseJson.length() > 0) {
                try {
                    json.put("purchase", purchaseJson);
                } catch (JSONException e) {
                }
            }
        }
        return new NewsRequest(url, AppUtils.toBytes(json.toString()));
    }

    /**
     * Clears the field before passing the URL on, so the same link is handled only once even when
     * this runs again from markStopped.
     */
    private void openPendingPurchase() {
        if (this.pendingPurchaseUrl != null) {
            String url = this.pendingPurchaseUrl;
            this.pendingPurchaseUrl = null;
            MeterApplication.handleUrlCommand(url, Feature.News, this, this.productLoader);
        }
    }

    @SuppressLint({"ObsoleteSdkInt"})
    private void sendPurchaseUpdate() {
        if (!this.purchaseSent && this.webView != null && !this.loading) {
            if (Product.isLoaded()) {
                String script = AppUtils.format("if (typeof LantezaPurchaseUpdate == 'function') {var lantezaPurchase = %s; var systemName = 'Android'; LantezaPurchaseUpdate(lantezaPurchase);}", PurchaseManager.getPurchaseJson());
                try {
                    this.webView.evaluateJavascript(script, null);
                } catch (IllegalStateException e) {
                    AppLog.logFormatted("NewsActivity sendPurchase", "exception, %s", e.toString());
                    // Same fallback as in checkWebPageLoaded for when evaluateJavascript throws.
                    this.webView.loadUrl("javascript:" + script);
                }
                this.purchaseSent = true;
            }
        }
    }

    /**
     * Stores the current time as UTC in newsReadTime of the meter row with key 1, then resets the
     * cached statement so it can be reused.
     */
    private static void recordNewsRead() {
        SqlStatement stmt = SqlStatement.getCached("UPDATE meter SET newsReadTime=? WHERE key=1");
        stmt.bindUtcDate(TimePoint.now());
        stmt.stepWithLogging(false);
        stmt.resetAndDeactivate();
    }

    private void updateProgressVisibility() {
        if (this.progressBar != null) {
            // 0 and 8 are View.VISIBLE and View.GONE, so the spinner shows while either the page
            // or the products are loading.
            this.progressBar.setVisibility((this.loading || this.purchaseInProgress) ? 0 : 8);
        }
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        // Only when a resume is pending: logs the show events, records the read time and warns
        // when there is no network.
        if (isResumePending()) {
            TapstreamHelper.logEvent("news-show");
            Analytics.logEvent("ab_news_show");
            recordNewsRead();
            if (!AppUtils.isNetworkAvailable()) {
                AppUtils.showNoNetworkAlert(getActivityContext());
            }
        }
    }

    @Override
    final void markStopped() {
        super.markStopped();
        // This is the point at which a link parked by a modal close is finally acted on.
        openPendingPurchase();
    }

    @Override
    final void markStarted() {
        super.markStarted();
        updateProgressVisibility();
        AppUtils.onActivityStarted();
    }

    @Override
    protected void onDestroy() {
        // Closes billing, stops listening for product notifications, drops any parked link so it
        // is not handled later, and releases the waiting dialog.
        if (this.productLoader != null) {
            this.productLoader.endConnection();
            this.productLoader = null;
        }
        if (this.notificationListener != null) {
            NotificationCenter.unsubscribeAll(this.notificationListener);
            this.notificationListener = null;
        }
        this.pendingPurchaseUrl = null;
        if (this.purchaseDialog != null) {
            this.purchaseDialog.safeRelease();
            this.purchaseDialog = null;
        }
        super.onDestroy();
    }

    @Override
    final View createContentView() {
        // Without a network, the screen stays an empty frame with no WebView and no spinner.
        ViewGroup layout = new SafeFrameLayout(getActivityContext());
        if (AppUtils.isNetworkAvailable()) {
            // dataUsed is always false here, so the request carries check=0.
            this.webView = createWebView(this.isFlash, false, this.dismissalKind);
            if (this.webView != null) {
                FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layout.addView(this.webView, webParams);
                FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                progressParams.gravity = Gravity.CENTER;
                this.progressBar = new ProgressBar(getActivityContext());
                layout.addView(this.progressBar, progressParams);
            }
        }
        if (isModal()) {
            // Modal screens drop the toolbar; they can close through the page's dismiss link or
            // the readiness checks.
            setShowToolbar(false);
        }
        return layout;
    }

    @Override
    final void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("News"));
        // One listener receives both product notifications and dispatches on the notification
        // name; it is unsubscribed in onDestroy.
        this.notificationListener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                if (name.equals("ProductLoadProductDataSucceededNotification")) {
                    OldNewsActivity.this.onProductLoadSucceeded();
                } else if (name.equals("ProductLoadProductDataFailedNotification")) {
                    OldNewsActivity.this.onProductLoadFailed();
                }
            }
        };
        NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", this.notificationListener);
        NotificationCenter.subscribe("ProductLoadProductDataFailedNotification", this.notificationListener);
        this.loading = true;
        if (AppUtils.isNetworkAvailable()) {
            this.productLoader = new BillingManager(getActivityContext());
            // Products are loaded only when they are not already loaded and no purchase data has
            // been sent. purchaseInProgress then holds back purchase links until a load
            // notification arrives.
            if (!this.purchaseSent && !Product.isLoaded()) {
                this.purchaseInProgress = true;
                Product.loadProducts(false);
            }
        }
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        NewsIntentArgs args = new NewsIntentArgs(getIntent());
        this.isFlash = args.isFlashExtra();
        this.dismissalKind = args.getDismissalKind();
    }

    /**
     * Holds the URL and the POST body of the news request.
     */
    private static class NewsRequest {
        private final String url;
        private final byte[] body;

        NewsRequest(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    static final class NewsIntentArgs extends MeterBaseActivity.ActivityIntentExtras {
        NewsIntentArgs(Intent intent) {
            super(intent);
        }

        String getDismissalKind() {
            // Returns null when the extra is absent.
            return getIntent2().getStringExtra(prefixedKey("dismissalKind"));
        }

        boolean isFlashExtra() {
            return getIntent2().getBooleanExtra(prefixedKey("isFlash"), false);
        }
    }
}
