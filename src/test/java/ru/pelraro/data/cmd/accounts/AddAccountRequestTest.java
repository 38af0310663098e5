/*
 * Checks AddAccountRequest. The request adds an Android account with its password and any user
 * data gathered by putUserData, and execute reports whether the account was added. The results are
 * read back through the platform AccountManager, not through the wrapper the request was given.
 */
package ru.pelraro.data.cmd.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddAccountRequestTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AccountManager system = AccountManager.get(app);
    private final Account account = new Account("ann@hotm.email", "park.hotm.email.app");

    @Test
    public void addsTheAccountWithPasswordAndUserData() {
        // putUserData returns the request itself, so the entries chain before execute.
        boolean added = new AddAccountRequest(Authenticator.getAccountManager(app), account, "secret")
                .putUserData("order_number", "2").putUserData("type", "SMS").execute();

        assertTrue(added);
        // Exactly this one account of the type exists after the call.
        assertArrayEquals(new Account[]{account}, system.getAccountsByType("park.hotm.email.app"));
        assertEquals("secret", system.getPassword(account));
        assertEquals("2", system.getUserData(account, "order_number"));
        assertEquals("SMS", system.getUserData(account, "type"));
    }

    @Test
    public void anAccountThatExistsIsNotAddedAgain() {
        // The account is added directly, with password "old", so the request meets an account that
        // already exists.
        system.addAccountExplicitly(account, "old", null);

        // execute returns false and leaves the stored password as it was instead of replacing it.
        assertFalse(new AddAccountRequest(Authenticator.getAccountManager(app), account, "new").execute());
        assertEquals("old", system.getPassword(account));
    }
}
