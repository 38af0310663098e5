/*
 * MyTracker: a stand-in for the myTracker analytics SDK, which is not served here. It sends
 * nothing; it counts the registration events it is told of, in memory. Purchases it is told of
 * are kept in memory too, each as the product's and the purchase's JSON text.
 */
package com.my.tracker;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MyTracker {

    private static int registrationEvents;
    private static final List<String> purchaseEvents = new ArrayList<>();

    private MyTracker() {
    }

    public static synchronized void trackRegistrationEvent() {
        registrationEvents++;
    }

    public static synchronized int getRegistrationEvents() {
        return registrationEvents;
    }

    /**
     * Keeps the purchase; true when both parts were given and it was kept.
     */
    public static synchronized boolean trackPurchaseEvent(JSONObject skuDetails, JSONObject purchase,
                                                          String signature, Map<String, String> params) {
        if (skuDetails == null || purchase == null) {
            return false;
        }
        purchaseEvents.add(skuDetails + " " + purchase);
        return true;
    }

    public static synchronized List<String> getPurchaseEvents() {
        return new ArrayList<>(purchaseEvents);
    }
}
