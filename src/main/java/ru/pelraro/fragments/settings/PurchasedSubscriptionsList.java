package ru.pelraro.fragments.settings;

import ru.pelraro.mailapp.subscription.SubscriptionPeriod;

/**
 * The settings' list of the user's purchased subscriptions.
 */
public interface PurchasedSubscriptionsList {

    /**
     * One row: a purchased subscription and when it expires.
     */
    interface Item {
        String getTitle();

        String getPrice();

        SubscriptionPeriod getPeriod();

        long getExpireTime();
    }
}
