/*
 * Reports completed purchases to MyTracker and to the app's analytics. Product details must first
 * be cached through cacheSkuDetails, which SkuDetailsTask does after each successful query.
 * trackPurchase looks up the purchase in that cache, rebuilds the details as JSON, parses the
 * purchase's own JSON string, and reports only when both are present. A purchase whose product was
 * not queried through this instance is logged and skipped. Each report also carries the current
 * behavior name from the configuration.
 */
package ru.pelraro.mailapp.billing;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.my.tracker.MyTracker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.ConfigurationLocator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "MyTrackerPurchaseDelegate")
public class PurchaseTracker {

    private static final Log log = Log.getLog(PurchaseTracker.class);

    private final ConfigurationLocator behaviorProvider;
    private final Context context;
    /**
     * Keyed by the same value that skuDetailsToJson writes as productId; a later put for the same
     * key replaces the earlier entry, and entries are never evicted.
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<>();

    public PurchaseTracker(Context context) {
        this.context = context;
        // The locator is resolved once here, while the behavior name itself is read again for
        // every tracked purchase.
        behaviorProvider = Locator.from(context).locate(ConfigurationLocator.class);
    }

    public void cacheSkuDetails(List<SkuDetails> skuDetails) {
        for (SkuDetails details : skuDetails) {
            this.skuDetailsCache.put(details.a(), details);
        }
    }

    public void trackPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            trackPurchase(purchase);
        }
    }

    /**
     * Both JSON objects are required; if either is null nothing is sent, not even the analytics
     * event, although the behavior params are still built.
     */
    public void trackPurchase(Purchase purchase) {
        JSONObject skuDetails = findSkuDetailsJson(purchase);
        JSONObject originalPurchaseJson = parsePurchaseJson(purchase);
        String oauth = purchase.e();
        Map<String, String> mapParams = buildBehaviorParams();
        if (skuDetails != null && originalPurchaseJson != null) {
            boolean isSuccess = MyTracker.trackPurchaseEvent(skuDetails, originalPurchaseJson, oauth, mapParams);
            // The analytics event records whether MyTracker accepted the purchase, so a false
            // result is still reported as an event.
            sendPurchaseEvent(context, purchase.a(), isSuccess);
        }
    }

    @Analytics
    private void sendPurchaseEvent(Context context, String purchaseId, boolean isSuccess) {
        log.i("Track purchase event (subscription_id=" + purchaseId + ", isSuccess=" + isSuccess + ")");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("subscriptionId", String.valueOf(purchaseId));
        params.put("isTracked", String.valueOf(isSuccess));
        // With a NullAnalyticsContext only the log line above is written and no event is sent.
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).logEvent("SubscriptionPurchased_Event",
                    params);
        }
    }

    @Nullable
    private JSONObject findSkuDetailsJson(Purchase purchase) {
        // The key taken from the purchase must match the productId cached from SkuDetails; a miss
        // means this tracker never cached details for that product.
        SkuDetails skuDetails = skuDetailsCache.get(purchase.a());
        if (skuDetails != null) {
            try {
                return skuDetailsToJson(skuDetails);
            } catch (JSONException e) {
                log.e("Unable to convert SkuDetails object to json", e);
            }
        } else {
            log.e("Unable to find sku details");
        }
        return null;
    }

    private JSONObject skuDetailsToJson(SkuDetails skuDetails) throws JSONException {
        JSONObject object = new JSONObject()
                .put("productId", skuDetails.a())
                .put("type", skuDetails.b())
                .put("price", skuDetails.c())
                .put("price_amount_micros", skuDetails.d())
                .put("price_currency_code", skuDetails.e())
                .put("title", skuDetails.f())
                .put("description", skuDetails.g())
                .put("subscriptionPeriod", skuDetails.h());
        // The first eight fields are always written; these four trial and introductory fields are
        // added only when non-empty, so a product without an offer yields JSON without those keys.
        if (!TextUtils.isEmpty(skuDetails.i())) {
            object.put("freeTrialPeriod", skuDetails.i());
        }
        if (!TextUtils.isEmpty(skuDetails.j())) {
            object.put("introductoryPrice", skuDetails.j());
        }
        if (!TextUtils.isEmpty(skuDetails.k())) {
            object.put("introductoryPriceAmountMicros", skuDetails.k());
        }
        if (!TextUtils.isEmpty(skuDetails.l())) {
            object.put("introductoryPriceCycles", skuDetails.l());
        }
        return object;
    }

    @Nullable
    private JSONObject parsePurchaseJson(Purchase purchase) {
        try {
            // A malformed string is logged and yields null, which makes trackPurchase skip the
            // purchase.
            return new JSONObject(purchase.d());
        } catch (JSONException e) {
            log.e("Unable to parse purchase original json", e);
        }
        return null;
    }

    private Map<String, String> buildBehaviorParams() {
        Map<String, String> mapParams = new HashMap<>();
        // A single entry under "behaviorname", read on each call so that a changed configuration
        // is picked up.
        mapParams.put("behaviorname", behaviorProvider.getConfiguration().getBehaviorName());
        return mapParams;
    }
}
