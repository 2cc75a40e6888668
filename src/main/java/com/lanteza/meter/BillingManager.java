/*
 * Buys, restores and records store purchases for the app through the Play Billing client. A shared
 * static instance is created lazily when the app becomes active and product data is loaded, and it
 * then asks the store for owned subscriptions. Each purchase returned by that query or by a
 * purchase flow goes through processPurchases, which checks state and signature, adds a receipt to
 * the matching Product, stores new ones in the androidPurchase table and acknowledges them. Every
 * store call first passes through ensureConnected, which opens the connection on demand. init must
 * run before a deferred restore, because it creates the listener that the restore subscribes for
 * the product-load notification.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Each object owns one BillingClient; the static members hold the instance and listener used for
 * automatic restore on activation.
 */
final class BillingManager {

    /**
     * Set true only in a successful setup callback and cleared on setup failure or service
     * disconnect; ensureConnected reads it to skip startConnection.
     */
    private boolean connected;
    /**
     * Cleared by endConnection, and every task checks it for null, so calls after the connection
     * is ended do nothing.
     */
    private BillingClient billingClient;

    /**
     * Shared instance used only for automatic restore; created lazily on activation or product
     * load and cleared by destroy.
     */
    private static BillingManager instance;

    /**
     * Created by init and reused for both the activation and product-load notifications; null
     * before init and after destroy.
     */
    private static ValueSink notificationListener;

    /**
     * The listener receives the outcome of purchase flows started by launchBillingFlow, so success
     * and failure of a purchase are decided here rather than in launchBillingFlow.
     */
    BillingManager(Context context) {
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // A successful flow is reprocessed, and processPurchases may turn OK into
                    // ITEM_UNAVAILABLE; a fresh BillingResult is built so any dialog shows the
                    // processed code instead of the store's.
                    if (purchases != null && purchases.size() > 0) {
                        responseCode = processPurchases(purchases, true);
                        billingResult = buildBillingResult(responseCode);
                    } else {
                        AppLog.logWithTag("BillingManager onPurchasesUpdated", "no purchases");
                        // An OK result with no purchases is treated as item unavailable so the
                        // user still sees an error.
                        responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                        billingResult = buildBillingResult(responseCode);
                    }
                } else {
                    AppLog.logFormatted("BillingManager onPurchasesUpdated", "error, %s",
                            describeResult(billingResult));
                }

