package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestArbiter arbiter = new RequestArbiter();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0).addAccount("alice@example.org", "secret");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInGetsATokenFromTheServerAndAWrongPasswordIsRefused() throws Exception {
        SignInCommand good = new SignInCommand(context, new SignInCommand.Params("alice@example.org", "secret"));
        CommandStatus<?> ok = good.execute(arbiter).getOrThrow();
        assertTrue(good.statusOK());
        SignInCommand.Result result = (SignInCommand.Result) ok.getData();
        assertEquals("alice@example.org", result.getLogin());
        assertFalse(result.getToken().isEmpty());

        SignInCommand bad = new SignInCommand(context, new SignInCommand.Params("alice@example.org", "guess"));
        assertTrue(bad.execute(arbiter).getOrThrow() instanceof CommandStatus.NO_AUTH);
        assertFalse(bad.statusOK());
    }
}
