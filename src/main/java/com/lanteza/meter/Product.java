/*
 * Fetches the app's subscription catalogue from its server, matches each entry with Google Play
 * billing details, and turns a chosen product into tickets. initialize only subscribes to the
 * launch notification. When that fires, loadProducts requests the JSON list and builds one Product
 * per entry, plus lookup maps by suffix and by store id. It then asks the store for subscription
 * details to fill in each price, offer token and purchasable flag. Outcomes go out as
 * NotificationCenter success and failure notifications, after which toJsonArray, the finders and
 * provisionTicket read the shared static state.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

final class Product {

  /**
   * Built lazily by ticketTypeOf on first use; maps a ticket suffix to its ProductId.
   */
  private static Map<String, ProductId> ticketTypes;
  /**
   * Products in the order the server listed them; replaced as a whole on each successful parse.
   */
  private static ArrayList<Product> products;
  /**
   * Keyed by store id (toStoreId of the suffix), which is the id the billing library reports back,
   * so store details can be matched to products.
   */
  private static Map<String, Product> productsByTicket;
  private static Map<String, Product> productsBySuffix;
  /**
   * Store id to store details, for products that ended up purchasable; created in initialize and
   * set to null by terminate, hence the null check before each write.
   */
  private static Map<String, ProductDetails> skuDetailsById;
  /**
   * Set true by the first successful load; nothing shown resets it.
   */
  private static boolean loaded;
  private String suffix;
  private String name;
  private JSONObject names;
  private String description;
  private JSONObject descriptions;
  private String price;
  private int trialDays;

  /**
   * Raw server entry for this product, kept so provisionTicket can check it for keys such as
   * "voice".
   */
  private JSONObject json;

  /**
   * True only after the store returned a usable offer token and price for this product; each store
   * lookup clears it first.
   */
  private boolean canPurchase = false;
  private ProductDetails productDetails;
  private String offerToken;
  /**
   * Non-null while a catalogue request is in flight; loadProducts uses it to ignore overlapping
   * calls.
   */
  private static HttpConnection request;
  /**
   * Whether failures show alerts; set from the silent argument of the latest loadProducts call
   * that reached the network.
   */
  private static boolean showErrors;
  private static String appName;
  private static ValueSink notificationListener;
  /**
   * Created for each load's store query, then ended and cleared in both of its callbacks.
   */
  private static BillingManager billingClient;

  /**
   * Loading does not start here: the listener calls loadProducts(true) once the launch
   * notification fires, so the first load never shows error alerts. The listener is kept in a
   * field so terminate can unsubscribe it.
   */
  static void initialize() {
    AppLog.logMessage("Product init");
    skuDetailsById = new HashMap<>();
    appName = AppUtils.getAppName();

    NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", notificationListener = new ValueSink() {
      @Override
      public void put(final String name, final Object data) {
        switch (name) {
          case "ABApplicationDidFinishLaunchingNotification":
            Product.loadProducts(true);
            break;
        }
      }
    });
  }

  /**
   * Ends the billing connection and cancels a pending request before dropping the cached products
   * and the suffix lookup; findBySuffix then returns null until a new load succeeds.
   */
  static void terminate() {
    if (notificationListener != null) {
      NotificationCenter.unsubscribeAll(notificationListener);
      notificationListener = null;
    }
    if (billingClient != null) {
      billingClient.endConnection();
      billingClient = null;
    }
    if (request != null) {
      request.cancel();
      request = null;
    }
    products = null;
    productsBySuffix = null;
    skuDetailsById = null;
    appName = null;
  }

  /**
   * Works in two asynchronous stages: the HTTP catalogue request, then a store query unless
   * billing lookup is skipped. The outcome is reported through onDetailsLoaded or onLoadFailed,
   * not returned. Passing silent as true suppresses alerts.
   */
  static void loadProducts(final boolean silent) {
    // At most one request runs at a time; a call made while one is pending is dropped, not queued.
    if (request != null) return;
    // Without a network no request is made and no failure notification fires. An alert is queued
    // only if showErrors is already set by an earlier call, because it is assigned below this
    // check.
    if (!AppUtils.isNetworkAvailable()) {
      if (showErrors) {
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {

          @Override
          void run(MeterBaseActivity activity) {
            AppUtils.showNoNetworkAlert(activity);
          }
        });
      }
      return;
    }
    showErrors = !silent;
    // The app name is lower-cased for the query, and the boolean flag is passed straight to
    // HttpConnection.create.
    request = HttpConnection.create(AppUtils.format("https://%s/products/?system=android&app=%s",
            AppUtils.serverHost(),
            AppUtils.getAppName().toLowerCase()), true,
      new HttpConnection.Listener() {

        @Override
        void onError(HttpConnection connection, Exception exception) {
          if (exception != null) {
            AppLog.logFormatted("Product httpConnection", "exception, %s", exception.toString());
          } else {
            AppLog.logFormatted("Product httpConnection", "didFailWithError, url=%s", connection.getUrlString());
          }
          if (showErrors) {
            String message;
            if (exception != null) {
              message = AppUtils.format(
                      AppUtils.localize("LoadAvailablePurchasesFailedMessageFmt"),
                      exception.getLocalizedMessage());
            } else {
              message = AppUtils.localize("LoadAvailablePurchasesFailedMessage");
            }
            showAlert(AppUtils.localize("LoadAvailablePurchasesFailedTitle"), message);
          }
          // Listeners hear of the failure even when no alert is shown; the request is then cleared
          // so a later loadProducts can run.
          Product.onLoadFailed();
          if (request != null) {
            request.cancel();
            request = null;
          }
        }

        @Override
        void onComplete(HttpConnection connection) {
          int status = connection.getStatusCode();
          String contentType = (connection.getResponseHeaders() != null ?
                  (String) connection.getResponseHeaders().get("Content-Type") :
                  null);
          // A missing Content-Type header is treated as empty, so the body is then neither decoded
          // nor parsed.
          if (contentType == null) contentType = "";
          boolean text = (contentType.startsWith("text/") ||
                  contentType.startsWith("application/json") ||
                  contentType.startsWith("application/x-www-form-urlencoded"));
          byte[] data = connection.getResponseBody();
          int dataLength = (data != null ? data.length : 0);
          // The body is decoded only when it is non-empty and of a text type; otherwise
          // textResponse stays null and only the length is logged.
          String textResponse = (dataLength > 0 && text) ? AppUtils.bytesToString(data) : null;
          if (status == 200) {
            if (contentType.startsWith("application/json")) {
              JSONArray array = null;
              // A body that isn't a JSON array leaves array null and drops into the failure branch
              // below, which logs and alerts as for a bad response.
              try {
                array = new JSONArray(textResponse);
              } catch (JSONException exception) {
              }
              if (array != null) {
                // The new collections are filled locally and assigned to the statics only after
                // the loop, so readers never see a half-built catalogue.
                ArrayList<Product> productArray = new ArrayList<>();
                Map<String, Product> byTicket = new HashMap<>();
                Map<String, Product> bySuffix = new HashMap<>();
                for (int i = 0; i < array.length(); i++) {
                  JSONObject jo = array.optJSONObject(i);
                  // Array elements that are not objects are skipped without error.
                  if (jo != null) {
                    Product product = new Product();
                    String suffix = AppUtils.optTextOrNull(jo, "productIDSuffix");
                    product.suffix = suffix;
                    try {
                      product.names = jo.getJSONObject("names");
                    } catch (JSONException exception) {
                    }
                    // If "names" is absent, localizedString gets null and name stays null;
                    // descriptions behave the same way.
                    product.name = localizedString(product.names);
                    try {
                      product.descriptions = jo.getJSONObject("descriptions");
                    } catch (JSONException exception) {
                    }
                    product.description = localizedString(product.descriptions);
                    product.trialDays = jo.optInt("trialDays", 0);
                    product.json = jo;
                    // A test price is only a placeholder; the store price replaces it when the
                    // store lookup succeeds for this product.
                    if (AppUtils.useTestPrices) product.price = AppUtils.optTextOrNull(jo, "testPriceString");
                    productArray.add(product);
                    // With duplicate suffixes or store ids, the later entry wins in both maps
                    // while the list keeps both.
                    byTicket.put(product.getStoreId(), product);
                    bySuffix.put(suffix, product);
                  }
                }
                products = productArray;
                productsByTicket = byTicket;
                productsBySuffix = bySuffix;
                if (!AppUtils.skipBillingLookup) {
                  // Every product is queried as a subscription ("subs") under its store id.
                  ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                  for (Product product : products) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(product.getStoreId())
                                    .setProductType("subs")
                                    .build());
                  }
                  billingClient = new BillingManager(MeterApplication.getContext());
                  billingClient.querySkuDetails(productList, new BillingManager.ResultCallback() {

                    @Override
                    void onError(BillingResult result) {
                      AppLog.logFormatted("Product getSkuDetails",
                              "error, %s",
                              BillingManager.describeResult(result));
                      Product.onLoadFailed();
                      if (billingClient != null) {
                        billingClient.endConnection();
                        billingClient = null;
                      }
                    }

                    @Override
                    void onSuccess() {
                      List<ProductDetails> productDetailsList = getSkuDetails();
                      // Products the store didn't return simply stay unpurchasable.
                      int count = productDetailsList.size();
                      if (count == 1) {
                        AppLog.logWithTag("Product productDetailsList", "1 product");
                      } else {
                        AppLog.logFormatted("Product productDetailsList", "%d products", count);
                      }
                      // Clearing first means a product that was purchasable in an earlier load but
                      // is missing from this result does not stay marked purchasable.
                      if (products != null) {
                        for (Product product : products) {
                          product.canPurchase = false;
                        }
                      }
                      for (ProductDetails skuDetails : productDetailsList) {
                        String id = skuDetails.getProductId();
                        // The cast is needed because getProductsByTicket returns a raw Map; store
                        // ids not in the catalogue give null and are ignored.
                        Product product = (Product) getProductsByTicket().get(id);
                        if (product != null) {
                          String offerToken = null;
                          String price = null;
                          List<ProductDetails.SubscriptionOfferDetails> detailsList = skuDetails.getSubscriptionOfferDetails();
                          if (detailsList != null) {
                            // The trial path runs only with more than one offer and trialDays
                            // above zero; otherwise the first offer and the formatted price of its
                            // first phase are used.
                            if (detailsList.size() > 1 && product.trialDays > 0) {
                              // With a trial, take the offer that has a free phase and the price of its first paid phase
                              ProductDetails.SubscriptionOfferDetails paidDetails = null;
                              // Picks the first offer that has any phase costing 0 micros. The
                              // inner break leaves only the phase loop; the check at the top then
                              // stops the outer loop. Example: offers [9.99] and [0, then 9.99]
                              // pick the second offer, and its first positive phase gives the
                              // price. If no offer has a free phase, offerToken and price stay
                              // null and the product is not marked purchasable.
                              for (ProductDetails.SubscriptionOfferDetails details : detailsList) {
                                if (paidDetails != null) break;
                                List<ProductDetails.PricingPhase> pricingPhases = details.getPricingPhases().getPricingPhaseList();
                                if (AppUtils.isNotEmpty(pricingPhases)) {
                                  for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                                    if (pricingPhase.getPriceAmountMicros() == 0) {
                                      paidDetails = details;
                                      break;
                                    }
                                  }
                                }
                              }
                              if (paidDetails != null) {
                                offerToken = paidDetails.getOfferToken();
                                List<ProductDetails.PricingPhase> pricingPhases = paidDetails.getPricingPhases().getPricingPhaseList();
                                if (AppUtils.isNotEmpty(pricingPhases)) {
                                  // Skips the free phase and takes the first phase priced above
                                  // zero.
                                  for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {
                                    if (pricingPhase.getPriceAmountMicros() > 0) {
                                      price = pricingPhase.getFormattedPrice();
                                      break;
                                    }
                                  }
                                }
                              }
                            } else {
                              // With one offer, or with no trial days, the first offer is used as
                              // is, and its first phase's formatted price becomes the price.
                              ProductDetails.SubscriptionOfferDetails detail = detailsList.get(0);
                              offerToken = detail.getOfferToken();
                              List<ProductDetails.PricingPhase> pricingPhases = detail.getPricingPhases().getPricingPhaseList();
                              if (AppUtils.isNotEmpty(pricingPhases)) {
                                price = pricingPhases.get(0).getFormattedPrice();
                              }
                            }
                          }
                          // A product becomes purchasable only with both an offer token and a
                          // price; otherwise it keeps canPurchase false and any test price.
                          if (offerToken != null && price != null) {
                            if (skuDetailsById != null) skuDetailsById.put(skuDetails.getProductId(), skuDetails);
                            product.productDetails = skuDetails;
                            product.canPurchase = true;
                            product.offerToken = offerToken;
                            product.price = price;
                          }
                        }
                      }
                      // Success fires even if no product became purchasable; the billing
                      // connection is released afterwards.
                      Product.onDetailsLoaded();
                      if (billingClient != null) {
                        billingClient.endConnection();
                        billingClient = null;
                      }
                    }
                  });
                } else {
                  // With billing lookup skipped, success fires right after parsing, and every
                  // product stays unpurchasable with only its test price, if any.
                  Product.onDetailsLoaded();
                }
              } else {
                // Reached when the status is 200 but the body didn't parse as a JSON array.
                AppLog.logFormatted("Product httpConnectionDidFinish",
                        "products-android.json failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d",
                        status,
                        connection.getUrlString(),
                        contentType,
                        dataLength);
                AppLog.logFormatted("Product httpConnectionDidFinish", "textResponse, %s", textResponse != null ? textResponse : "");
                if (showErrors) {
                  String statusMessage = HttpConnection.statusMessage(status, textResponse);
                  String message = AppUtils.format(
                          AppUtils.localize("LoadAvailablePurchasesFailedMessageFmt"),
                          statusMessage);
                  showAlert(
                          AppUtils.localize("LoadAvailablePurchasesFailedTitle"),
                          message);
                }
                Product.onLoadFailed();
              }
            } else {
              // Reached when the status is 200 but the content type isn't JSON.
              AppLog.logFormatted("Product httpConnectionDidFinish",
                      "products-android.json failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d",
                      status,
                      connection.getUrlString(),
                      contentType,
                      dataLength);
              AppLog.logFormatted("Product httpConnectionDidFinish", "textResponse, %s", textResponse != null ? textResponse : "");
              if (showErrors) {
                String statusMessage = HttpConnection.statusMessage(status, textResponse);
                String message = AppUtils.format(
                        AppUtils.localize("LoadAvailablePurchasesFailedMessageFmt"),
                        statusMessage);
                showAlert(
                        AppUtils.localize("LoadAvailablePurchasesFailedTitle"),
                        message);
              }
              Product.onLoadFailed();
            }
            // Clearing request here lets the next loadProducts call go through.
            if (request != null) {
              request.cancel();
              request = null;
            }
          }
        }
      });
  }

  private static void notifyLoadFailed() {
    NotificationCenter.fire("ProductLoadProductDataFailedNotification");
  }

  /**
   * The flag is set before the notification fires, so listeners that call isLoaded see true.
   */
  private static void notifyLoadSucceeded() {
    AppLog.log("Purchase loadProductDataSucceeded");
    loaded = true;
    NotificationCenter.fire("ProductLoadProductDataSucceededNotification");
  }

  /**
   * Fixed table; suffixes not listed here map to ProductId.None in ticketTypeOf.
   */
  private static void buildTicketTypes() {
    ticketTypes = new HashMap<>();
    ticketTypes.put("ticket.eliteFromFree", ProductId.EliteFromFree);
    ticketTypes.put("ticket.eliteFromPro", ProductId.EliteFromPro);
    ticketTypes.put("ticket.eliteFromElite", ProductId.EliteFromElite);
    ticketTypes.put("ticket.elite_android", ProductId.EliteAndroid);
    ticketTypes.put("ticket.elite_android_trial", ProductId.EliteAndroidTrial);
    ticketTypes.put("ticket.elite_test_android.weeks_1_minutes_5", ProductId.EliteTestAndroidWeeks1Minutes5);
    ticketTypes.put("ticket.elite_test_android.months_1_minutes_5", ProductId.EliteTestAndroidMonths1Minutes5);
    ticketTypes.put("ticket.elite_test_android.months_3_minutes_10", ProductId.EliteTestAndroidMonths3Minutes10);
    ticketTypes.put("ticket.elite_test_android.months_6_minutes_15", ProductId.EliteTestAndroidMonths6Minutes15);
    ticketTypes.put("ticket.elite_test_android.years_1_minutes_30", ProductId.EliteTestAndroidYears1Minutes30);
  }

  /**
   * Tries the full locale string, then the bare language, then "en_US" and "en"; an empty value
   * counts as missing. Returns null for a null object or when none of the keys has text.
   */
  private static String localizedString(JSONObject strings) {
    String string = null;
    if (strings != null) {
      string = AppUtils.optTextOrNull(strings, LocaleHelper.getLocaleString());
      if (AppUtils.isEmpty(string)) {
        string = AppUtils.optTextOrNull(strings, LocaleHelper.getLanguage());
        if (AppUtils.isEmpty(string)) {
          string = AppUtils.optTextOrNull(strings, "en_US");
          if (AppUtils.isEmpty(string)) {
            string = AppUtils.optTextOrNull(strings, "en");
          }
        }
      }
    }
    return string;
  }

  static boolean isLoaded() {
    return loaded;
  }

  /**
   * Null before a successful load, after terminate, or for an unknown suffix.
   */
  static Product findBySuffix(String suffix) {
    return productsBySuffix != null ? productsBySuffix.get(suffix) : null;
  }

  /**
   * Inverse of toStoreId. Outside Run mode the test ids map directly to their ticket suffixes.
   * Otherwise the first four dot-separated parts are dropped:
   * "com.lanteza.meter.cycle.ticket.elite_android" becomes "ticket.elite_android". An id with four
   * or fewer parts gives an empty result.
   */
  static String fromStoreId(String productId) {
    ActivityType2 appMode = AppUtils.getWorkoutType();
    if (appMode != ActivityType2.Run) {
      switch (productId) {
        case "elite_test_android.weeks_1_minutes_5":
          return "ticket.elite_test_android.weeks_1_minutes_5";
        case "elite_test_android.months_1_minutes_5":
          return "ticket.elite_test_android.months_1_minutes_5";
        case "elite_test_android.years_1_minutes_30":
          return "ticket.elite_test_android.years_1_minutes_30";
        case "elite_test_android.months_6_minutes_15":
          return "ticket.elite_test_android.months_6_minutes_15";
        case "elite_test_android.months_3_minutes_10":
          return "ticket.elite_test_android.months_3_minutes_10";
        default:
          break;
      }
    }
    String[] components = AppUtils.split(productId, ".");
    List<String> parts = new ArrayList<>();
    // Index 4 skips exactly four components, so "a.b.c.d.e.f" keeps "e.f".
    for (int i = 4, n = components.length; i < n; ++i) {
      parts.add(components[i]);
    }
    return AppUtils.join(parts, ".");
  }

  /**
   * Outside Run mode the test tickets use bare store ids. Every other suffix gets the four-part
   * "com.lanteza.meter.cycle" prefix, which fromStoreId strips again. For example,
   * "ticket.elite_android" becomes "com.lanteza.meter.cycle.ticket.elite_android".
   */
  static String toStoreId(String productId) {
    ActivityType2 appMode = AppUtils.getWorkoutType();
    if (appMode != ActivityType2.Run) {
      switch (productId) {
        case "ticket.elite_test_android.weeks_1_minutes_5":
          return "elite_test_android.weeks_1_minutes_5";
        case "ticket.elite_test_android.months_1_minutes_5":
          return "elite_test_android.months_1_minutes_5";
        case "ticket.elite_test_android.months_3_minutes_10":
          return "elite_test_android.months_3_minutes_10";
        case "ticket.elite_test_android.months_6_minutes_15":
          return "elite_test_android.months_6_minutes_15";
        case "ticket.elite_test_android.years_1_minutes_30":
          return "elite_test_android.years_1_minutes_30";
        default:
          break;
      }
    }
    // The result depends on the current workout type, so maps keyed by store id reflect the mode
    // in effect when they were built.
    return AppUtils.format("%s.%s", "com.lanteza.meter.cycle", productId);
  }

  /**
   * Exports each loaded product's suffix, name, description, price and purchasable flag. Null or
   * empty strings become "", so each text field is always a string. A JSONException drops only
   * that product, and before any load the array is empty.
   */
  static JSONArray toJsonArray() {
    JSONArray array = new JSONArray();
    if (products != null) {
      for (Product product : products) {
        try {
          JSONObject jo = new JSONObject();
          String suffix = product.suffix;
          if (AppUtils.isEmpty(suffix)) suffix = "";
          jo.put("productIDSuffix", suffix);
          String name = product.name;
          if (AppUtils.isEmpty(name)) name = "";
          jo.put("name", name);
          String description = product.description;
          if (AppUtils.isEmpty(description)) description = "";
          jo.put("description", description);
          String price = product.price;
          if (AppUtils.isEmpty(price)) price = "";
          jo.put("price", price);
          jo.put("canPurchase", product.canPurchase);
          array.put(jo);
        } catch (JSONException exception) {
        }
      }
    }
    return array;
  }

  /**
   * The alert is queued through MeterBaseActivity.queueActivityRun and shown on the activity
   * passed to the action, with a single localized OK button.
   */
  private static void showAlert(final String title, final String message) {
    MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
      @Override
      void run(MeterBaseActivity activity) {
        AppAlertDialog dialog = new AppAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();
      }
    });
  }

  /**
   * Builds the table on first call; an unknown suffix, null included, gives ProductId.None.
   */
  static ProductId ticketTypeOf(String suffix) {
    ProductId ticketType = ProductId.None;
    if (ticketTypes == null) buildTicketTypes();
    if (ticketTypes.containsKey(suffix)) ticketType = ticketTypes.get(suffix);
    return ticketType;
  }

  /**
   * Raw Map keyed by store id; null until the first catalogue is parsed.
   */
  static Map getProductsByTicket() {
    return productsByTicket;
  }

  static void onDetailsLoaded() {
    notifyLoadSucceeded();
  }

  static void onLoadFailed() {
    notifyLoadFailed();
  }

  boolean getCanPurchase() {
    return canPurchase;
  }

  /**
   * Applies a store purchase made at purchaseTime to the tickets; a purchase already applied gives
   * a receipt that is not new.
   */
  Receipt addReceipt(TimePoint purchaseTime) {
    // Always passes 0 trial days to applyTicket, whereas provisionTicket passes this product's
    // trialDays for Android tickets.
    return new Receipt(suffix, purchaseTime, Ticket.applyTicket(ticketTypeOf(suffix), purchaseTime, 0));
  }

  String getOfferToken() {
    return offerToken;
  }

  ProductDetails getProductDetails() {
    return productDetails;
  }

  String getStoreId() {
    // The store id follows the workout type in effect at the time of this call.
    return toStoreId(this.suffix);
  }

  TicketResult provisionTicket(TimePoint date) {
    // Branch order matters: products whose entry has "voice" are refused first, then the type is
    // tested as Pro, Rflkt, Android and Elite in that order, so a type matching several tests
    // takes the first. A null date means now, but only the Android and Elite branches read the
    // date.
    TicketResult result;
    if (json.has("voice")) {
      result = TicketResult.ProvisionTicketUnsupported;
    } else {
      String productCode = this.suffix;
      ProductId ticketType = ticketTypeOf(productCode);
      Ticket ticket;
      if (Ticket.isPro(ticketType)) {
        // An existing feature returns before any ticket is created; Pro and Rflkt tickets carry
        // the value 0.
        if (Ticket.canUseNow()) {
          result = TicketResult.AlreadyHaveFeature;
        } else {
          ticket = new Ticket(ticketType, (short) 0);
          result = Ticket.addTicket(ticket);
        }
      } else if (Ticket.isRflkt(ticketType)) {
        if (Ticket.isLimited()) {
          result = TicketResult.AlreadyHaveFeature;
        } else {
          ticket = new Ticket(ticketType, (short) 0);
          result = Ticket.addTicket(ticket);
        }
      } else if (Ticket.isAndroid(ticketType)) {
        if (date == null) date = TimePoint.now();
        result = Ticket.applyTicket(ticketType, date, trialDays);
      } else if (Ticket.isElite(ticketType)) {
        if (date == null) date = TimePoint.now();
        // Expiry is the date advanced by the type's duration and is stored as a day count in a
        // short; a null expiry gives EliteNoPeriod.
        TimePoint expiry = Ticket.advanceExpiry(date, Ticket.getDuration(ticketType));
        if (expiry == null) result = TicketResult.EliteNoPeriod;
        else {
          short value = Ticket.dateToDays(expiry);
          ticket = new Ticket(ticketType, value);
          result = Ticket.addTicket(ticket);
        }
      } else {
        result = TicketResult.ProvisionTicketUnsupported;
      }
    }
    return result;
  }

}
