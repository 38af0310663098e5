/*
 * Exercises saving every attachment of one mail from a mailbox fragment, against a local mail
 * server stub under Robolectric. setUp starts the stub with one account and two text attachments
 * on mail "m1", points the mail API host preference at it, registers the same login with the
 * AccountManager and attaches a bare HostFragment to a started FragmentActivity; tearDown stops
 * the stub. The first test checks that the event asks for storage permission before doing anything
 * and, once the permission is granted, writes both files and shows a toast. The second test drives
 * the progress handler directly against a dialog it shows itself.
 */
package ru.pelraro.fragments.mailbox;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.mailbox.cmd.server.SaveAttachesCommand;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveAllAttachesEventTest {

    /**
     * One login is shared by the stub account, the device account and the event, so all three
     * refer to the same mailbox.
     */
    private static final String LOGIN = "alice@example.org";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServerStub server;
    private FragmentActivity activity;
    private HostFragment host;

    /** A mailbox screen, as the mail view is one. */
    public static class HostFragment extends BaseMailboxFragment {
    }

    @Before
    public void setUp() throws Exception {
        // The attachment bytes are what the first test later reads back: "first" is 5 bytes and
        // "second" is 6, matching the sizes given to the two Attach entries.
        server = MailServerStub.start(0).addAccount(LOGIN, "secret")
                .addAttachment(LOGIN, "m1", "a.txt", "text/plain", "first".getBytes())
                .addAttachment(LOGIN, "m1", "b.txt", "text/plain", "second".getBytes());
        // commit() writes the preference synchronously, so the stub's host is in place before any
        // event runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "park.hotm.email.app"), "secret", null);
        // setup() takes the activity through create, start and resume, and commitNow() attaches
        // the host at once, so the host's fragment manager is usable right away.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1500 rounds of 20 ms (about 30 s), stopping early once the condition holds;
     * tasks queued on the main looper run only when the test idles it, so each round idles first,
     * and the final assert fails the test if the condition never became true.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Looks the progress dialog up by the tag that both the event and the second test use; it
     * returns null while no dialog is shown.
     */
    private ProgressDialog dialog() {
        return (ProgressDialog) host.getFragmentManager().findFragmentByTag("save_all_attaches_dialog");
    }

    @Test
    public void savesEveryAttachmentOfTheMailIntoTheFolderAfterAskingForStorage() throws Exception {
        // TemporaryFolder removes this folder after the test, so saved files never outlive it.
        final File folder = temp.newFolder("saved");
        List<AttachInformation> attaches = Arrays.<AttachInformation>asList(
                new Attach("1", "a.txt", 5, "text/plain"), new Attach("2", "b.txt", 6, "text/plain"));

        // Without the storage permission the event must only request it: the request names
        // WRITE_EXTERNAL_STORAGE and no progress dialog appears.
        host.runAccessEvent(new SaveAllAttachesEvent<>(host, attaches, "m1", LOGIN, folder.getAbsolutePath()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(dialog());

        // Once granted, a fresh event goes ahead; the end of the save is recognised by the dialog
        // being gone and a toast having been shown.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.runAccessEvent(new SaveAllAttachesEvent<>(host, attaches, "m1", LOGIN, folder.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> dialog() == null && ShadowToast.getTextOfLatestToast() != null);

        // Each file is named after its attachment and holds exactly the bytes the stub served for
        // it.
        assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(folder, "a.txt").toPath()));
        assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(folder, "b.txt").toPath()));
        // The toast names the target folder by its absolute path, as passed to the event.
        assertEquals("All attachments saved to " + folder.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressShowsTheFileAndItsBytesAgainstItsSize() {
        // The dialog is shown under the tag the handler looks for, so updateProgress can find it
        // without running the whole save.
        ProgressDialog dialog = new ProgressDialog();
        dialog.show(host.getFragmentManager(), "save_all_attaches_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Progress carries a path, bytes done and total size; with 50 of 200 the bar should end
        // with max 200 and progress 50.
        new SaveAttachesProgressHandler<>(host).updateProgress(new SaveAttachesCommand.Progress("/sdcard/a.txt", 50, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // The bar is taken as the second child of the message view's parent, which ties this check
        // to ProgressDialog's layout.
        ProgressBar bar = (ProgressBar) ((ViewGroup) dialog.getMessageView().getParent()).getChildAt(1);
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        assertTrue(dialog.getMessageView().getText().toString().startsWith("Downloading attachment"));
    }
}
