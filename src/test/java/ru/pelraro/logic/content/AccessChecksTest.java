/*
 * Tests three access checks that pass by returning and deny by throwing their own exception types.
 * PinAccess reads a boolean preference, PermissionAccess compares the permissions it is given with
 * those granted, and AuthAccess reads the account's user data.
 */
package ru.pelraro.logic.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccessChecksTest {

    @Test
    public void pinLockDeniesAccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the preference unset the check passes; after PREF_PIN_LOCKED is set to true, a new
        // PinAccess throws.
        new PinAccess(app).check();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PinAccess.PREF_PIN_LOCKED, true).commit();
        try {
            new PinAccess(app).check();
            fail();
        } catch (PinAccess.PinAccessException expected) {
        }
    }

    @Test
    public void missingPermissionIsNamed() {
        Application app = RuntimeEnvironment.getApplication();
        // Only READ_CONTACTS is granted, so the exception should list just the missing
        // WRITE_EXTERNAL_STORAGE and leave out the granted one.
        shadowOf(app).grantPermissions(Permission.READ_CONTACTS.getName());
        try {
            new PermissionAccess(app, Arrays.asList(Permission.READ_CONTACTS, Permission.WRITE_EXTERNAL_STORAGE)).check();
            fail();
        } catch (PermissionAccess.PermissionException e) {
            assertEquals(Arrays.asList(Permission.WRITE_EXTERNAL_STORAGE), e.getPermissions());
        }
    }

    @Test
    public void unauthorizedAccountIsDenied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("a@hotm.email", "park.hotm.email.app");
        AccountManager.get(app).addAccountExplicitly(account, "pw", null);
        // The same AuthAccess object passes first and fails after the user data changes, so the
        // check reads the account state on each call rather than when it is built.
        AuthAccess access = new AuthAccess(app, new MailboxContextHolder(new MailboxProfile("a@hotm.email")));
        access.check();
        AccountManager.get(app).setUserData(account, "key_unauthorized", "value_unauthorized");
        try {
            access.check();
            fail();
        } catch (AuthAccess.AuthAccessException e) {
            // The exception carries the profile that was denied, which lets a caller tell which
            // login needs signing in again.
            assertEquals("a@hotm.email", e.getProfile().getLogin());
        }
    }
}
