/*
 * SkuDetailsParams: part of the Play Billing stand-in (see BillingClient). Which products, of
 * which type, a details query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    final List<String> skus = new ArrayList<>();
    String type;

    private SkuDetailsParams() {
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder a(List<String> skus) {
            params.skus.addAll(skus);
            return this;
        }

        public Builder a(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams a() {
            return params;
        }
    }
}
