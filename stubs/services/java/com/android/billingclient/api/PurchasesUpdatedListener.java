/*
 * PurchasesUpdatedListener: part of the Play Billing stand-in (see BillingClient). Hears how a
 * purchase flow ended, with the purchases it made.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void a(int responseCode, List<Purchase> purchases);
}
