/*
 * Holds a subscription plus an expiry time. Its builder extends the base subscription builder and
 * hands it the same instance, so the inherited setters and setExpireTime fill one object, and that
 * object is returned rather than a copy.
 */
package ru.pelraro.mailapp.subscription;

public class ExpirableSubscription extends Subscription {
    private long expireTime;

    public long getExpireTime() {
        return expireTime;
    }

    public static class ExpirableSubscriptionBuilder extends Subscription.SubscriptionBuilder<ExpirableSubscriptionBuilder> {
        /**
         * Same object the superclass builder writes to; it is kept here because the base builder's
         * field is private and the expiry setter needs it.
         */
        private final ExpirableSubscription subscription;

        public ExpirableSubscriptionBuilder() {
            this(new ExpirableSubscription());
        }

        private ExpirableSubscriptionBuilder(ExpirableSubscription subscription) {
            super(subscription);;
            this.subscription = subscription;
        }

        /**
         * Copies the five base fields but not expireTime, which stays 0 until setExpireTime is
         * called.
         */
        public ExpirableSubscriptionBuilder copyFrom(Subscription subscription) {
            setProductId(subscription.getProductId());
            setTitle(subscription.getTitle());
            setDescription(subscription.getDescription());
            setPrice(subscription.getPrice());
            setPeriod(subscription.getPeriod());
            return this;
        }

        public ExpirableSubscriptionBuilder setExpireTime(long expireTime) {
            subscription.expireTime = expireTime;
            return this;
        }

        @Override
        public Subscription build() {
            return buildExpirable();
        }

        public ExpirableSubscription buildExpirable() {
            return subscription;
        }
    }
}
