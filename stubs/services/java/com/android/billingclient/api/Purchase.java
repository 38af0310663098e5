/*
 * Purchase: part of the Play Billing stand-in (see BillingClient). One purchase of a product, with
 * the time the program reads as its expiry, its JSON text and its signature.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final long expireTime;
    private final String json;
    private final String signature;

    public Purchase(String sku, long expireTime, String json, String signature) {
        this.sku = sku;
        this.expireTime = expireTime;
        this.json = json;
        this.signature = signature;
    }

    /** The product id. */
    public String a() {
        return sku;
    }

    public long b() {
        return expireTime;
    }

    /** The purchase as JSON text. */
    public String d() {
        return json;
    }

    public String e() {
        return signature;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int a() {
            return responseCode;
        }

        public List<Purchase> b() {
            return purchases;
        }
    }
}
