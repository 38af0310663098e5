/*
 * Declares the billing contract the app depends on: one-shot queries and purchase launches each
 * report through a Callback, while purchase results that arrive later are pushed to every added
 * PurchaseListener.
 */
package ru.pelraro.mailapp.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.subscription.PurchaseInfo;
import ru.pelraro.mailapp.subscription.Subscription;

public interface BillingManager {
    void queryPurchases(Callback<List<PurchaseInfo>> callback);

    void querySubscriptionDetails(List<String> skuIds, Callback<List<Subscription>> callback);

    void purchaseSubscription(Activity activity, String sku, Callback<Void> callback);

    void purchaseWithOptions(Activity activity, String sku, ArrayList<String> oldSkus, Callback<Void> callback);

    void addListener(PurchaseListener purchaseListener);

    /**
     * Per-request result: onSuccess carries the value, which is null for the Void purchase calls,
     * and onFailure carries nothing.
     */
    interface Callback<T> {
        void onSuccess(T object);

        void onFailure();
    }

    interface PurchaseListener {
        void onPurchasesUpdated(List<PurchaseInfo> purchaseList);
        void onCancelled();
        void onError();
    }
}
