/*
 * Checks that SyncScheduler.schedule registers exactly one periodic sync for an account of the
 * app's type on the mail content authority, with a period of 15 minutes.
 */
package ru.pelraro.logic.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

    @Test
    public void schedulesPeriodicMailSyncForEachAccount() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account("user@hotm.park", "park.hotm.email.app");
        AccountManager.get(context).addAccountExplicitly(account, "pw", null);

        SyncScheduler.from(context).schedule();

        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "park.hotmail.mailbox.content");
        assertEquals(1, syncs.size());
        // PeriodicSync.period is in seconds, so 15 * 60 = 900 means every 15 minutes.
        assertEquals(15 * 60, syncs.get(0).period);
    }
}
