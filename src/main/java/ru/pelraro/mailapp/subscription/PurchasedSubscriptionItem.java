/*
 * Adapts an expirable subscription to the purchased-subscriptions list item interface.
 */
package ru.pelraro.mailapp.subscription;

import ru.pelraro.fragments.settings.PurchasedSubscriptionsList;

public class PurchasedSubscriptionItem implements PurchasedSubscriptionsList.Item {

    private final String title;
    private final String price;
    private final SubscriptionPeriod period;
    private final long expireTime;

    /**
     * Copies title, price, period and expiry once at construction, so later changes made through a
     * builder that still holds that subscription do not show up here.
     */
    public PurchasedSubscriptionItem(ExpirableSubscription subscription) {
        title = subscription.getTitle();
        price = subscription.getPrice();
        period = subscription.getPeriod();
        expireTime = subscription.getExpireTime();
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

    @Override
    public long getExpireTime() {
        return expireTime;
    }
}
