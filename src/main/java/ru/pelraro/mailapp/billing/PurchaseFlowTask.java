/*
 * Task that, once the connection is ready, hands the stored activity and params to the client,
 * then reports success when the returned code is OK and failure otherwise.
 */
package ru.pelraro.mailapp.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlayBillingManager")
class PurchaseFlowTask extends BillingTask<Void> {

    private static final Log log = Log.getLog(PurchaseFlowTask.class);

    private final BillingFlowParams billingParams;
    /**
     * The activity is kept until execute runs, which may happen only after the connection is
     * established.
     */
    private final Activity activity;

    public PurchaseFlowTask(BillingClient client, BillingManager.Callback<Void> callback, BillingFlowParams params,
                            Activity activity) {
        super(client, callback);
        this.billingParams = params;
        this.activity = activity;
    }

    @Override
    public void execute() {
        // The callback reflects only this returned code: OK yields onSuccess(null) even if the
        // user later cancels, which reaches PurchaseListener.onCancelled instead.
        int responseCode = getClient().a(activity, billingParams);
        log.d("Billing flow was launched with response code " + responseCode);
        if (isOkResponse(responseCode)) {
            notifySuccess(null);
        } else {
            notifyFailure();
        }
    }

}
