/*
 * Covers three commands that act only on local device state: ChangeTransportCommand on
 * AccountManager user data, ResolveAttachmentsCommand on file URIs, and PackagesCheckCommand on
 * installed packages. Each is executed with the shared RequestArbiter, and its result is read
 * through getOrThrow.
 */
package ru.pelraro.logic.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.cmd.attachments.ResolveAttachmentsCommand;
import ru.pelraro.logic.sync.PackagesCheckCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalWorkerCommandsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RequestArbiter arbiter = new RequestArbiter();

    @Test
    public void transportIsKeptForAnAccountOnTheDeviceOnly() throws Exception {
        // The account has to exist in the AccountManager, or the command has nowhere to store the
        // transport.
        Account account = new Account("a@x.ru", "park.hotm.email.app");
        AccountManager.get(context).addAccountExplicitly(account, "pw", null);
        MailboxProfile imap = new MailboxProfile("a@x.ru", "pw").switchTransport(MailboxProfile.TransportType.IMAP);

        // On success the transport name "IMAP" is stored under the account's "transport_type" user
        // data.
        assertTrue(new ChangeTransportCommand(context, imap).execute(arbiter).getOrThrow() instanceof CommandStatus.OK);
        assertEquals("IMAP", AccountManager.get(context).getUserData(account, "transport_type"));
        // A profile whose login has no device account ends as an ERROR status rather than a thrown
        // exception.
        assertTrue(new ChangeTransportCommand(context, new MailboxProfile("gone@x.ru")).execute(arbiter).getOrThrow()
                instanceof CommandStatus.ERROR);
    }

    @Test
    public void attachmentUrisResolveToReadableFilesAndUnreadableOnesAreLeftOut() throws Exception {
        // The temp file holds "hi" so it can be read, while the second URI points at a path that
        // does not exist.
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "hi".getBytes());
        List<String> uris = Arrays.asList(Uri.fromFile(file).toString(), "file:///no/such/file.txt");

        // Only the readable file comes back; the missing one is dropped without failing the
        // command.
        List<File> files = new ResolveAttachmentsCommand(context.getContentResolver(), uris).execute(arbiter).getOrThrow();

        assertEquals(Collections.singletonList(file), files);
    }

    @Test
    public void packagesCheckNamesOnlyInstalledPackages() throws Exception {
        // One made-up package name and the test app's own package, which Robolectric reports as
        // installed.
        List<Configuration.PackageCheckerItem> packages = Arrays.asList(
                new Configuration.PackageCheckerItem("no.such.app"), new Configuration.PackageCheckerItem(context.getPackageName()));

        CommandStatus<?> status = new PackagesCheckCommand(context, packages).execute(arbiter).getOrThrow();

        // The status data lists only the names of packages that are installed.
        assertEquals(Collections.singletonList(context.getPackageName()), status.getData());
    }
}
