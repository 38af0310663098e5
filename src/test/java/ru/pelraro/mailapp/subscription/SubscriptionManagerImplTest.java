/*
 * Exercises the subscription manager and the billing manager it uses, both taken from the app's
 * Locator, against a BillingClient whose answers each test presets through a static hook. Billing
 * work only runs when the main looper is idled, so each test issues its requests, calls idle(),
 * and only then asserts. Callback outcomes are collected as strings in events, which record(),
 * subscribed() and ad hoc listeners append to. The hook is reset after every test, so no preset
 * details or purchases carry over.
 */
package ru.pelraro.mailapp.subscription;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.my.tracker.MyTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailapp.billing.BillingManager;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ordered log of callback outcomes. JUnit builds a new test instance per method, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Runs after each test and clears both preset answers, so details and purchases set by one
     * test never reach the next.
     */
    @After
    public void unpaidAgain() {
        BillingClient.setAnswerForTests(null, null);
    }

    @Test
    public void tasksStartedBeforeTheConnectionWaitAndRunInOrder() {
        BillingManager billing = Locator.from(context).locate(BillingManager.class);
        // Both requests are made before the main looper runs, so neither callback may fire yet;
        // they have to wait.
        billing.purchaseSubscription(Robolectric.buildActivity(Activity.class).create().get(), "no_ads_month",
                record("flow"));
        billing.queryPurchases(record("history"));
        assertTrue(events.isEmpty());

        idle();
        // After idling, the flow reports first and the history second, matching call order. The
        // flow gets a null result, logged as launched, and the history gets an empty list, since
        // nothing is preset.
        assertEquals(Arrays.asList("flow launched", "history []"), events);
    }

    @Test
    public void offeredSubscriptionsAreMappedFromTheirDetails() throws Exception {
        // Two details are preset; their periods P1M and P4M are expected to map to MONTH and
        // SEASON.
        BillingClient.setAnswerForTests(Arrays.asList(details("no_ads_month", "P1M"), details("no_ads_winter", "P4M")),
                null);
        SubscriptionManagerImpl manager = manager();
        manager.loadAvailableSubscriptions(Arrays.asList("no_ads_month", "no_ads_winter"));
        idle();

        // The offered list keeps the order of the details, and title, description and price come
        // straight from the JSON built by details().
        List<Subscription> offered = manager.getAvailableSubscriptions();
        assertEquals(2, offered.size());
        Subscription month = offered.get(0);
        assertEquals("no_ads_month", month.getProductId());
        assertEquals("Title no_ads_month", month.getTitle());
        assertEquals("About no_ads_month", month.getDescription());
        assertEquals("$1", month.getPrice());
        assertSame(SubscriptionPeriod.MONTH, month.getPeriod());
        assertSame(SubscriptionPeriod.SEASON, offered.get(1).getPeriod());
    }

    @Test
    public void thePurchaseHistoryGivesTheActiveSubscriptionWithItsExpiry() throws Exception {
        SubscriptionManagerImpl manager = manager();
        // With nothing preset, the first load finds no purchase, so there is no active
        // subscription and hasAdsSubscription is false.
        idle();
        assertNull(manager.getActiveSubscription());
        assertFalse(manager.hasAdsSubscription());

        BillingClient.setAnswerForTests(Collections.singletonList(details("no_ads_month", "P1M")),
                Collections.singletonList(purchase("no_ads_month", 5000L)));
        // Purchases are reloaded after the answers change. The expiry 5000 comes from the preset
        // purchase, and the has_ads_subscription flag is also written to default shared
        // preferences.
        manager.loadPurchases();
        idle();
        assertEquals("no_ads_month", manager.getActiveSubscription().getProductId());
        assertEquals(5000L, manager.getActiveSubscription().getExpireTime());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_ads_subscription", false));
    }

    @Test
    public void aCompletedPurchaseIsTrackedAndBecomesActive() throws Exception {
        BillingClient.setAnswerForTests(Collections.singletonList(details("no_ads_year", "P1Y")),
                Collections.singletonList(purchase("no_ads_year", 7000L)));
        SubscriptionManagerImpl manager = manager();
        manager.loadAvailableSubscriptions(Collections.singletonList("no_ads_year"));
        // MyTracker's purchase events are read through a static getter and can hold entries from
        // earlier tests, so only the one entry added after this count is checked.
        int tracked = MyTracker.getPurchaseEvents().size();

        // subscribe launches the flow and the preset no_ads_year purchase completes it. The
        // callback fires once, the expiry 7000 becomes active, and one tracking event carries the
        // offer title.
        manager.subscribe(activity(), "no_ads_year", subscribed());
        idle();
        assertEquals(Collections.singletonList("subscribed"), events);
        assertEquals(7000L, manager.getActiveSubscription().getExpireTime());
        assertEquals(tracked + 1, MyTracker.getPurchaseEvents().size());
        assertTrue(MyTracker.getPurchaseEvents().get(tracked).contains("\"title\":\"Title no_ads_year\""));
    }

    @Test
    public void theUnpaidFlowIsLaunchedAndLeavesNoSubscription() throws Exception {
        // No purchases are preset; this test expects that to end the flow as cancelled.
        BillingClient.setAnswerForTests(Collections.singletonList(details("no_ads_month", "P1M")), null);
        SubscriptionManagerImpl manager = manager();
        manager.loadAvailableSubscriptions(Collections.singletonList("no_ads_month"));
        // A listener added directly to the billing manager sees the outcome. Only onCancelled is
        // expected, and subscribed() must not fire.
        Locator.from(context).locate(BillingManager.class).addListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesUpdated(List<PurchaseInfo> purchaseList) {
                events.add("updated");
            }

            @Override
            public void onCancelled() {
                events.add("left unpaid");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });

        manager.subscribe(activity(), "no_ads_month", subscribed());
        idle();
        assertEquals(Collections.singletonList("left unpaid"), events);
        assertNull(manager.getActiveSubscription());
        assertFalse(manager.hasAdsSubscription());
        // The offer loaded before subscribing stays available after the cancelled flow.
        assertEquals(1, manager.getAvailableSubscriptions().size());
    }

    private SubscriptionManagerImpl manager() {
        // The locator returns the interface; the cast relies on SubscriptionManagerImpl being what
        // is registered for it.
        return (SubscriptionManagerImpl) Locator.from(context).locate(SubscriptionManager.class);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs every task posted to the main looper. The first test shows that no billing callback
        // arrives before this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds SkuDetails from JSON. Title and description are "Title " and "About " followed by the
     * sku, so an offer can be traced to its details, and every price is $1.
     */
    private static SkuDetails details(String sku, String period) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", sku).put("type", "subs").put("price", "$1")
                .put("title", "Title " + sku).put("description", "About " + sku)
                .put("subscriptionPeriod", period).toString());
    }

    private static Purchase purchase(String sku, long expireTime) throws Exception {
        // Only productId goes into the JSON; the sku and expiry are also passed directly, and the
        // last string is passed as given.
        return new Purchase(sku, expireTime, new JSONObject().put("productId", sku).toString(), "signed");
    }

    /**
     * Logs "name launched" for a null result, "name" plus the result otherwise, or "name failed".
     * T is inferred at each call site, so one helper serves both the flow and the history
     * callbacks.
     */
    private <T> BillingManager.Callback<T> record(final String name) {
        return new BillingManager.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                events.add(name + " " + (result == null ? "launched" : result));
            }

            @Override
            public void onFailure() {
                events.add(name + " failed");
            }
        };
    }

    private SubscriptionManager.SubscribeCallback subscribed() {
        return new SubscriptionManager.SubscribeCallback() {
            @Override
            public void onSubscribed() {
                events.add("subscribed");
            }
        };
    }
}
