/*
 * Exercises the AccountManagerWrapper that Authenticator.getAccountManager builds over the
 * Robolectric application. One test checks that user-data listeners are filtered by key, the other
 * checks how Authenticator.detectType picks an account type. Each test first adds the account
 * explicitly, because user data is stored on an existing account.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SystemAccountManagerWrapperTest {

    private final AccountManagerWrapper manager = Authenticator.getAccountManager(RuntimeEnvironment.getApplication());
    private final Account account = new Account("ann@hotm.email", "park.hotm.email.app");

    @Test
    public void aListenerHearsOnlyItsKey() {
        manager.addAccountExplicitly(account, "secret", null);
        final List<String> heard = new ArrayList<>();
        // The listener is bound to one key and posts through a Handler on the main looper, so its
        // callback runs only after that looper is idled.
        manager.addUserDataListener("unread_count", new AccountManagerListener(new Handler(Looper.getMainLooper())) {
            @Override
            public void onUserDataChanged(Account changed, String key, String value) {
                heard.add(changed.name + " " + key + "=" + value);
            }
        });

        manager.setUserData(account, "unread_count", "5");
        manager.setUserData(account, "order_number", "1");
        // Runs the posted callbacks; without this, heard would still be empty at the assertion.
        ShadowLooper.idleMainLooper();

        // Of the two writes, only the unread_count one reaches the listener; the order_number
        // change is filtered out because the key differs.
        assertEquals(List.of("ann@hotm.email unread_count=5"), heard);
        assertEquals("5", manager.getUserData(account, "unread_count"));
    }

    @Test
    public void detectTypeReadsTheStoredTypeElseTheDefault() {
        manager.addAccountExplicitly(account, "secret", null);
        manager.setUserData(account, "type", "OAUTH");

        assertEquals(Authenticator.Type.OAUTH, Authenticator.detectType("ann@hotm.email", manager));
        // An account that was never added falls back to DEFAULT, and so does a null manager,
        // instead of failing.
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.detectType("bob@hotm.email", manager));
        assertEquals(Authenticator.Type.DEFAULT, Authenticator.detectType("ann@hotm.email", null));
    }
}
