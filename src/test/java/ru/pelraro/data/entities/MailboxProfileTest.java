/*
 * Checks two links between MailboxProfile and account user data. isUnauthorized reads the
 * key_unauthorized entry of the account with that login. Applying a switched transport writes the
 * transport's name under transport_type.
 */
package ru.pelraro.data.entities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailboxProfileTest {

    @Test
    public void accountUserDataTellsAuthorizationAndKeepsTheAppliedTransport() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("a@x.ru", "park.hotm.email.app");
        AccountManager.get(app).addAccountExplicitly(account, "pw", null);
        // A fresh account with no such entry counts as authorized.
        assertFalse(MailboxProfile.isUnauthorized("a@x.ru", Authenticator.getAccountManager(app)));
        // This exact key and value pair is the one shown to mark the account unauthorized.
        AccountManager.get(app).setUserData(account, "key_unauthorized", "value_unauthorized");
        assertTrue(MailboxProfile.isUnauthorized("a@x.ru", Authenticator.getAccountManager(app)));

        // switchTransport returns the profile, so the next line can read the chosen transport type
        // from it.
        MailboxProfile profile = new MailboxProfile("a@x.ru", "pw").switchTransport(MailboxProfile.TransportType.IMAP);
        // onTransportApplied takes the context and the profile, and stores the transport name on
        // the Android account of the profile's login.
        profile.getTransportType().onTransportApplied(app, profile);
        assertEquals("IMAP", AccountManager.get(app).getUserData(account, "transport_type"));
    }
}
