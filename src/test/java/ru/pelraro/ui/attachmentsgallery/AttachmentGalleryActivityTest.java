/*
 * Drives the attachment gallery with Robolectric against a MailServerStub that holds two
 * attachments of mail m1: a picture and a file of a type with no dedicated page. setUp starts the
 * server, stores its host in the "mail_api_host" preference and registers the account, so each
 * test's activity can download from it; tearDown stops it again. Tests build the activity from
 * galleryIntent and use waitFor, which idles the main looper between checks, until the
 * asynchronous download or UI change has landed. They then inspect the visible page through page.
 * The cases are preview and swiping, the unknown-type page, saving, the storage permission flow,
 * open and share intents, and an attachment the server lacks.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryActivityTest {

    /**
     * The same login names the server account, the AccountManager account and the mail_account and
     * from extras, so all of them agree.
     */
    static final String LOGIN = "alice@example.org";
    /**
     * These bytes are served as photo.png, and photo() gives their length as the attachment size.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
    /**
     * This text is 17 bytes long, so the unknown-type page is expected to show "17 B", and the
     * saved file must equal these bytes.
     */
    static final byte[] REPORT = "quarterly numbers".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServerStub server;

    @Before
    public void setUp() throws Exception {
        // Both attachments are filed under mail m1, which is the mail_id that galleryIntent sends.
        server = MailServerStub.start(0).addAccount(LOGIN, "secret")
                .addAttachment(LOGIN, "m1", "photo.png", "image/png", PNG)
                .addAttachment(LOGIN, "m1", "report.xyz", "application/x-report", REPORT);
        // The app reads the API host from the default shared preferences. commit writes
        // synchronously, so the activity built next already sees the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "park.hotm.email.app"), "secret", null);
    }

    @After
    public void tearDown() {
        // Stopping the server lets the next setUp start a fresh one holding only its own data.
        server.stop();
    }

    /**
     * Polls the condition for up to 30 seconds and sleeps 20 ms between tries. Pending main-looper
     * tasks run before each check, so UI updates posted by background work are applied first. On
     * timeout it throws an AssertionError, and an exception from the condition itself propagates
     * at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    private void grantStorage() {
        // Granting WRITE_EXTERNAL_STORAGE first lets a page download without its permission-denied
        // screen; the permission test grants it only at its own point.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The intent the mail view builds when an attachment of mail m1 is tapped. */
    private static Intent galleryIntent(Attach attach, int position) {
        // Only one attachment goes in as the visible holder, yet attachments_count is 2 and the
        // visible range covers positions 0 and 1, so the adapter is expected to grow to two pages.
        // start_position and current_visible_attach_position both take position, so the pager
        // opens on the attachment passed.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AttachmentGalleryActivity.class);
        i.putExtra("visible_attachments", new AttachPagerAdapter.AttachHolder(attach, null, true));
        i.putExtra("current_visible_attach_position", position);
        i.putExtra("mail_id", "m1");
        i.putExtra("mail_account", LOGIN);
        i.putExtra("folder_id", 0L);
        i.putExtra("from", LOGIN);
        i.putExtra("start_position", position);
        i.putExtra("attachments_count", 2);
        i.putExtra("first_visible_position", 0);
        i.putExtra("last_visible_position", 1);
        return i;
    }

    /**
     * Id "1" reappears in the content URI that the open test checks.
     */
    private static Attach photo() {
        return new Attach("1", "photo.png", PNG.length, "image/png");
    }

    private static Attach report() {
        return new Attach("2", "report.xyz", REPORT.length, "application/x-report");
    }

    /**
     * Reads the fragment of the pager's current item, which may still be null while the page
     * builds, so callers check it before use.
     */
    private static AttachFragment page(AttachmentGalleryActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.attachments_pager);
        return ((AttachPagerAdapter) pager.getAdapter()).getHolder(pager.getCurrentItem()).getFragment();
    }

    private AttachmentGalleryActivity openDownloaded(Attach attach, int position) throws Exception {
        // setup() takes the activity through create, start and resume; the download then goes on
        // asynchronously.
        final AttachmentGalleryActivity activity = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                galleryIntent(attach, position)).setup().get();
        // Waits for both pages to exist and for the current one to finish downloading, so callers
        // assert on a settled page.
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.attachments_pager)).getAdapter().getCount() == 2
                && page(activity) != null && page(activity).isFileDownloaded());
        return activity;
    }

    /** In the graphics mode the start command uses, the picture is decoded from the downloaded file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageOpensOnItsPreviewAndSwipingShowsTheMailsNextAttachment() throws Exception {
        grantStorage();
        final AttachmentGalleryActivity activity = openDownloaded(photo(), 0);
        assertTrue(page(activity) instanceof ImageAttachFragment);
        // A finished download is not enough here: the preview is waited for separately until the
        // ImageView holds a drawable.
        waitFor(() -> ((ImageView) page(activity).getView().findViewById(R.id.attach_preview_image)).getDrawable() != null);

        ((ViewPager) activity.findViewById(R.id.attachments_pager)).setCurrentItem(1);
        // Position 1 is the report, which downloads on its own, so both its fragment type and its
        // download state are polled.
        waitFor(() -> page(activity) instanceof UnknownAttachmentFragment && page(activity).isFileDownloaded());
        assertEquals("report.xyz", ((TextView) page(activity).getView().findViewById(R.id.unknown_file_title)).getText().toString());
    }

    @Test
    public void unknownTypeShowsItsPageWithNameSizeAndActions() throws Exception {
        grantStorage();
        AttachmentGalleryActivity activity = openDownloaded(report(), 1);
        View view = page(activity).getView();
        assertTrue(page(activity) instanceof UnknownAttachmentFragment);
        assertEquals("report.xyz", ((TextView) view.findViewById(R.id.unknown_file_title)).getText().toString());
        // 17 bytes of REPORT, shown as "17 B".
        assertEquals("17 B", ((TextView) view.findViewById(R.id.unknown_file_size)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.open_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.file_info).getVisibility());
        // With the file downloaded, both the save and the open menu items are expected to be
        // enabled.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.toolbar_action_save_attach).isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.toolbar_action_open).isEnabled());
    }

    @Test
    public void savingDownloadsFromTheServerIntoTheDownloadFolder() throws Exception {
        grantStorage();
        AttachmentGalleryActivity activity = openDownloaded(report(), 1);
        // Saving is expected to write into the public Downloads directory under the attachment's
        // own name.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_save_attach);
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.xyz");
        // the toast comes once the file is written
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
        assertEquals("File saved: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionThePageAsksAndARefusalKeepsTheDeniedScreen() throws Exception {
        // No grantStorage here, so the page must start on its permission-denied screen without
        // downloading.
        final AttachmentGalleryActivity activity = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                galleryIntent(report(), 1)).setup().get();
        waitFor(() -> page(activity) != null
                && page(activity).getView().findViewById(R.id.permission_denied_container).getVisibility() == View.VISIBLE);
        AttachFragment page = page(activity);
        assertFalse(page.isFileDownloaded());

        // The request button must ask for WRITE_EXTERNAL_STORAGE as the first requested
        // permission.
        page.getView().findViewById(R.id.request_permission_btn).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is fed straight into the fragment's callback with the LOAD_ATTACH_PERMISSION
        // code. A denial must keep the denied screen and leave the file undownloaded.
        page.onRequestPermissionsResult(RequestCode.LOAD_ATTACH_PERMISSION.id(),
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.permission_denied_container).getVisibility());
        assertFalse(page.isFileDownloaded());

        // The permission is granted in the shadow application before the granted result arrives,
        // so the system state and the result agree.
        grantStorage();
        page.onRequestPermissionsResult(RequestCode.LOAD_ATTACH_PERMISSION.id(),
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the download, the denied container is expected to become INVISIBLE, not GONE.
        waitFor(page::isFileDownloaded);
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.permission_denied_container).getVisibility());
    }

    @Test
    public void openAndShareSendTheDownloadedFileToOtherApps() throws Exception {
        grantStorage();
        AttachmentGalleryActivity activity = openDownloaded(photo(), 0);

        // Open wraps an ACTION_VIEW intent, with the file's content URI and MIME type, in a
        // chooser.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_open);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The URI path is built from the mail id, the attachment id and the file name.
        assertEquals("content://park.hotm.email.app.files/attachments/m1/1/photo.png", view.getData().toString());

        shadowOf(activity).clickMenuItem(R.id.toolbar_action_share);
        // Share also starts a chooser, and its ACTION_SEND intent carries, as EXTRA_STREAM, the
        // same URI that open used.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAttachmentTheServerNoLongerHasClosesTheGalleryAsDeleted() throws Exception {
        grantStorage();
        // Id "9" was never added to the server, so the gallery must finish itself with
        // mail_deleted set to true in its result intent.
        final AttachmentGalleryActivity activity = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                galleryIntent(new Attach("9", "gone.pdf", 10, "application/pdf"), 0)).setup().get();
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("mail_deleted", false));
    }
}
