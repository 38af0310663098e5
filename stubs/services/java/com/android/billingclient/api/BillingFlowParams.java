/*
 * BillingFlowParams: part of the Play Billing stand-in (see BillingClient). The product a purchase
 * flow buys, its type, and the products it replaces.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

    String sku;
    String type;
    ArrayList<String> oldSkus;
    boolean replaceSkus;

    private BillingFlowParams() {
    }

    public static Builder h() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder a(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder a(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public Builder a(boolean replaceSkus) {
            params.replaceSkus = replaceSkus;
            return this;
        }

        public Builder b(String type) {
            params.type = type;
            return this;
        }

        public BillingFlowParams a() {
            return params;
        }
    }
}
