/*
 * Robolectric test that sends a real open command to MailServerStub, whose host is stored in the
 * mail_api_host preference for the program to use. It adds an account to AccountManager, renews
 * the analytics session of a mailbox context and runs the command through ServerCommands.wrap. It
 * checks that the stub records the renewed session only while the account has not been marked
 * unauthorized.
 */
package ru.pelraro.serverapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.MailboxContextUtils;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.stubs.MailServerStub;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0);
        // commit writes synchronously, so the host is in place before any request the program
        // makes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
        // the program's first refresh of the accounts is over before the test adds one (it marks an
        // account it finds without a type unauthorized)
        CommonDataManager.from(context).awaitInitialization();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aRenewedSessionIsOpenedOnTheServerOnlyForAnAuthorizedAccount() throws Exception {
        Account account = new Account("alice@example.org", "park.hotm.email.app");
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(context).addAccountExplicitly(account, "secret", userData);
        MailboxContextHolder holder = new MailboxContextHolder(new MailboxProfile("alice@example.org"));
        String oldSession = holder.getAnalyticsSession().getId();

        MailboxContext current = holder.toMailboxContext();
        // Renewing through the context changes the id the holder reports, so both see one
        // analytics session.
        current.renewSession();
        String newSession = holder.getAnalyticsSession().getId();
        assertNotEquals(oldSession, newSession);
        assertTrue(open(current) instanceof CommandStatus.OK);
        // The stub keeps one entry per open it received, made of the login, a space and the
        // session id.
        assertEquals(asList("alice@example.org " + newSession), server.getSessions());

        // With this user data set the account counts as unauthorized: the command ends with
        // NO_AUTH and the stub's list stays at one entry, so the request never reaches it.
        AccountManager.get(context).setUserData(account, "key_unauthorized", "value_unauthorized");
        assertTrue(open(current) instanceof CommandStatus.NO_AUTH);
        assertEquals(1, server.getSessions().size());
    }

    /**
     * Wraps the open command with the context's login and session parameters, runs it through a
     * fresh RequestArbiter and returns its status, or throws its failure through getOrThrow;
     * callers test the status class with instanceof.
     */
    private Object open(MailboxContext current) throws Exception {
        return ServerCommands.wrap(context, MailboxContextUtils.getLogin(current), MailboxContextUtils.getSessionParams(current),
                current.getAnalyticsSession().createOpenCommand(context, current)).execute(new RequestArbiter()).getOrThrow();
    }
}
