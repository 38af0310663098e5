/*
 * SkuDetailsResponseListener: part of the Play Billing stand-in (see BillingClient). Hears the
 * details of the asked products.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void a(int responseCode, List<SkuDetails> skuDetailsList);
}
