/*
 * BillingClient: a plain stand-in for the Play Billing client, which is not served here and is a
 * billing service. It connects at once and answers unpaid: no purchases, an empty catalogue, and a
 * purchase flow that opens but never completes (the user leaves it). Only a test may give it
 * another answer, through setAnswerForTests. Results are delivered on the main thread, as the
 * program expects of the real service; the purchase list is answered at once.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    private static List<SkuDetails> catalogue = Collections.emptyList();
    private static List<Purchase> purchases = Collections.emptyList();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only; nothing in the program calls it. Sets the products the store offers and the
     * purchases it holds for the user; a flow for a product among those purchases completes. Null
     * for either puts back the unpaid answer.
     */
    public static synchronized void setAnswerForTests(List<SkuDetails> offered, List<Purchase> owned) {
        catalogue = offered == null ? Collections.<SkuDetails>emptyList() : new ArrayList<>(offered);
        purchases = owned == null ? Collections.<Purchase>emptyList() : new ArrayList<>(owned);
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    /** Whether the connection is set up. */
    public boolean a() {
        return ready;
    }

    /** Connects; the listener hears OK on the main thread. */
    public void a(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.a(BillingResponse.OK);
            }
        });
    }

    /** The user's purchases of the given type. */
    public Purchase.PurchasesResult a(String skuType) {
        List<Purchase> result = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (BillingClient.class) {
                result.addAll(purchases);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, result);
    }

    /** The offered products of the asked type among the asked ids, in the catalogue's order. */
    public void a(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : catalogue) {
                if (params.skus.contains(details.a()) && details.b().equals(params.type)) {
                    result.add(details);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.a(BillingResponse.OK, result);
            }
        });
    }

    /**
     * Opens the purchase flow. It completes only for a product the test has set as purchased;
     * otherwise the user leaves it unpaid.
     */
    public int a(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.a().equals(params.sku)) {
                    bought = purchase;
                }
            }
        }
        final List<Purchase> updated = bought == null ? null : Collections.singletonList(bought);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(updated == null ? BillingResponse.USER_CANCELED : BillingResponse.OK, updated);
            }
        });
        return BillingResponse.OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder a(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
