/*
 * Runs mail loading commands against a local mail server stub and checks what lands in the
 * mail_message table. The stub has two accounts; the first has two mails in folder 0, only m1 with
 * a true flag, plus m3 in folder 5, and the second has one mail in folder 0. Tests add device
 * accounts with the right or a wrong password, which decides whether the stub accepts the load,
 * then run the default, alternative or periodic sync command with the test's RequestArbiter.
 */
package ru.pelraro.logic.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailsLoadCommandsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestArbiter arbiter = new RequestArbiter();
    private MailServerStub server;
    private Dao<MailMessage, Integer> mails;

    @Before
    public void setUp() throws Exception {
        mails = MailContentProvider.getMailsDao(context);
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw").addAccount("b@x.ru", "pw2")
                .addMail("a@x.ru", 0, "m1", "Hello", true).addMail("a@x.ru", 0, "m2", "Bill", false)
                .addMail("a@x.ru", 5, "m3", "Other", true).addMail("b@x.ru", 0, "n1", "Hi", false);
        // Stores the stub's host under mail_api_host so the commands send their requests to it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void tearDown() {
        // Stopped after each test, so every test starts with its own stub.
        server.stop();
    }

    /**
     * Adds a device account with no user data; its password is what the stub checks when the load
     * commands run.
     */
    private void addAccount(String login, String password) {
        AccountManager.get(context).addAccountExplicitly(new Account(login, "park.hotm.email.app"), password, null);
    }

    private LoadMailsParams<Long> inbox(String login) {
        // Parameters for folder 0 of the given login; the remaining numbers and flags are the same
        // for every test.
        return new LoadMailsParams<>(new MailboxContextHolder(new MailboxProfile(login)), 0L, 0, 10, 1L, true, false, false);
    }

    @Test
    public void loadingStoresTheFoldersMailsAndAlternativeLoadingOnlyTheUnread() throws Exception {
        addAccount("a@x.ru", "pw");
        CommandStatus<?> unread = MailsLoadCommands.from(context).createAlternativeLoadCommand(inbox("a@x.ru"))
                .execute(arbiter).getOrThrow();
        // Only m1 in folder 0 has the true flag, so the alternative load stores one mail, with its
        // subject.
        assertEquals(1, unread.getData());
        assertEquals("Hello", mails.queryRaw("SELECT subject FROM mail_message WHERE id = ?", "m1").getFirstResult()[0]);
        CommandStatus<?> all = MailsLoadCommands.from(context).createDefaultLoadCommand(inbox("a@x.ru"))
                .execute(arbiter).getOrThrow();

        // The default load then gets both folder-0 mails; m1 is not stored twice, so the table
        // holds two rows and m3 from folder 5 stays out.
        assertEquals(2, all.getData());
        assertEquals(2, mails.countOf());
        assertEquals("a@x.ru", mails.queryForAll().get(0).getAccountName());
    }

    @Test
    public void aRefusedPasswordGivesNoAuthAndStoresNothing() throws Exception {
        addAccount("a@x.ru", "wrong");
        CommandStatus<?> status = MailsLoadCommands.from(context).createDefaultLoadCommand(inbox("a@x.ru"))
                .execute(arbiter).getOrThrow();

        // A refused password yields a NO_AUTH status rather than an exception, and nothing is
        // written.
        assertTrue(status instanceof CommandStatus.NO_AUTH);
        assertEquals(0, mails.countOf());
    }

    @Test
    public void periodicSyncLoadsTheInboxOfEveryAccount() throws Exception {
        addAccount("a@x.ru", "pw");
        addAccount("b@x.ru", "pw2");
        CommandStatus<?> status = new PeriodicSyncCommand(context).execute(arbiter).getOrThrow();

        // Two inbox mails of the first account plus one of the second make three; m3 in folder 5
        // is not loaded.
        assertEquals(3, status.getData());
        assertEquals(3, mails.countOf());
    }
}
