/*
 * Shows the upgrade page in a WebView that POSTs a JSON body to the upgrade URL, holding analytics
 * values, the feature, the dismissal kind and any purchase data. A progress bar shows while the
 * page or the products are still loading. Links the page opens are intercepted: dismiss finishes
 * the activity, while purchase and other app commands go into pendingAction. launchAction runs
 * that command either at once or, in modal mode, from markStopped after the activity has finished.
 * onPageFinished and the product-loaded notification both call sendPurchase, which pushes purchase
 * data into the page only once both events have happened, and at most once. In modal mode, a check
 * after page load finishes the activity if the page did not report that it loaded.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeFragment extends ObservingFragment
{
    private SafeFrameLayout container;
    private WebView webView;
    private BillingManager storeObserver;
    private ValueSink notificationListener;
    private ProgressBar progressBar;
    /**
     * True from onCreate until the page finishes loading or reports an error.
     */
    private boolean loading;
    /**
     * True while the product load started in onCreate is outstanding; a purchase link that arrives
     * meanwhile waits behind purchaseDialog.
     */
    private boolean awaitingProducts;
    /**
     * Set once purchase data has been pushed to the page, or set in advance for the setup welcome
     * features so that it is never pushed.
     */
    private boolean purchaseSent;
    /**
     * URL of the last intercepted app command; it is cleared when launchAction runs it, when a
     * purchase finds products not loaded, and on destroy.
     */
    private String pendingAction;
    private AppAlertDialog2 purchaseDialog;

    /**
     * Called whenever loading or awaitingProducts changes; the bar stays until both are false.
     */
    private void updateProgressVisibility()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(loading || awaitingProducts ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pairs the upgrade URL with the POST body sent to it.
     */
    private static class UpgradeRequest
    {
        private final String url;
        private final byte[] body;

        UpgradeRequest(String url, byte[] body)
        {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Completes a stored purchase command once product loading has ended, whether it succeeded or
     * failed. With products loaded, a modal fragment only finishes the activity and leaves the
     * command for markStopped's launchAction, while a non-modal one runs it now. If products are
     * not loaded, an alert is shown and the command is dropped. Does nothing when no command is
     * pending.
     */
    private void handleRestore()
    {
        if (pendingAction == null)
        {
            return;
        }

        if (Product.isLoaded())
        {
            if (isModal())
            {
                if (getActivity() != null)
                {
                    getActivity().finish();
                }
            }
            else
            {
                launchAction();
            }
        }
        else
        {
            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(AppUtils.localize("LoadAvailablePurchasesFailedTitle"));
            dialog.setMessage(AppUtils.localize("LoadAvailablePurchasesFailedMessage"));
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();

            pendingAction = null;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void checkWebPageLoaded()
    {
        // Only modal screens are checked and closed when the page fails to report that it loaded.
        if (webView != null && isModal())
        {
            try
            {
                // Any result that does not trim to 1, including null, closes the screen.
                webView.evaluateJavascript("lantezaWebPageLoaded", new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String result)
                    {
                        if (result == null || !AppUtils.trim(result).equals("1"))
                        {
                            closeFragment();
                        }
                    }
                });
            }
            catch (IllegalStateException ex)
            {
                AppLog.logFormatted("UpgradeFragment checkWebPageLoaded", "exception, %s", ex.toString());
                // The fallback passes the flag to onData on the object registered as android in
                // createWebView, and onData applies the same test.
                webView.loadUrl("javascript:android.onData(lantezaWebPageLoaded)");
            }
        }
    }

    static final class UpgradeArguments extends ObservingFragment.DialogArgs
    {
        UpgradeArguments()
        {
            super();
        }

        UpgradeArguments(Bundle bundle)
        {
            super(bundle);
        }

        String getDismissalKind()
        {
            String result = this.bundle.getString(key("dismissalKind"));
            // Defaults to none when the bundle holds no dismissal kind.
            if (result == null)
            {
                result = "none";
            }
            return result;
        }

        Feature getFeature()
        {
            // Defaults to Feature.None when no feature id was stored.
            return Feature.fromId(this.bundle.getInt(key("featureID"), Feature.None.getId()));
        }

        void setDismissalKind(String source)
        {
            this.bundle.putString(key("dismissalKind"), source);
        }

        void setFeature(Feature feature)
        {
            this.bundle.putInt(key("featureID"), feature.getId());
        }
    }

    static void logInit()
    {
        AppLog.logMessage("UpgradeFragment init");
    }

    static void terminate()
    {
    }

    /**
     * Finishes the host activity; does nothing once the fragment is detached.
     */
    private void closeFragment()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.finish();
        }
    }

    private String getSource()
    {
        UpgradeArguments args = new UpgradeArguments(getArguments());
        return args.getDismissalKind();
    }

    private Feature getFeature()
    {
        UpgradeArguments args = new UpgradeArguments(getArguments());
        return args.getFeature();
    }

    /**
     * Builds the upgrade URL and the JSON body. A missing instance id becomes empty, which also
     * drops the app-instance-id parameter. For example, lang en and id abc give
     * ?lang=en&app-instance-id=abc&product=...&hash=..., while an empty id gives
     * ?lang=en&product=...&hash=... . The hash is HashUtils.createToken applied to the id and a
     * fixed string.
     */
    private static UpgradeRequest buildRequest(Feature feature, String source)
    {
        byte[] body = null;

        String userId = AppUtils.appInstanceId;
        if (userId == null)
        {
            userId = "";
        }

        String product = AppUtils.getProductName();

        String values = new String(new char[] {
            'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
        });

        String hash = HashUtils.createToken(userId, values);

        String lang = LocaleHelper.getSupportedLanguage();
        String extra = (userId.length() > 0 ? AppUtils.format("&app-instance-id=%s", userId) : "");

        String url = AppUtils.format("https://%s/upgrade/?lang=%s%s&product=%s&hash=%s", AppUtils.serverHost(), lang, extra, product, hash);

        // The feature, navBarIsBlack and dismissalKind entries are added to the map returned by
        // collectStats before it becomes the JSON body.
        Map<String, String> data = AnalyticsTracker.collectStats();
        data.put("feature", FeatureGate.featureKey(feature));

        // Either a black navigation bar or dark mode sets navBarIsBlack to 1; otherwise the key is
        // absent.
        if (AppUtils.isNavBarBlack())
        {
            data.put("navBarIsBlack", "1");
        }
        else if (AppUtils.isDarkMode())
        {
            data.put("navBarIsBlack", "1");
        }

        data.put("dismissalKind", source);

        JSONObject jo = new JSONObject(data);

        // Purchase data is included only after products have loaded, and only when the built
        // object is not empty.
        if (Product.isLoaded())
        {
            JSONObject purchaseObj = PurchaseManager.buildPurchaseJson();
            if (purchaseObj.length() > 0)
            {
                try { jo.put("purchase", purchaseObj); } catch (JSONException ex) {}
            }
        }

        body = AppUtils.toBytes(jo.toString());

        return new UpgradeRequest(url, body);
    }

    // Web view.

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Feature feature, String source)
    {
        // Returns null if the body is null or setup throws; onCreateView then adds neither a web
        // view nor a progress bar.
        UpgradeRequest request = buildRequest(feature, source);
        byte[] postData = request.body;

        WebView result = null;

        if (postData != null)
        {
            try
            {
                WebView webView = new WebView(getActivityContext());

                WebSettings webSettings = webView.getSettings();
                // JavaScript is needed for the loaded-flag check and for sendPurchase's script.
                webSettings.setJavaScriptEnabled(true);

                webView.postUrl(request.url, postData);

                webView.setWebViewClient(new WebViewClient()
                {
                    // Ends loading and logs the error. If the fragment still has an activity with
                    // a window, it shows an alert: the localized text plus ": " and the error,
                    // ending with a period. An HTTP 404 gives the localized text followed by ":
                    // 404 - Not Found.".
                    private void showError(String error)
                    {
                        loading = false;
                        updateProgressVisibility();

                        if (AppUtils.isNotEmpty(error))
                        {
                            AppLog.logFormatted("UpgradeActivity onReceivedError", "error, %s", error);
                        }
                        else
                        {
                            AppLog.log("UpgradeActivity onReceivedError");
                        }

                        // Stops the alert from being built after the fragment has lost its
                        // activity or window.
                        if (getActivity() == null || getActivity().getWindow() == null)
                        {
                            return;
                        }

                        String message = AppUtils.localize("UpgradeCannotDisplay");
                        if (AppUtils.isNotEmpty(error))
                        {
                            message = message.concat(AppUtils.format(": %s", error));
                        }

                        // Keeps a message that already ends in a period from getting a second one.
                        if (!message.endsWith("."))
                        {
                            message = message.concat(".");
                        }

                        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                        dialog.setTitle(AppUtils.localize("EliteTitle"));
                        dialog.setMessage(message);
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                    }

                    // Returns true for URLs the fragment handles itself, which stops the WebView
                    // from loading them; any other URL loads normally. The appCmdDismiss and
                    // appCmdPurchase tests must come before the general appCmd test, because both
                    // of those strings contain appCmd.
                    private boolean handleUrl(String url)
                    {
                        boolean result = false;
                        if (url.contains("appCmdDismiss"))
                        {
                            result = true;
                            closeFragment();
                        }
                        else if (url.contains("appCmdPurchase"))
                        {
                            result = true;
                            pendingAction = url;

                            // While products are still loading, the purchase waits behind a
                            // dialog. onProductsLoaded or onProductsFailed releases that dialog
                            // and then calls handleRestore.
                            if (awaitingProducts)
                            {
                                // Display "purchase" spinner...
                                purchaseDialog = new AppAlertDialog2(getActivityContext());
                                purchaseDialog.setTitle(AppUtils.localize("UpgradePurchase"));
                                purchaseDialog.show();
                            }
                            else
                            {
                                handleRestore();
                            }
                        }
                        else if (url.contains("appTab") || url.contains("appCmd"))
                        {
                            result = true;
                            pendingAction = url;
                            // Modal screens finish first and run the command later from
                            // markStopped; other screens run it now.
                            if (isModal())
                            {
                                closeFragment();
                            }
                            else
                            {
                                launchAction();
                            }
                        }

                        return result;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // Clearing loading lets sendPurchase proceed if products have also loaded.
                        loading = false;
                        updateProgressVisibility();

                        sendPurchase();
                        // Passes showDialog the value 7.0 and a callback that runs
                        // checkWebPageLoaded.
                        showDialog(7.0, new DelayedRunner.Callback()
                        {
                            @Override
                            void invoke(Object param)
                            {
                                checkWebPageLoaded();
                            }
                        });
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {
                        // A failed favicon request is ignored, so it cannot raise an alert for a
                        // page that otherwise works.
                        if (!failingUrl.contains("favicon.ico"))
                        {
                            showError(description);
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
                    {
                        if (!request.getUrl().toString().contains("favicon.ico"))
                        {
                            String status = AppUtils.format("%s - %s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
                            showError(status);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        return handleUrl(url);
                    }

                    // Android calls this request-based overload from API 24 on and the string
                    // overload on older versions; both go through handleUrl, so the same links are
                    // intercepted.
                    @TargetApi(24)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        return handleUrl(request.getUrl().toString());
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                    {
                        if (!request.getUrl().toString().contains("favicon.ico"))
                        {
                            showError(error.getDescription().toString());
                        }
                    }
                });

                // Exposed to page script as android; onData gives the fallback path in
                // checkWebPageLoaded the same rule of 1 or close.
                webView.addJavascriptInterface(new Object()
                {
                    @JavascriptInterface
                    public void onData(String result)
                    {
                        if (result == null || !AppUtils.trim(result).equals("1"))
                        {
                            closeFragment();
                        }
                    }
                }, "android");
                result = webView;
            }
            catch (Exception ex)
            {
                AppUtils.showError(getActivityContext(), ex);
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Routes the two product notifications to their handlers; onDestroy unsubscribes this
        // listener.
        notificationListener = new ValueSink()
        {
            @Override
            public void put(String name, Object context)
            {
                switch (name)
                {
                    case "ProductLoadProductDataSucceededNotification":
                        onProductsLoaded();
                        break;

                    case "ProductLoadProductDataFailedNotification":
                        onProductsFailed();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", notificationListener);
        NotificationCenter.subscribe("ProductLoadProductDataFailedNotification", notificationListener);

        // Cleared by onPageFinished or showError.
        loading = true;

        if (AppUtils.isWebSupported())
        {
            storeObserver = new BillingManager(getActivityContext());

            // Starts a product load only when products are not already loaded, and sets
            // awaitingProducts so the spinner stays until a result notification arrives.
            if (!purchaseSent && !Product.isLoaded())
            {
                awaitingProducts = true;
                Product.loadProducts(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Feature feature = getFeature();
        // Setup welcome flows count the purchase as already sent, so sendPurchase never pushes it
        // into their page.
        purchaseSent = (feature == Feature.SetupWelcomeFree || feature == Feature.SetupWelcomeElite);

        container = new SafeFrameLayout(getActivityContext());

        if (AppUtils.isWebSupported())
        {
            webView = createWebView(feature, getSource());
            if (webView != null)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                container.addView(webView, params);

                params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                // Added after the web view, so the FrameLayout draws it on top, centered.
                progressBar = new ProgressBar(getActivityContext());
                container.addView(progressBar, params);
            }
        }

        return container;
    }

    @Override
    public void onDestroy()
    {
        // Tears down the container views, the WebView, the billing connection and the notification
        // subscription, then drops any pending command and any open purchase dialog.
        if (container != null)
        {
            container.removeAllViews();
            container = null;
        }

        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }

        if (storeObserver != null)
        {
            storeObserver.endConnection();
            storeObserver = null;
        }

        if (notificationListener != null)
        {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        pendingAction = null;

        if (purchaseDialog != null)
        {
            purchaseDialog.safeRelease();
            purchaseDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Pushes purchase JSON into the page once. It needs a web view, a finished page load and
     * loaded products, so both onPageFinished and onProductsLoaded call it, and whichever comes
     * last sends the data.
     */
    @SuppressLint("ObsoleteSdkInt")
	private void sendPurchase()
    {
        if (purchaseSent)
        {
            return; // Already sent.
        }

        if (webView == null || loading || !Product.isLoaded())
        {
            return; // Not ready.
        }

        // The script calls the page's update function only if the page defines it, so a page
        // without it is left unchanged.
        String script = AppUtils.format("if (typeof LantezaPurchaseUpdate == 'function') {var lantezaPurchase = %s; var systemName = 'Android'; LantezaPurchaseUpdate(lantezaPurchase);}",
            PurchaseManager.getPurchaseJson());

        try
        {
            webView.evaluateJavascript(script, null);
        }
        catch (IllegalStateException ex)
        {
            // When evaluateJavascript throws IllegalStateException, the same script runs through a
            // javascript: URL instead.
            AppLog.logFormatted("UpgradeFragment sendPurchase", "exception, %s", ex.toString());
            webView.loadUrl("javascript:" + script);
        }

        // Marked as sent after either path, so later calls return at the first check.
        purchaseSent = true;
    }

    @Override
    void markResumed()
    {
        super.markResumed();

        // The analytics events and the unsupported notice fire only once the fragment has been
        // created.
        if (this.isCreated())
        {
            TapstreamHelper.logEvent("upgrade-show");
            Bundle bundle = new Bundle();
            bundle.putInt("upgrade_feature", getFeature().getId());
            Analytics.logEventWithParams("ab_upgrade_show", bundle);

            if (!AppUtils.isWebSupported())
            {
                AppUtils.showUnsupportedNotice(getActivityContext());
            }
        }
    }

    @Override
    void markStopped()
    {
        super.markStopped();

        // Runs a command left pending by a modal screen that finished itself in handleRestore or
        // handleUrl.
        launchAction();
    }

    @Override
    void markPaused()
    {
        super.markPaused();

        updateProgressVisibility();
        AppUtils.resetScreenState();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resumes the WebView together with the fragment.
        if (webView != null)
        {
            webView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pauses the WebView together with the fragment.
        if (webView != null)
        {
            webView.onPause();
        }
    }

    /**
     * Releases the waiting dialog, hides the spinner if the page has also finished, sends purchase
     * data, and then completes any pending purchase command.
     */
    private void onProductsLoaded()
    {
        if (purchaseDialog != null)
        {
            purchaseDialog.safeRelease();
            purchaseDialog = null;
        }

        awaitingProducts = false;
        updateProgressVisibility();

        sendPurchase();
        handleRestore();
    }

    /**
     * Does the same cleanup as a successful load but skips the purchase push; handleRestore then
     * finds products not loaded and shows the failure alert if a command is pending.
     */
    private void onProductsFailed()
    {
        if (purchaseDialog != null)
        {
            purchaseDialog.safeRelease();
            purchaseDialog = null;
        }

        awaitingProducts = false;
        updateProgressVisibility();

        handleRestore();
    }

    /**
     * Clears pendingAction before dispatching, so a later call, such as from markStopped, does not
     * run the same command again.
     */
    private void launchAction()
    {
        if (pendingAction != null)
        {
            String action = pendingAction;
            pendingAction = null;
            Feature feature = getFeature();
            MeterApplication.handleUrlCommand(action, feature, getActivity(), storeObserver);
        }
    }
}
