/*
 * Keeps subscription state in memory, fed by asynchronous billing callbacks.
 * loadAvailableSubscriptions fills the offered list, and loadPurchases resolves purchases into one
 * active ExpirableSubscription. Purchase updates from the registered listener do the same, matched
 * against the offered list. Whether a subscription is active is mirrored into a boolean
 * preference, so hasAdsSubscription can answer before any query completes. subscribe starts a new
 * or replacement purchase, and the caller's callback waits in pendingCallbacks until the next
 * purchase update.
 */
package ru.pelraro.mailapp.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.billing.BillingManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SubscriptionManagerImpl")
public class SubscriptionManagerImpl implements SubscriptionManager {

    private static final Log log = Log.getLog(SubscriptionManagerImpl.class);

    private BillingManager billing;

    private final SharedPreferences preferences;
    /**
     * A successful details query replaces this list. Purchase updates are matched only against it,
     * so until it is loaded they find no match.
     */
    private final List<Subscription> availableSubscriptions = new ArrayList<>();
    /**
     * Callbacks for purchases the billing manager accepted. All of them fire and are cleared on
     * the next purchase update, whichever product it concerns.
     */
    private final List<SubscribeCallback> pendingCallbacks = new ArrayList<>();
    private final Context context;

    private ExpirableSubscription activeSubscription;

    public SubscriptionManagerImpl(Context context, BillingManager billingManager, SharedPreferences preferences) {
        this.context = context;
        billing = billingManager;
        this.preferences = preferences;
        // Registers the listener through which completed purchases reach applyPurchases and
        // release pending callbacks.
        billing.addListener(new PaymentCallback());
    }

    @Nullable
    @Override
    public ExpirableSubscription getActiveSubscription() {
        return activeSubscription;
    }

    private void setActiveSubscription(@Nullable ExpirableSubscription subscription) {
        // folders are refreshed only when a subscription appears or disappears
        boolean isSubscriptionCanceled = (activeSubscription == null) ^ (subscription == null);
        activeSubscription = subscription;
        // Written on every call, including A to B, so the stored flag tracks whether any
        // subscription is active.
        preferences.edit()
                .putBoolean("has_ads_subscription", activeSubscription != null)
                .apply();

        if (isSubscriptionCanceled) {
            CommonDataManager.from(context).refreshFolders();
        }
    }

    @Override
    public boolean hasAdsSubscription() {
        // Falls back to the stored flag, so a subscription seen in an earlier session still counts
        // until a purchase query clears it.
        return activeSubscription != null || preferences.getBoolean("has_ads_subscription", false);
    }

    @Override
    public List<Subscription> getAvailableSubscriptions() {
        // Always returns a fresh list that callers may modify; when a subscription is active, its
        // product is left out.
        return activeSubscription == null ? new ArrayList<>(availableSubscriptions) : getUnpurchasedSubscriptions();
    }

    private List<Subscription> getUnpurchasedSubscriptions() {
        List<Subscription> unpurchasedSubscriptions = new ArrayList<>();
        for (Subscription subscription : availableSubscriptions) {
            if (!TextUtils.equals(subscription.getProductId(), activeSubscription.getProductId())) {
                unpurchasedSubscriptions.add(subscription);
            }
        }
        return unpurchasedSubscriptions;
    }

    @Override
    public void subscribe(Activity activity, String productId, SubscribeCallback callback) {
        // The wrapper adds callback to pendingCallbacks only after the billing call reports
        // success; on failure it is logged and dropped.
        SubscribeActionCallback actionCallback = new SubscribeActionCallback(pendingCallbacks, callback);
        if (activeSubscription == null) {
            billing.purchaseSubscription(activity, productId, actionCallback);
        } else {
            // the current subscription is passed so that it gets replaced
            ArrayList<String> oldSkus = new ArrayList<>();
            oldSkus.add(activeSubscription.getProductId());
            billing.purchaseWithOptions(activity, productId, oldSkus, actionCallback);
        }
    }

    public void loadAvailableSubscriptions(List<String> skuList) {
        loadDetails(skuList);
    }

    public void loadPurchases() {
        queryPurchases();
    }

    private void loadDetails(final List<String> skuList) {
        billing.querySubscriptionDetails(skuList, new BillingManager.Callback<List<Subscription>>() {
            @Override
            public void onSuccess(List<Subscription> data) {
                // Clearing before adding replaces the list rather than appending to it; on failure
                // the previous list stays.
                availableSubscriptions.clear();
                availableSubscriptions.addAll(data);
            }

            @Override
            public void onFailure() {
                log.e("Unable to retrieve available subscriptions details");
            }
        });
    }