                // Store errors keep their original result, including its debug message;
                // reportError drops USER_CANCELED, so a cancelled flow shows nothing.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    reportError(billingResult);
                }
            }
        };

        billingClient = BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }


    /**
     * Called for the activation notification subscribed in init.
     */
    static void onAppBecameActive() {
        autoRestorePurchases();
    }


    private static void autoRestorePurchases() {
        // Restore is skipped entirely when billing is switched off or not available on the device.
        if (AppUtils.billingDisabled || !AppUtils.isBillingAvailable()) {
            return;
        }

        // Purchases can only be matched to products (Product.findBySuffix in processPurchases)
        // after product data is loaded, so otherwise the restore waits for the load notification.
        if (Product.isLoaded()) {
            if (instance == null) {
                instance = new BillingManager(MeterApplication.getContext());
            }

            // Only errors are logged here; a successful restore relies on processPurchases for its
            // effects, and onSuccess keeps its empty default.
            instance.queryActiveSubscriptions(new ResultCallback() {
                @Override
                void onError(BillingResult billingResult) {
                    AppLog.logFormatted("BillingManager autoRestorePurchases", "error, %s",
                            describeResult(billingResult));
                }
            });
        } else {
            // Restore once the product data has been loaded
            NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification",
                    notificationListener);

            // When loading succeeds, the handler in init unsubscribes itself and runs the same
            // subscription query.
            Product.loadProducts(true);
        }
    }


    /**
     * Picks the base64 RSA public key for the current app type; a type not listed leaves the key
     * null, and verifySignature then returns false for every purchase.
     */
    private static String getPublicKey() {
        String key = null;
        switch (AppUtils.getAppType()) {
            case Run:
                key = "YOUR_RUN_BASE64_PUBLIC_KEY";
                break;
            case Walk:
                key = "YOUR_WALK_BASE64_PUBLIC_KEY";
                break;
            case Cycle:
                key = "YOUR_CYCLE_BASE64_PUBLIC_KEY";
                break;
            case Run5K:
                key = "YOUR_RUN5K_BASE64_PUBLIC_KEY";
                break;
        }
        return key;
    }


    /**
     * The listener handles two notification names: activation, subscribed here, and product load,
     * subscribed later by autoRestorePurchases.
     */
    static void init() {
        AppLog.logMessage("BillingManager init");

        NotificationCenter.subscribe("ABApplicationDidBecomeActiveNotification",
                notificationListener = new ValueSink() {
                    @Override
                    public void put(String name, Object object) {
                        switch (name) {
                            case "ABApplicationDidBecomeActiveNotification":
                                onAppBecameActive();
                                break;
                            case "ProductLoadProductDataSucceededNotification":
                                // Unsubscribes before querying so a later product reload does not
                                // start another restore.
                                NotificationCenter.unsubscribe("ProductLoadProductDataSucceededNotification",
                                        notificationListener);

                                // The instance may have been cleared by destroy since the restore
                                // was deferred, so it is recreated here as in
                                // autoRestorePurchases.
                                if (instance == null) {
                                    instance = new BillingManager(MeterApplication.getContext());
                                }

                                instance.queryActiveSubscriptions(new ResultCallback() {
                                    @Override
                                    void onError(BillingResult billingResult) {
                                        AppLog.logFormatted("BillingManager autoRestorePurchases",
                                                "error, %s", describeResult(billingResult));
                                    }
                                });
                                break;
                        }
                    }
                });
    }


    /**
     * Ends the shared connection and removes every subscription of the listener; activation no
     * longer triggers a restore until init runs again.
     */
    static void destroy() {
        if (instance != null) {
            instance.endConnection();
            instance = null;
        }

        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
    }


    /**
     * Runs the task at once when connected; otherwise starts a connection and runs it from the
     * setup callback. A setup failure reaches callback.onError without running the task.
     */
    private void ensureConnected(final ConnectionTask task, final ResultCallback callback) {
        if (connected) {
            task.run(callback);
            return;
        }

        // After endConnection neither the task nor the callback is called, so callers waiting on
        // the callback get no answer.
        if (billingClient == null) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true;

                    task.run(callback);
                } else {
                    connected = false;

                    AppLog.logFormatted("BillingManager startConnection", "error, %s",
                            describeResult(billingResult));

                    callback.onError(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next ensureConnected call starts a new connection.
                connected = false;
            }
        });
    }


    /**
     * The purchaseTime column receives lastReceiptTime (the caller passes the current time) and
     * originalPurchaseTime receives the store's purchase time. Only the first product id is
     * stored, or an empty string when there is none.
     */
    private void savePurchase(Purchase purchase, TimePoint lastReceiptTime) {
        SqlStatement stmt = new SqlStatement("INSERT INTO androidPurchase(purchaseTime, orderId, packageName, productId, originalPurchaseTime, purchaseState, token, signature, isAutoRenewing, json) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        stmt.bindUtcDate(lastReceiptTime);
        stmt.bindString(purchase.getOrderId());
        stmt.bindString(purchase.getPackageName());

        List<String> productIds = purchase.getProducts();
        stmt.bindString(productIds.size() > 0 ? productIds.get(0) : "");

        stmt.bindUtcDate(new TimePoint(purchase.getPurchaseTime()));
        stmt.bindInt(0);
        stmt.bindString(purchase.getPurchaseToken());
        stmt.bindString(purchase.getSignature());
        stmt.bindBoolean(purchase.isAutoRenewing());
        stmt.bindString(purchase.getOriginalJson());
        stmt.step();
        stmt.close();
    }


    /**
     * The result carries only a response code and no debug message, so describeResult shows just
     * the localized code text.
     */
    private static BillingResult buildBillingResult(int responseCode) {
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(responseCode);
        return builder.build();
    }


    /**
     * Each purchase must be in the purchased state, carry a valid signature, have at least one
     * product id and match a Product. Any failure sets ITEM_UNAVAILABLE and skips to the next
     * purchase without acknowledging it. An empty list returns OK. log is true only for flow
     * results.
     */
    private int processPurchases(List<Purchase> purchases, boolean log) {
        boolean enableFullServices = false;
        int responseCode = BillingClient.BillingResponseCode.OK;

        for (Purchase purchase : purchases) {
            if (log) {
                AppLog.logFormatted("BillingManager processPurchases", "purchase, %s",
                        purchase.toString());
            }

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                AppLog.logFormatted("BillingManager processPurchases",
                        "purchase state is not purchased, %d, %s", purchaseState,
                        purchase.toString());
                continue;
            }

            boolean verified = verifySignature(purchase);
            if (!verified) {
                responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                AppLog.logFormatted("BillingManager processPurchases", "verify failure, %s",
                        purchase.toString());
                continue;
            }

            List<String> products = purchase.getProducts();
            if (products.size() > 0) {
                String productId = products.get(0);
                // The store id is mapped to the internal id before the suffix lookup, and the same
                // mapped id decides the ticket type below.
                productId = Product.fromStoreId(productId);
                Product product = Product.findBySuffix(productId);
                if (product != null) {
                    Receipt receipt = product.addReceipt(
                            new TimePoint(purchase.getPurchaseTime()));

                    AppLog.logFormatted("BillingManager processPurchases", "%s, %s",
                            receipt.toString(), purchase.getOriginalJson());

                    // Only a receipt not recorded before is saved and can unlock full services, so
                    // a restore that finds known purchases writes no duplicate rows and does not
                    // rerun the update hook.
                    if (receipt.isNew()) {
                        if (Ticket.isElite(Product.ticketTypeOf(productId))) {
                            enableFullServices = true;
                        }

                        savePurchase(purchase, TimePoint.now());
                    }
                } else {
                    responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                    AppLog.logFormatted("BillingManager processPurchases",
                            "cannot find product, %s", productId);
                    continue;
                }
            } else {
                responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                AppLog.logWithTag("BillingManager processPurchases",
                        "no products in purchase");
                continue;
            }

            // Every verified, matched purchase not yet acknowledged is acknowledged, whether or
            // not its receipt is new. The reply is only logged and not awaited, so the returned
            // code does not depend on it.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    AppLog.logFormatted("BillingManager processPurchases",
                                            "onAcknowledgePurchaseResponse, error, %s",
                                            describeResult(billingResult));
                                }
                            }
                        };
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams params = builder.build();
                billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
            }
        }

        // Example: two purchases, the first pending and the second a verified new elite purchase;
        // the first sets ITEM_UNAVAILABLE, and the second sets the flag, so the method returns OK.
        if (enableFullServices) {
            // Unlocked full services count as success even if other purchases failed
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                responseCode = BillingClient.BillingResponseCode.OK;
            }

            // Queued to run on whichever activity is available, because this code can run from a
            // store callback with no activity at hand.
            MeterBaseActivity.queueAnyActivityRun(new MeterBaseActivity.AnyActivityRunAction() {
                @Override
                void run(MeterBaseActivity activityHelper) {
                    MeterApplication.onPurchasesUpdated(activityHelper, "MeterApplication onPurchasesUpdated");
                }
            });
        }

        return responseCode;
    }


    /**
     * Once the client is null, this object cannot reconnect; ensureConnected and each task return
     * without calling the store.
     */
    void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }


    /**
     * The callback gets onSuccess only when both the store query and processPurchases return OK. A
     * processing failure is reported with a code-only result, which has no store debug message.
     */
    private void queryActiveSubscriptions(final ResultCallback callback) {
        ensureConnected(new ConnectionTask() {
            @Override
            void run(final ResultCallback callback) {
                if (billingClient != null) {
                    QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
                    builder.setProductType(BillingClient.ProductType.SUBS);
                    QueryPurchasesParams params = builder.build();
                    PurchasesResponseListener listener = new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                responseCode = processPurchases(list, false);
                            }

                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                callback.onSuccess();
                            } else {
                                billingResult = buildBillingResult(responseCode);
                                callback.onError(billingResult);
                            }
                        }
                    };
                    billingClient.queryPurchasesAsync(params, listener);
                }
            }
        }, callback);
    }


    /**
     * USER_CANCELED shows no dialog; any other code shows a localized title with the
     * describeResult text.
     */
    static void showUpgradeError(Activity activity, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }

        AppAlertDialog dialog = new AppAlertDialog(activity);
        dialog.setTitle(AppUtils.localize("UpgradePurchaseError"));
        dialog.setMessage(describeResult(billingResult));
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();
    }


    /**
     * The dialog is queued to an activity because the purchase listener that calls this has no
     * activity reference.
     */
    private static void reportError(final BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }

        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activityHelper) {
                showUpgradeError(activityHelper, result);
            }
        });
    }


    /**
     * The product's details and offer token must already be loaded. A successful launch calls
     * nothing on the callback; the purchase result arrives at the listener set in the constructor,
     * and only launch-time errors reach callback.onError.
     */
    void launchBillingFlow(final Product product, final Activity activity,
                           final ResultCallback callback) {
        ensureConnected(new ConnectionTask() {
            @Override
            void run(final ResultCallback callback) {
                if (billingClient != null) {
                    ProductDetails productDetails = product.getProductDetails();

                    boolean featureSupported = true;
                    
                    // Subscriptions need the device to support the SUBSCRIPTIONS feature; without
                    // it the flow is not launched and the feature result goes to the callback.
                    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        BillingResult feature = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                        if (feature.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            featureSupported = false;

                            AppLog.logFormatted("BillingManager isFeatureSupported", "subs, error, %s",
                                    describeResult(feature));

                            callback.onError(feature);
                        }
                    }

                    if (featureSupported) {
                        // The flow is always launched for exactly one product with its offer
                        // token.
                        List<BillingFlowParams.ProductDetailsParams> productDetails_ = new ArrayList<>();

                        BillingFlowParams.ProductDetailsParams bp = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(product.getOfferToken()).build();
                        productDetails_.add(bp);

                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setProductDetailsParamsList(productDetails_);
                        BillingFlowParams params = builder.build();

                        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            AppLog.logFormatted("BillingManager launchBillingFlow", "error, %s",
                                    describeResult(billingResult));

                            callback.onError(billingResult);
                        }
                    }
                }
            }
        }, callback);
    }


    /**
     * Builds "localized text, CODE(number)", then appends the debug message when it is not empty.
     * Example: OK with an empty debug message gives the localized BillingResponseOK text followed
     * by ", OK(0)".
     */
    static String describeResult(BillingResult billingResult) {
        String message;
        String msgId;
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "BILLING_UNAVAILABLE";
                msgId = "BillingResponseBillingUnavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "DEVELOPER_ERROR";
                msgId = "BillingResponseDeveloperError";
                break;
            case BillingClient.BillingResponseCode.ERROR:
            // Unknown codes share the generic ERROR text, but the raw number still appears in the
            // message, so the real code can still be read.
            default:
                message = "ERROR";
                msgId = "BillingResponseError";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "FEATURE_NOT_SUPPORTED";
                msgId = "BillingResponseFeatureNotSupported";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "ITEM_ALREADY_OWNED";
                msgId = "BillingResponseItemAlreadyOwned";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "ITEM_UNAVAILABLE";
                msgId = "BillingResponseItemUnavailable";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "ITEM_NOT_OWNED";
                msgId = "BillingResponseItemNotOwned";
                break;
            case BillingClient.BillingResponseCode.OK:
                message = "OK";
                msgId = "BillingResponseOK";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "SERVICE_DISCONNECTED";
                msgId = "BillingResponseServiceDisconnected";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "SERVICE_TIMEOUT";
                msgId = "BillingResponseServiceTimeout";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "SERVICE_UNAVAILABLE";
                msgId = "BillingResponseServiceUnavailable";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "USER_CANCELED";
                msgId = "BillingResponseUserCanceled";
                break;
        }
        msgId = AppUtils.localize(msgId);
        message = AppUtils.format("%s, %s(%d)", msgId, message, responseCode);

        String debugMessage = billingResult.getDebugMessage();

        if (AppUtils.isNotEmpty(debugMessage)) {
            message = AppUtils.format("%s, %s", message, debugMessage);
        }

        return message;
    }


    /**
     * The details are stored on the callback before onSuccess runs, so onSuccess can read them
     * through getSkuDetails. Errors are logged and passed on unchanged.
     */
    void querySkuDetails(final List<QueryProductDetailsParams.Product> productList,
                         final ResultCallback callback) {
        ensureConnected(new ConnectionTask() {
            @Override
            void run(final ResultCallback callback) {
                if (billingClient != null) {
                    QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                    builder.setProductList(productList);
                    QueryProductDetailsParams params = builder.build();
                    ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetails) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                callback.setSkuDetails(skuDetails);
                                callback.onSuccess();
                            } else {
                                AppLog.logFormatted("BillingManager onSkuDetailsResponse", "subs, error, %s",
                                        describeResult(billingResult));

                                callback.onError(billingResult);
                            }
                        }
                    };
                    billingClient.queryProductDetailsAsync(params, listener);
                }
            }
        }, callback);
    }


    /**
     * Work that needs a live connection; it receives the caller's callback so it can report its
     * own result.
     */
    abstract static class ConnectionTask {

        abstract void run(ResultCallback callback);
    }


    /**
     * onSuccess is a no-op unless overridden, while onError must be supplied. skuDetails stays
     * null until querySkuDetails succeeds.
     */
    abstract static class ResultCallback {

        private List<ProductDetails> skuDetails;

        void onSuccess() {
        }

        abstract void onError(BillingResult billingResult);

        List<ProductDetails> getSkuDetails() {
            return skuDetails;
        }

        void setSkuDetails(List<ProductDetails> skuDetails) {
            this.skuDetails = skuDetails;
        }
    }


    /**
     * Checks the purchase's signed JSON against its signature with the app's RSA public key.
     */
    private boolean verifySignature(Purchase purchase) {
        // The key depends only on the app type, so all purchases in one app are checked against
        // the same key.
        String base64PublicKey = getPublicKey();
        boolean verified = false;

        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        // A missing signed JSON, signature or key fails before any crypto work is done.
        if (AppUtils.length(signedData) <= 0 || AppUtils.length(signature) <= 0 || AppUtils.length(base64PublicKey) <= 0) {
            return false;
        }

        try {
            // The key text is base64 of an X.509-encoded RSA public key, which is what
            // X509EncodedKeySpec expects.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            byte[] signature_ = Base64.decode(signature, Base64.DEFAULT);
            // The signature is checked over the bytes of the original JSON exactly as the store
            // returned it, so the string must not be reformatted before this point.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            verified = sig.verify(signature_);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException |
                 SignatureException | IllegalArgumentException e) {
            // Malformed base64 (IllegalArgumentException from Base64.decode) or an unusable key
            // ends here; verified stays false, so the purchase is rejected instead of throwing to
            // the caller.
            AppLog.logFormatted("BillingManager verifySignature",
                    "exception, %s", e.toString());
        }

        return verified;
    }
}
