/*
 * Plain product description (id, title, description, price, period) whose fields are set only
 * through its nested builder.
 */
package ru.pelraro.mailapp.subscription;

public class Subscription {
    private String productId;
    private String title;
    private String description;
    private String price;
    private SubscriptionPeriod period;

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public SubscriptionPeriod getPeriod() {
        return period;
    }

    /**
     * The self-referencing type T lets each setter return the subclass builder, so a chain like
     * new ExpirableSubscriptionBuilder().setTitle(t).setExpireTime(x) compiles. The (T) casts rely
     * on subclasses passing themselves as T.
     */
    public static class SubscriptionBuilder<T extends  SubscriptionBuilder<T>> {
        private final Subscription subscription;

        public SubscriptionBuilder() {
            this(new Subscription());
        }

        /**
         * Lets a subclass builder supply its own subclass instance, so the inherited setters fill
         * that object.
         */
        protected SubscriptionBuilder(Subscription subscription) {
            this.subscription = subscription;
        }

        public T setProductId(String productId) {
            subscription.productId = productId;
            return (T) this;
        }

        public T setTitle(String title) {
            subscription.title = title;
            return (T) this;
        }

        public T setDescription(String description) {
            subscription.description = description;
            return (T) this;
        }

        public T setPrice(String price) {
            subscription.price = price;
            return (T) this;
        }

        public T setPeriod(SubscriptionPeriod period) {
            subscription.period = period;
            return (T) this;
        }

        /**
         * Returns the instance being filled, not a copy, so setters called after build still
         * change the returned object.
         */
        public Subscription build() {
            return subscription;
        }
    }
}
