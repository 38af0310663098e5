/*
 * Task that reads the subscription purchases from the client in one synchronous call and reports
 * them as PurchaseInfo objects, or reports failure when the result code is not OK.
 */
package ru.pelraro.mailapp.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import ru.pelraro.mailapp.subscription.PurchaseInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlayBillingManager")
class PurchaseHistoryTask extends BillingTask<List<PurchaseInfo>> {

    private static final Log log = Log.getLog(PurchaseHistoryTask.class);

    public PurchaseHistoryTask(BillingClient billingClient, BillingManager.Callback<List<PurchaseInfo>> callback) {
        super(billingClient, callback);
    }

    @Override
    public void execute() {
        // The result is read synchronously, so the callback fires on whichever thread runs
        // execute: the caller's thread when already connected, otherwise the thread of the
        // connection listener.
        Purchase.PurchasesResult purchasesListResult = getClient().a(
                BillingClient.SkuType.SUBS);

        log.d("Purchased info was received (responseCode=" + purchasesListResult.a()
                + ",  purchases=" + purchasesListResult.b() + ")");
        if (isOkResponse(purchasesListResult.a())) {
            // An OK code with an empty list still succeeds, giving the caller an empty list rather
            // than a failure.
            notifySuccess(new SubscriptionMapper().toPurchases(
                    purchasesListResult.b()));
        } else {
            notifyFailure();
        }
    }

}
