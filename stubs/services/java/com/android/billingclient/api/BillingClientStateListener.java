/*
 * BillingClientStateListener: part of the Play Billing stand-in (see BillingClient). Hears the
 * connection's setup result and its loss.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** Setup finished with this response code. */
    void a(int responseCode);

    /** The connection was lost. */
    void a();
}
