/*
 * Keeps purchase state in static fields. init allocates the item lists, observers and helper, and
 * subscribes one listener to the launch-finished and product-data-loaded notifications; each
 * handler sets its flag and calls notifyReady. shutdown undoes this and must follow init, because
 * it reads storeHelper without a null check. The remaining methods log purchases, report product
 * and legacy-elite state as JSON, and provision a ticket for a simulated purchase.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseManager {
    private static ArrayList<Product> products;
    private static ArrayList<Object> purchasedItems;
    private static ArrayList<Object> restoredItems;
    private static ArrayList<Object> pendingItems;

    /**
     * Set by the two notification handlers and not cleared by shutdown.
     */
    private static boolean launchReady;
    private static boolean productsLoaded;
    private static TimePoint pendingPurchase;

    static void onAppLaunched() { markLaunched(); }

    private static final class StoreHelper {
        private AppAlertDialog2 storeController;
    }

    private static ListenerHolder storeObserver;
    private static PathHolder paymentObserver;
    private static Product currentProduct;
    private static StoreHelper storeHelper;
    private static ValueSink launchListener;

    static void onProductsLoaded() { markProductsLoaded(); }

    private static void markLaunched() {
        launchReady = true;
        notifyReady();
    }

    static void init() {
        AppLog.logMessage("Purchase init");
        purchasedItems = new ArrayList<>();
        restoredItems = new ArrayList<>();
        pendingItems = new ArrayList<>();
        storeObserver = new ListenerHolder();
        storeObserver.setListener(new ListenerHolder.Listener() {
        });
        paymentObserver = new PathHolder();
        paymentObserver.setTarget(new PathHolder.PathHolderTarget() {
        });

        storeHelper = new StoreHelper();
        // One listener serves both notifications and dispatches on the name passed as go. shutdown
        // removes it from every notification at once with unsubscribeAll.
        launchListener = new ValueSink() {
            @Override public void put(final String go, final Object userData) {
                switch (go) {
                    case "ABApplicationDidFinishLaunchingNotification": onAppLaunched(); break;
                    case "ProductLoadProductDataSucceededNotification": onProductsLoaded(); break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", launchListener);
        NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", launchListener);
    }

    static void shutdown() {
        if (launchListener != null) {
            NotificationCenter.unsubscribeAll(launchListener);
            launchListener = null;
        }
        products = null;
        purchasedItems = null;
        restoredItems = null;
        pendingItems = null;
        // The controller is released before storeHelper is nulled at the end, since nulling the
        // helper first would drop the only reference to it.
        if (storeHelper.storeController != null) {
            storeHelper.storeController.safeRelease();
            storeHelper.storeController = null;
        }
        if (storeObserver != null) {
            storeObserver.reset();
            storeObserver.setListener(null);
            storeObserver = null;
        }
        if (paymentObserver != null) {
            paymentObserver.setTarget(null);
            paymentObserver = null;
        }
        currentProduct = null;
        pendingPurchase = null;
        storeHelper = null;
    }

    private static void notifyReady() {
    }

    private static void markProductsLoaded() {
        productsLoaded = true;
        notifyReady();
    }

    static void logPurchase(final String productId) {
        AppLog.logFormatted("Purchase purchaseWithProductIdentifier", "%s", productId);
    }

    static JSONObject buildPurchaseJson() {
        final JSONObject result = new JSONObject();
        if (Product.isLoaded()) {
            final JSONArray products = Product.toJsonArray();
            // An empty product array is left out rather than written as an empty list.
            if (products.length() > 0) {
                try {
                    result.put("products", products);
                } catch (final JSONException e) {
                    // Ignore
                }
            }
        }
        // hasEliteLegacy returns false, so this value equals Ticket.isNotSupported(). This key is
        // written unconditionally, so the result is not empty once this put succeeds.
        try {
            result.put("eliteLegacy", Ticket.isNotSupported() || hasEliteLegacy());
        } catch (final JSONException e) {
            // Ignore
        }
        return result;
    }

    static String getPurchaseJson() {
        final JSONObject result = buildPurchaseJson();
        // Output looks like {"purchase":{"products":[...],"eliteLegacy":false}}. null is returned
        // only if the result is empty or wrapping fails.
        if (result.length() > 0) {
            final JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("purchase", result);
                return wrapper.toString();
            } catch (final JSONException ex) {
                // Ignore
            }
        }
        return null;
    }

    static boolean hasEliteLegacy() {
        return false;
    }

    static void simulatePurchase(final String productIdSuffix, final Activity activity) {
        AppLog.logFormatted("Purchase simulatePurchaseWithProductIDSuffix", "%s", productIdSuffix);
        final Product product = Product.findBySuffix(productIdSuffix);
        if (product != null) {
            // provisionTicket is called with null. The app restarts only when provisioning
            // succeeds and the suffix maps to an elite ticket type; an unknown suffix does
            // nothing.
            final TicketResult ticketResult = product.provisionTicket(null);
            if (ticketResult.isSuccess()) {
                if (Ticket.isElite(Product.ticketTypeOf(productIdSuffix))) {
                    MeterApplication.restartApp(activity, "Purchase simulatePurchase");
                }
            }
        }
    }
}
