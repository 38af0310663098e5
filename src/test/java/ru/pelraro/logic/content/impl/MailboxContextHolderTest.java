/*
 * Checks that isAccountActive accepts only the login saved under cur_account_login in default
 * shared preferences, and that a MailboxContext taken from a holder keeps the profile the holder
 * had at that moment, even after the holder's profile is replaced.
 */
package ru.pelraro.logic.content.impl;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.MailboxContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailboxContextHolderTest {

    @Test
    public void onlyTheSavedCurrentAccountIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cur_account_login", "a@hotm.email").commit();
        assertTrue(MailboxContextHolder.isAccountActive(app, "a@hotm.email"));
        assertFalse(MailboxContextHolder.isAccountActive(app, "b@hotm.email"));
    }

    @Test
    public void snapshotKeepsTheProfileItWasTakenWith() {
        MailboxProfile first = new MailboxProfile("a@hotm.email");
        MailboxContextHolder holder = new MailboxContextHolder(first);
        MailboxContext snapshot = holder.toMailboxContext();
        // Replacing the holder's profile after the snapshot must not reach the snapshot.
        holder.setProfile(new MailboxProfile("b@hotm.email"));
        assertEquals(first, snapshot.getProfile());
        // A fresh snapshot is expected not to report an expired session.
        assertFalse(snapshot.isSessionExpired());
    }
}
