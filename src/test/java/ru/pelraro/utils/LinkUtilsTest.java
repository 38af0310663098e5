package ru.pelraro.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinkUtilsTest {

    @Test
    public void onlyLinksWithANonWebSchemeAreAppLinks() {
        assertTrue(LinkUtils.isAppLink("market://details?id=park.hotm.email.app"));
        assertFalse(LinkUtils.isAppLink("HTTPS://hotm.email/ads"));
        assertFalse(LinkUtils.isAppLink("hotm.email/ads"));
        assertFalse(LinkUtils.isAppLink(null));
    }
}
