/*
 * Base for one billing request: it holds the client and the caller's callback, and each subclass
 * implements execute to call the client and report through notifySuccess or notifyFailure.
 */
package ru.pelraro.mailapp.billing;

import com.android.billingclient.api.BillingClient;

abstract class BillingTask<T> {

    private final BillingManager.Callback<T> callback;
    private final BillingClient billingClient;

    public BillingTask(BillingClient client, BillingManager.Callback<T> callback) {
        this.billingClient = client;
        this.callback = callback;
    }

    protected BillingClient getClient() {
        return billingClient;
    }

    protected void notifySuccess(T result) {
        callback.onSuccess(result);
    }

    public void notifyFailure() {
        callback.onFailure();
    }

    protected boolean isOkResponse(int responseCode) {
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * BillingConnection calls this only when the connection is ready; if connecting fails it calls
     * notifyFailure instead and execute does not run.
     */
    public abstract void execute();
}
