/*
 * SkuDetails: part of the Play Billing stand-in (see BillingClient). The details of one offered
 * product, read from its JSON text (the keys the program itself writes for them).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** The product id. */
    public String a() {
        return json.optString("productId");
    }

    /** The product type, such as "subs". */
    public String b() {
        return json.optString("type");
    }

    /** The price as shown. */
    public String c() {
        return json.optString("price");
    }

    public long d() {
        return json.optLong("price_amount_micros");
    }

    public String e() {
        return json.optString("price_currency_code");
    }

    public String f() {
        return json.optString("title");
    }

    public String g() {
        return json.optString("description");
    }

    /** The billing period, such as "P1M". */
    public String h() {
        return json.optString("subscriptionPeriod");
    }

    public String i() {
        return json.optString("freeTrialPeriod");
    }

    public String j() {
        return json.optString("introductoryPrice");
    }

    public String k() {
        return json.optString("introductoryPriceAmountMicros");
    }

    public String l() {
        return json.optString("introductoryPriceCycles");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
