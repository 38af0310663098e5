/*
 * Adapts a subscription to the subscription-options list item interface, copying title, price and
 * period once at construction; product id and description are not carried over.
 */
package ru.pelraro.mailapp.subscription;

import ru.pelraro.fragments.settings.SubscriptionOptionsList;

public class SubscriptionOptionItem implements SubscriptionOptionsList.Item {

    private final String title;
    private final String price;
    private final SubscriptionPeriod period;

    public SubscriptionOptionItem(Subscription subscription) {
        title = subscription.getTitle();
        price = subscription.getPrice();
        period = subscription.getPeriod();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public SubscriptionPeriod getPeriod() {
        return period;
    }
}
