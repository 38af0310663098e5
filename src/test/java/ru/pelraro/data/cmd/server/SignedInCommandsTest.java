package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.cmd.server.session.ForegroundCommand;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.stubs.MailServerStub;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignedInCommandsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestArbiter arbiter = new RequestArbiter();
    private final Account account = new Account("a@x.ru", "park.hotm.email.app");
    private MailServerStub server;

    @Before
    public void setUp() throws Exception {
        // The server knows the same login and password that the Android account stores, and serves
        // the account's first and last name.
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw").setName("a@x.ru", "Anna", "Ivanova");
        // commit writes synchronously, so the commands built afterwards already see the host and
        // the current login.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost())
                .putString("cur_account_login", "a@x.ru").commit();
        AccountManager.get(context).addAccountExplicitly(account, "pw", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accountInfoBecomesTheAccountsNameAndARefusedTokenIsDropped() throws Exception {
        // A token the server never issued is cached, so the first request is refused.
        AccountManager.get(context).setAuthToken(account, SignedInCommand.TOKEN_TYPE, "forged");
        RequestAccountInfoCommand refused = new RequestAccountInfoCommand(context,
                new MailboxContextHolder(new MailboxProfile("a@x.ru")));
        // The refusal comes back as a NO_AUTH status rather than an exception, and the cached
        // token is gone afterwards.
        assertTrue(refused.execute(arbiter).getOrThrow() instanceof CommandStatus.NO_AUTH);
        assertNull(AccountManager.get(context).peekAuthToken(account, SignedInCommand.TOKEN_TYPE));

        // The second run, made with the refused token already dropped, is the one that stores the
        // names checked below.
        new RequestAccountInfoCommand(context, new MailboxContextHolder(new MailboxProfile("a@x.ru")))
                .execute(arbiter).getOrThrow();

        assertEquals("Anna", AccountManager.get(context).getUserData(account, "account_key_first_name"));
        assertEquals("Ivanova", AccountManager.get(context).getUserData(account, "account_key_last_name"));
    }

    @Test
    public void foregroundTellsTheServerTheCurrentAccount() throws Exception {
        assertTrue(new ForegroundCommand(context).execute(arbiter).getOrThrow() instanceof CommandStatus.OK);
        // The server records exactly one foreground call, for the login that the preferences name
        // as current.
        assertEquals(singletonList("a@x.ru"), server.getForegrounds());
    }
}
