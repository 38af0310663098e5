/*
 * Contract for reading the current and offered subscriptions and for starting a purchase whose
 * completion is reported through SubscribeCallback.
 */
package ru.pelraro.mailapp.subscription;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.List;

public interface SubscriptionManager {

    /**
     * Null when no purchased subscription is known.
     */
    @Nullable
    ExpirableSubscription getActiveSubscription();

    boolean hasAdsSubscription();

    List<Subscription> getAvailableSubscriptions();

    void subscribe(Activity activity, String productId, SubscribeCallback callback);

    interface SubscribeCallback {
        void onSubscribed();
    }
}
