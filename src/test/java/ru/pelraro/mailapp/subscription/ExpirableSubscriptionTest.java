/*
 * Checks the expirable subscription builder when it is given an expiry first and then a base offer
 * through copyFrom: the result must carry every base field of the offer plus the expiry.
 */
package ru.pelraro.mailapp.subscription;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ExpirableSubscriptionTest {

    @Test
    public void copyFromTakesEveryBaseFieldAndKeepsTheExpiry() {
        Subscription offer = new Subscription.SubscriptionBuilder<>().setProductId("no_ads_month")
                .setTitle("No ads").setDescription("Mail without ads").setPrice("$1")
                .setPeriod(SubscriptionPeriod.MONTH).build();

        // The expiry is set before copyFrom, so the test also shows that copyFrom leaves an expiry
        // that is already set in place.
        ExpirableSubscription bought = new ExpirableSubscription.ExpirableSubscriptionBuilder()
                .setExpireTime(1000L).copyFrom(offer).buildExpirable();

        assertEquals("no_ads_month", bought.getProductId());
        assertEquals("No ads", bought.getTitle());
        assertEquals("Mail without ads", bought.getDescription());
        assertEquals("$1", bought.getPrice());
        assertSame(SubscriptionPeriod.MONTH, bought.getPeriod());
        assertEquals(1000L, bought.getExpireTime());
    }
}
