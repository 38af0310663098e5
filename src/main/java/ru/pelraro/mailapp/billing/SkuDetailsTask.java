/*
 * Task that asks the client for details of the given subscription ids and receives the answer
 * through a response listener. On an OK response with a list, the details are first cached in the
 * shared PurchaseTracker and then mapped to Subscription objects for the caller. Any other outcome
 * reports failure.
 */
package ru.pelraro.mailapp.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import ru.pelraro.mailapp.subscription.Subscription;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlayBillingManager")
class SkuDetailsTask extends BillingTask<List<Subscription>> {

    private static final Log log = Log.getLog(SkuDetailsTask.class);

    private final PurchaseTracker tracker;
    private final List<String> skuIds;

    public SkuDetailsTask(BillingClient client, BillingManager.Callback<List<Subscription>> callback,
                          List<String> skuIds, PurchaseTracker tracker) {
        super(client, callback);
        this.skuIds = skuIds;
        this.tracker = tracker;
    }

    @Override
    public void execute() {
        // Params combine the requested ids, passed as given, with the SUBS sku type.
        SkuDetailsParams params = SkuDetailsParams.c()
                .a(skuIds)
                .a(BillingClient.SkuType.SUBS)
                .a();

        // The answer arrives through the listener, so the callback can fire after execute has
        // returned.
        getClient().a(params, new SkuDetailsResponseListener() {
            @Override
            public void a(int responseCode, List<SkuDetails> skuDetailsList) {
                log.d("Sku details was received (responseCode=" + responseCode + ",  skuDetailsList=" +
                        skuDetailsList + ")");
                // A null list counts as failure even with OK, while an OK with an empty list
                // succeeds with an empty subscription list.
                if (isOkResponse(responseCode) && skuDetailsList != null) {
                    // Caching before notifySuccess means a purchase started from the caller's
                    // callback can already find its details when it is tracked.
                    tracker.cacheSkuDetails(skuDetailsList);
                    notifySuccess(new SubscriptionMapper()
                            .toSubscriptionDetails(skuDetailsList));
                } else {
                    notifyFailure();
                }
            }
        });
    }
}
