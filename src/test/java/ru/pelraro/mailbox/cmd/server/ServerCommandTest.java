/*
 * Runs the server commands against a local MailServerStub. Each test starts the stub with one
 * account, points the mail_api_host preference at it, and stops it afterwards. Sign-in must return
 * the login and a non-empty token, or NO_AUTH for a wrong password. Folder login needs both the
 * folder password and a token the stub issued. A pong must reach the stub's log, and with the stub
 * stopped, sign-in reports NETWORK_ERROR.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.cmd.server.PongHostProvider;
import ru.pelraro.data.cmd.server.SendPongCmd;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;

@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestArbiter arbiter = new RequestArbiter();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0).addAccount("alice@example.org", "secret");
        // commit writes the preference synchronously, so the host is stored before any command
        // runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInGetsATokenFromTheServerAndAWrongPasswordIsRefused() throws Exception {
        SignInCommand good = new SignInCommand(context, new SignInCommand.Params("alice@example.org", "secret"));
        // statusOK is checked on the command itself as well as on the returned status.
        CommandStatus<?> ok = good.execute(arbiter).getOrThrow();
        assertTrue(good.statusOK());
        SignInCommand.Result result = (SignInCommand.Result) ok.getData();
        assertEquals("alice@example.org", result.getLogin());
        assertFalse(result.getToken().isEmpty());

        SignInCommand bad = new SignInCommand(context, new SignInCommand.Params("alice@example.org", "guess"));
        assertTrue(bad.execute(arbiter).getOrThrow() instanceof CommandStatus.NO_AUTH);
        assertFalse(bad.statusOK());
    }

    @Test
    public void folderLoginNeedsTheFolderPasswordAndAValidToken() throws Exception {
        server.protectFolder("alice@example.org", 7L, "folder-pw");
        SignInCommand.Result session = (SignInCommand.Result) new SignInCommand(context,
                new SignInCommand.Params("alice@example.org", "secret")).execute(arbiter).getOrThrow().getData();

        // The folder id 7 comes back as the data of a successful login.
        assertEquals(7L, folderLogin(session.getToken(), "folder-pw").getData());
        assertTrue(folderLogin(session.getToken(), "wrong") instanceof CommandStatus.FOLDER_ACCESS_DENIED);
        // A token the stub never issued gives NO_AUTH even with the right folder password, which
        // is distinct from FOLDER_ACCESS_DENIED for a wrong password.
        assertTrue(folderLogin("forged-token", "folder-pw") instanceof CommandStatus.NO_AUTH);
    }

    @Test
    public void pongReachesTheServerAndAnUnreachableServerGivesANetworkError() throws Exception {
        String url = "http://" + server.getHost() + "/pong?id=42";
        // The pong URL is given both as the command params and to the host provider.
        SendPongCmd pong = new SendPongCmd(context, new SendPongCmd.PongCommandParams(url), new PongHostProvider(context, Uri.parse(url)));
        assertTrue(pong.execute(arbiter).getOrThrow() instanceof CommandStatus.OK);
        assertEquals(asList("/pong?id=42"), server.getPongs());

        // The stub is stopped mid-test, so the next request finds nothing at the saved host.
        server.stop();
        SignInCommand signIn = new SignInCommand(context, new SignInCommand.Params("alice@example.org", "secret"));
        assertTrue(signIn.execute(arbiter).getOrThrow() instanceof CommandStatus.NETWORK_ERROR);
    }

    /**
     * Each call builds a new FolderLoginCommand for alice and folder 7, and returns the status
     * unchanged so callers can test its type.
     */
    private CommandStatus<?> folderLogin(String token, String password) throws Exception {
        return new FolderLoginCommand(context, "alice@example.org", token, new FolderLoginCommand.Params(7L, password))
                .execute(arbiter).getOrThrow();
    }
}
