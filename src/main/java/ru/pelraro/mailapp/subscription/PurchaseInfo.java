/*
 * Immutable pair of a product id and its expiry time for one purchase; it is matched against
 * subscription details by product id.
 */
package ru.pelraro.mailapp.subscription;

public class PurchaseInfo {

    private final String productId;
    private final long expireTime;

    public PurchaseInfo(String productId, long expireTime) {
        this.productId = productId;
        this.expireTime = expireTime;
    }

    public String getProductId() {
        return productId;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
