/*
 * Implements BillingManager on top of a single BillingClient: each request is wrapped in a task
 * and handed to one shared BillingConnection, which runs it at once or after connecting. The
 * instance implements PurchasesUpdatedListener and is passed to the client builder, so purchase
 * updates come back here, are tracked for analytics and are then fanned out to the added
 * PurchaseListeners. The PurchaseTracker is shared with SkuDetailsTask, so details fetched by an
 * earlier query are available when a purchase is tracked.
 */
package ru.pelraro.mailapp.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.subscription.PurchaseInfo;
import ru.pelraro.mailapp.subscription.Subscription;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlayBillingManager")
public class PlayBillingManager implements PurchasesUpdatedListener,
        BillingManager {

    private static final Log log = Log.getLog(PlayBillingManager.class);

    private final BillingClient billingClient;
    private final List<PurchaseListener> listeners;
    private final BillingConnection connection;
    private final PurchaseTracker tracker;
    private final Context context;

    public PlayBillingManager(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        // No connection is started here; the first run on the connection does that.
        this.billingClient = BillingClient.a(context)
                .a(this)
                .a();

        this.connection = new BillingConnection(billingClient);
        this.tracker = new PurchaseTracker(context);
    }

    /**
     * Splits the outcome three ways: OK with a non-null list tracks the purchases, maps them once
     * and hands the same list to every listener; USER_CANCELED calls onCancelled; any other code,
     * including OK with a null list, calls onError.
     */
    @Override
    public void a(int responseCode, @Nullable List<Purchase> purchases) {
        log.d("Purchases info was updated (responseCode=" + responseCode + ", purchases=" + purchases + ")");
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            tracker.trackPurchases(purchases);
            List<PurchaseInfo> purchaseInfoList = new SubscriptionMapper().toPurchases(purchases);
            for (PurchaseListener listener : listeners) {
                listener.onPurchasesUpdated(purchaseInfoList);
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            for (PurchaseListener listener : listeners) {
                listener.onCancelled();
            }
        } else {
            for (PurchaseListener listener : listeners) {
                listener.onError();
            }
        }
    }

    @Override
    public void addListener(PurchaseListener listener) {
        // There is no removal method; listeners are called in the order they were added.
        listeners.add(listener);
    }

    @Override
    public void querySubscriptionDetails(List<String> skuIds, Callback<List<Subscription>> callback) {
        // Passing the tracker lets the task cache the fetched details, which trackPurchase needs
        // later to report a purchase of that product.
        connection.run(new SkuDetailsTask(billingClient, callback, skuIds, tracker));
    }

    @Override
    public void queryPurchases(Callback<List<PurchaseInfo>> callback) {
        connection.run(new PurchaseHistoryTask(billingClient, callback));
    }

    @Override
    public void purchaseSubscription(Activity activity, String sku, Callback<Void> callback) {
        // Success on the callback only means the client call returned OK; the result of the
        // purchase itself arrives later through the update method above.
        BillingFlowParams oauth = BillingFlowParams.h()
                .a(sku)
                .b("subs")
                .a();
        connection.run(new PurchaseFlowTask(billingClient, callback, oauth, activity));
    }

    @Override
    public void purchaseWithOptions(Activity activity, String sku, ArrayList<String> oldSkus, Callback<Void> callback) {
        // Same as purchaseSubscription, except the oldSkus list and a true flag are also passed to
        // the params builder.
        BillingFlowParams oauth = BillingFlowParams.h()
                .a(sku)
                .a(oldSkus)
                .a(true)
                .b("subs")
                .a();
        connection.run(new PurchaseFlowTask(billingClient, callback, oauth, activity));
    }
}
