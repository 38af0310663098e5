/*
 * Checks that ShrinkCommand deletes stored folders whose account is absent from the account
 * manager and reports how many it removed. Two folder rows with the same id are inserted, one for
 * an account added to the device and one for a login that is not, and only the first may remain.
 */
package ru.pelraro.logic.shrink.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShrinkCommandTest {

    @Test
    public void dropsTheFoldersOfAccountsNoLongerOnTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager.get(context).addAccountExplicitly(new Account("a@x.ru", "park.hotm.email.app"), "pw", null);
        // The DAO comes from the database helper of the mail provider's authority, so the raw
        // inserts land in the folder table.
        Dao<MailBoxFolder, ?> dao = OrmContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY)
                .getDao(MailBoxFolder.class);
        dao.executeRaw("INSERT INTO folder (id, account) VALUES (?, ?)", "0", "a@x.ru");
        // Both rows share folder id 0; only the account column tells them apart.
        dao.executeRaw("INSERT INTO folder (id, account) VALUES (?, ?)", "0", "gone@x.ru");

        CommandStatus<?> status = new ShrinkCommand(context).execute(new RequestArbiter()).getOrThrow();

        // The status data is the number of folders removed: one of the two.
        assertEquals(1, status.getData());
        assertEquals(1, dao.countOf());
        assertEquals("a@x.ru", dao.queryForAll().get(0).getAccountName());
    }
}