    private void queryPurchases() {
        billing.queryPurchases(new BillingManager.Callback<List<PurchaseInfo>>() {
            @Override
            public void onSuccess(final List<PurchaseInfo> purchases) {
                // An empty result means nothing is purchased, so the active subscription is
                // cleared without another query; a failed query leaves it unchanged.
                if (!purchases.isEmpty()) {
                    fetchPurchasedDetails(purchases);
                } else {
                    setActiveSubscription(null);
                }
            }

            @Override
            public void onFailure() {
                log.e("Unable to retrieve purchase info");
            }
        });
    }

    private void fetchPurchasedDetails(final List<PurchaseInfo> purchases) {
        // Details are requested only for purchased product ids, and purchases stays captured so
        // expiry times can be attached afterwards.
        billing.querySubscriptionDetails(collectPurchasedSkus(purchases), new BillingManager.Callback<List<Subscription>>() {
            @Override
            public void onSuccess(List<Subscription> subscriptions) {
                applyPurchases(subscriptions, purchases);
            }

            @Override
            public void onFailure() {
                log.e("Unable to retrieve purchased subscriptions details");
            }
        });
    }

    private List<String> collectPurchasedSkus(List<PurchaseInfo> purchases) {
        final List<String> purchasedSkus = new ArrayList<>();
        for (PurchaseInfo purchaseInfo : purchases) {
            purchasedSkus.add(purchaseInfo.getProductId());
        }
        return purchasedSkus;
    }

    private void applyPurchases(List<Subscription> subscriptions, List<PurchaseInfo> purchases) {
        List<ExpirableSubscription> purchasedSubscriptions = matchPurchases(subscriptions, purchases);
        // Only the first match becomes active, and order follows the subscription list. For
        // example, details [A, B] with purchases [B, A] gives [A, B], and A wins.
        if (purchasedSubscriptions.size() > 0) {
            setActiveSubscription(purchasedSubscriptions.get(0));
            if (purchasedSubscriptions.size() > 1) {
                log.e("User has more than one purchased subscription");
            }
        } else {
            setActiveSubscription(null);
        }
    }

    /**
     * Pairs every subscription with every purchase by product id, so a product id that appears
     * twice among purchases produces two entries.
     */
    private List<ExpirableSubscription> matchPurchases(List<Subscription> subscriptions, List<PurchaseInfo> purchases) {
        List<ExpirableSubscription> currentSubscriptions = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            for (PurchaseInfo purchaseInfo : purchases) {
                addIfMatching(currentSubscriptions, subscription, purchaseInfo);
            }
        }
        return currentSubscriptions;
    }

    private void addIfMatching(List<ExpirableSubscription> collection, Subscription subscription, PurchaseInfo purchase) {
        if (TextUtils.equals(subscription.getProductId(), purchase.getProductId())) {
            collection.add(new ExpirableSubscription.ExpirableSubscriptionBuilder()
                    .copyFrom(subscription)
                    .setExpireTime(purchase.getExpireTime())
                    .buildExpirable());
        }
    }

    private class PaymentCallback implements BillingManager.PurchaseListener {

        @Override
        public void onPurchasesUpdated(List<PurchaseInfo> purchases) {
            // Matches against the offered list, so a product missing from it, or an empty list,
            // leaves no match and clears the active subscription.
            applyPurchases(availableSubscriptions, purchases);
            // Runs after applyPurchases so callbacks see the updated active subscription; the list
            // is then emptied so each callback fires once.
            for (SubscribeCallback callback: pendingCallbacks) {
                callback.onSubscribed();
            }
            pendingCallbacks.clear();
        }

        @Override
        public void onCancelled() {
            log.i("User has closed the payment dialog");
        }

        @Override
        public void onError() {
            log.e("Error was occurred during payment process");
        }
    }

    /**
     * Static and given the shared pending list, so on success it adds the caller's callback to the
     * manager's list.
     */
    private static class SubscribeActionCallback implements BillingManager.Callback<Void> {

        private final List<SubscribeCallback> listeners;
        private final SubscribeCallback callback;

        private SubscribeActionCallback(List<SubscribeCallback> listeners, SubscribeCallback callback) {
            this.listeners = listeners;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Void data) {
            listeners.add(callback);
        }

        @Override
        public void onFailure() {
            log.e("Unable to execute subscribe action");
        }
    }
}
