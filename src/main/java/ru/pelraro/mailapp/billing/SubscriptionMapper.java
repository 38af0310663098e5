/*
 * Converts billing-library objects into the app's own subscription types. SkuDetails become
 * Subscription entries, with a period parsed from the same duration string that PurchaseTracker
 * sends as subscriptionPeriod. Purchase objects become PurchaseInfo pairs. No state is kept, so
 * callers create a fresh instance for each use.
 */
package ru.pelraro.mailapp.billing;

import android.support.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.subscription.PurchaseInfo;
import ru.pelraro.mailapp.subscription.Subscription;
import ru.pelraro.mailapp.subscription.SubscriptionPeriod;

class SubscriptionMapper {

    /**
     * The output keeps the input's order and size, and an empty input gives an empty list.
     */
    public List<Subscription> toSubscriptionDetails(@NonNull List<SkuDetails> skuDetails) {
        List<Subscription> result = new ArrayList<>(skuDetails.size());
        for (SkuDetails skuDetail : skuDetails) {
            result.add(toSubscriptionDetail(skuDetail));
        }
        return result;
    }

    private Subscription toSubscriptionDetail(SkuDetails skuDetails) {
        return new Subscription.SubscriptionBuilder<>()
                .setProductId(skuDetails.a())
                .setTitle(skuDetails.f())
                .setDescription(skuDetails.g())
                .setPrice(skuDetails.c())
                .setPeriod(toSubscriptionPeriod(skuDetails))
                .build();
    }

    /**
     * Only these five exact strings are recognized: "P1M" gives MONTH, while any other value, such
     * as "P2M" or "P4W", falls back to SEASON.
     */
    private SubscriptionPeriod toSubscriptionPeriod(SkuDetails skuDetails) {
        switch (skuDetails.h()) {
            case "P1W":
                return SubscriptionPeriod.WEEK;
            case "P1M":
                return SubscriptionPeriod.MONTH;
            case "P3M":
                return SubscriptionPeriod.THREE_MONTHS;
            case "P6M":
                return SubscriptionPeriod.HALF_YEAR;
            case "P1Y":
                return SubscriptionPeriod.YEAR;
            default:
                return SubscriptionPeriod.SEASON;
        }
    }

    public List<PurchaseInfo> toPurchases(List<Purchase> purchases) {
        List<PurchaseInfo> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // The first of the two values is the same one PurchaseTracker uses as its cache key
            // when tracking a purchase.
            result.add(new PurchaseInfo(purchase.a(), purchase.b()));
        }
        return result;
    }

}
