/*
 * Checks three push helpers under Robolectric: a dynamic string tag survives a round trip through
 * JSON, the auth provider picks the cookie or the access token by the tornado setting, and the
 * availability checker sees Play services only once their package is installed.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.AuthSettings;
import ru.pelraro.util.push.gcm.GCMAvailabilityChecker;
import ru.pelraro.util.push.model.DynamicStringTag;
import ru.pelraro.util.push.provider.AuthProvider.TokenResult;
import ru.pelraro.util.push.provider.impl.AuthProviderImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dynamicStringTagGoesToJsonAndBack() throws Exception {
        DynamicStringTag tag = new DynamicStringTag("push_title_news", 7);
        assertEquals(tag, DynamicStringTag.Companion.fromJson(tag.convertToJSON()));
        // The pusher id is written to the JSON under the key pusher_id.
        assertEquals(7, tag.convertToJSON().getInt("pusher_id"));
    }

    @Test
    public void authProviderGivesTheTokenOfTheApiTheSettingsAskFor() {
        Account account = new Account("bob@example.org", "park.hotm.email.app");
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, "pw", null);
        // Each token is stored under its own auth token type, so the test can tell which one the
        // provider read.
        accounts.setAuthToken(account, "ru.pelraro", "cookie");
        accounts.setAuthToken(account, "ru.pelraro.access_token", "access");
        AuthProviderImpl provider = new AuthProviderImpl(context);

        TokenResult legacy = provider.getServiceToken("bob@example.org");
        assertEquals("cookie", legacy.getToken());
        assertEquals(TokenResult.TokenType.MPOP_COOKIE, legacy.getTokenType());
        // The tornado flag is global, so the finally block turns it back off to keep it out of
        // other tests.
        try {
            AuthSettings.get().setTornado(true);
            TokenResult tornado = provider.getServiceToken("bob@example.org");
            assertEquals("access", tornado.getToken());
            assertEquals(TokenResult.TokenType.ACCESS_TOKEN, tornado.getTokenType());
            // A blank access token counts as no token: the provider then returns null rather than
            // a result holding the blank.
            accounts.setAuthToken(account, "ru.pelraro.access_token", " ");
            assertNull(provider.getServiceToken("bob@example.org"));
        } finally {
            AuthSettings.get().setTornado(false);
        }
    }

    @Test
    public void playServicesAreAvailableOnlyWhenInstalled() {
        GCMAvailabilityChecker checker = new GCMAvailabilityChecker(context);
        // Without the Play services package the check fails but reports a state the user can
        // recover from.
        AvailabilityCheckResult missing = checker.checkForAvailability();
        assertFalse(missing.isAvailable());
        assertTrue(missing.isUserRecoverable());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package named com.google.android.gms in the shadow package manager is
        // enough for the check to pass.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        assertTrue(checker.checkForAvailability().isAvailable());
    }
}
