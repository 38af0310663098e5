package ru.pelraro.fragments.settings;

import ru.pelraro.mailapp.subscription.SubscriptionPeriod;

/**
 * The settings' list of the subscriptions the user may buy.
 */
public interface SubscriptionOptionsList {

    /**
     * One row: a subscription on offer.
     */
    interface Item {
        String getTitle();

        String getPrice();

        SubscriptionPeriod getPeriod();
    }
}
