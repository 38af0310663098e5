/*
 * Opens the compose screens the way the app starts them and follows each mail through the send
 * queue and SendMailService to a MailServerStub, which records sent mails and drafts per login as
 * maps of fields. Each test signs LOGIN in against a fresh stub; the usual path is open or
 * openFilled, fill the fields, click send, wait for the screen to finish, run the service once
 * with runSendService, then poll the stub with waitFor. The static helpers (idle, waitFor, open,
 * compose, type, openFilled, addresses, text, attach, title, shows) and the ORIGINAL parameters
 * are package-visible so other tests can reuse them. runSendService takes the next started-service
 * intent, so each service start has to be consumed before the next send's is read.
 */
package ru.pelraro.ui.writemail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compose screen as the program starts it (WriteActivity from its manifest action), sending
 * through the send queue and the send service to the mail server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    /**
     * Signed in before each test; also the key for the stub's per-account mail lists and the owner
     * of ORIGINAL's message.
     */
    static final String LOGIN = "alice@example.org";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew in signIn and stopped in stopServer.
     */
    private MailServerStub server;

    @Before
    public void signIn() throws Exception {
        server = MailServerStub.start(0).addAccount(LOGIN, "secret");
        // Pointing "mail_api_host" at the stub sends every API call the app makes to the stub.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        CommonDataManager dataManager = CommonDataManager.from(app);
        // Initialization must end before the system account is added, and each idle lets work
        // posted on the main looper run before the next step.
        dataManager.awaitInitialization();
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "park.hotm.email.app"), "secret", userData);
        idle();
        dataManager.signIn(new MailboxProfile(LOGIN, "secret"));
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the tasks queued on the main looper now.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper before each check, so a condition met by queued work passes on the first
     * pass; it then sleeps 25 ms and tries again, failing with "timed out" after 30 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * The intent carries only the new-mail action string, so the manifest's action filter chooses
     * the screen; the idle lets posted setup finish before fields are touched.
     */
    static WriteActivity open() {
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class,
                new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_new_mail))).setup().get();
        idle();
        return activity;
    }

    /**
     * The compose fragment lives in the support fragment manager under fragment_container; a
     * missing fragment fails here rather than with a cast error later.
     */
    static NewMailFragment compose(WriteActivity activity) {
        NewMailFragment fragment = (NewMailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        return fragment;
    }

    /**
     * Sets the text of the address field's input view, as a user typing would, leaving its parsing
     * to the field.
     */
    static void type(WriteActivity activity, int field, String text) {
        ((CompoundLetterView) activity.findViewById(field)).getInputView().setText(text);
    }

    /** The send service as the fragment started it, run once. */
    static void runSendService() {
        // Consumes the next service start recorded on the application, checks it targets
        // SendMailService, then creates the service and runs one start command with flags 0 and
        // start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SendMailService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SendMailService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void aNewMailIsSentWithItsFieldsAndTheScreenCloses() throws Exception {
        WriteActivity activity = open();
        NewMailFragment fragment = compose(activity);
        type(activity, R.id.to, "bob@example.org");
        type(activity, R.id.copy, "carol@example.org");
        type(activity, R.id.blind_copy, "dan@example.org");
        ((EditText) activity.findViewById(R.id.subject)).setText("Hello");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("See you");

        // The screen finishes once the mail is queued, before anything is sent, so the service is
        // run only after the screen has closed.
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);

        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        assertEquals("bob@example.org", mail.get("to"));
        assertEquals("carol@example.org", mail.get("cc"));
        assertEquals("dan@example.org", mail.get("bcc"));
        assertEquals("Hello", mail.get("subject"));
        assertEquals("See you", mail.get("body_plain"));
        assertTrue(mail.get("body_html").startsWith("See you"));
        assertEquals("0", mail.get("send_date"));
        assertEquals("NEW_MAIL", mail.get("type"));
    }

    @Test
    public void anInvalidAddressOrNoRecipientIsRefusedAndNothingIsQueued() throws Exception {
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(() -> shows(activity, app.getString(R.string.new_mail_field_to_error_single)));

        type(activity, R.id.to, "");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(() -> shows(activity, app.getString(R.string.new_mail_no_recipients)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backWithContentSavesTheDraftAndAnEmptyDraftLeavesWithoutSaving() throws Exception {
        // Back on an untouched screen finishes at once and starts no service.
        WriteActivity empty = open();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // With a recipient and a subject, back asks first; the positive answer saves a draft
        // through the same service, so the stub gets one draft and no sent mail.
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        ((EditText) activity.findViewById(R.id.subject)).setText("Later");
        activity.onBackPressed();
        idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getDrafts(LOGIN).size() == 1);
        assertEquals("Later", server.getDrafts(LOGIN).get(0).get("subject"));
        assertTrue(server.getSentMails(LOGIN).isEmpty());
    }

    @Test
    public void whileSendingTheSendingNotificationShowsAndWithoutTheServerTheWaitingOne() throws Exception {
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        ((EditText) activity.findViewById(R.id.subject)).setText("Offline");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        // Stopping the stub before the service runs makes the send fail.
        server.stop();
        Intent started = shadowOf(app).getNextStartedService();
        // called directly: the controller's startCommand idles the main looper, where the failed
        // send may already have replaced the "sending" notification
        Robolectric.buildService(SendMailService.class, started).create().get().onStartCommand(started, 0, 1);
        // Read right after onStartCommand, before any idle, the first notification is still the
        // "sending" one.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_sending_message), title(notifications));

        // Once the failure has been handled, the waiting notification replaces it, with two
        // actions, the second titled retry.
        waitFor(() -> app.getString(R.string.notification_waiting_for_send).equals(title(notifications)));
        Notification waiting = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(2, waiting.actions.length);
        assertEquals(app.getString(R.string.retry), waiting.actions[1].title);
    }

    @Test
    public void editingAQueuedMailFromItsNotificationReopensItsContent() throws Exception {
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        ((EditText) activity.findViewById(R.id.subject)).setText("Later");
        ((EditText) activity.findViewById(R.id.mailbox_create_new_body)).setText("See you");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        // Reads the send queue directly to get the queued mail's id, which the EDIT_NEW_MAIL
        // action takes as "params_id".
        ru.pelraro.mailbox.cmd.sendmessage.SendMessageQueue queue = new ru.pelraro.mailbox.cmd.sendmessage.SendMessageQueue(app);
        long id = queue.getAll(LOGIN).get(0).getId();
        Robolectric.buildService(SendMailService.class).create().get()
                .onStartCommand(new Intent("park.hotm.email.app.EDIT_NEW_MAIL").putExtra("params_id", id), 0, 1);
        // Editing takes the mail out of the queue and opens FilledMailActivity filled with its
        // recipient, subject and body.
        assertTrue(queue.getAll(LOGIN).isEmpty());
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(FilledMailActivity.class.getName(), edit.getComponent().getClassName());
        FilledMailActivity reopened = openFilled(FilledMailActivity.class, edit);
        assertEquals("bob@example.org", addresses(reopened, R.id.to));
        assertEquals("Later", text(reopened, R.id.subject));
        assertTrue(text(reopened, R.id.mailbox_create_new_body).startsWith("See you"));
    }

    @Test
    public void aRefusedSendShowsTheErrorNotificationWithRetry() throws Exception {
        // The attachment lives in external cache and is deleted after the mail is queued but
        // before the service runs, so the service cannot read it.
        File file = new File(app.getExternalCacheDir(), "gone.txt");
        java.nio.file.Files.write(file.toPath(), "text".getBytes());
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, new Intent(app.getString(R.string.action_new_mail))).setup().get();
        idle();
        type(activity, R.id.to, "bob@example.org");
        // The permission is granted after the screen opens but before the attachment result
        // arrives.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        compose(activity).onActivityResult(RequestCode.GET_ATTACH_FROM_ANOTHER_APP, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        assertTrue(file.delete());
        runSendService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service reports the failure with the sending-error notification, whose last action
        // is retry, and nothing reaches the stub.
        waitFor(() -> app.getString(R.string.notification_sending_error).equals(title(notifications)));
        Notification error = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.retry), error.actions[error.actions.length - 1].title);
        assertTrue(server.getSentMails(LOGIN).isEmpty());
    }

    /**
     * Shared original for the reply, forward and redirect tests: message "m1" of LOGIN from Bob,
     * sent to LOGIN and carol with dan in copy, subject "Plans", with a text and an HTML body.
     */
    static final NewMailParameters ORIGINAL = new NewMailParameters.Builder()
            .setMailMessageId("m1", LOGIN)
            .setOriginal("Bob <bob@example.org>", "alice@example.org, carol@example.org", "dan@example.org", "Plans",
                    "Let's meet", "<p>Let's meet</p>")
            .build();

    /**
     * Builds any compose screen from the given intent and idles, so filling from the intent's
     * parameters has finished.
     */
    static <T extends WriteActivity> T openFilled(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The address field's addresses as one string, in the form the field formats them.
     */
    static String addresses(WriteActivity activity, int field) {
        return ((CompoundLetterView) activity.findViewById(field)).getAddresses();
    }

    /**
     * Text of any TextView on the screen, subject and body included.
     */
    static String text(WriteActivity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    @Test
    public void replyAllOpensFilledFromTheOriginalAndIsSentAsReplyAll() throws Exception {
        // Reply-all puts the quoted sender and carol into "to" but not LOGIN itself, keeps dan in
        // copy, prefixes the subject with "Re: " and ends the body with the reply header, a blank
        // line and the original text.
        FilledMailActivity activity = openFilled(FilledMailActivity.class, new Intent(app.getString(R.string.action_reply))
                .putExtra("reply_all", true).putExtra("extra_new_mail_params", (Parcelable) ORIGINAL));
        assertEquals("\"Bob\" <bob@example.org>, carol@example.org", addresses(activity, R.id.to));
        assertEquals("dan@example.org", addresses(activity, R.id.copy));
        assertEquals("Re: Plans", text(activity, R.id.subject));
        String body = text(activity, R.id.mailbox_create_new_body);
        assertTrue(body, body.endsWith(app.getString(R.string.mail_header_reply) + "\n\nLet's meet"));

        // Sent, the mail is typed REPLY_ALL, names "m1" as reply_to_id and quotes the original
        // HTML in a blockquote citing "m1".
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        assertEquals("REPLY_ALL", mail.get("type"));
        assertEquals("m1", mail.get("reply_to_id"));
        assertTrue(mail.get("body_html"), mail.get("body_html").contains("<blockquote cite=\"m1\"") && mail.get("body_html").contains("<p>Let's meet</p>"));
    }

    @Test
    public void aReplyFromTheMailViewIsFilledFromTheStoredMail() throws Exception {
        // Stores mail "m2" first, because the reply parameters below carry only the message id and
        // login, and the screen has to fill itself from the stored mail.
        ru.pelraro.mailbox.content.MailContentProvider.getMailsContentDao(app).create(new MailMessageContent("m2", LOGIN, "Plans",
                "Bob <bob@example.org>", LOGIN, "", 0L, "<p>Let's meet</p>", null, null, false,
                java.util.Collections.<String>emptyList(), java.util.Collections.<ru.pelraro.data.entities.Attach>emptyList()));
        FilledMailActivity activity = openFilled(FilledMailActivity.class, new Intent(app.getString(R.string.action_reply))
                .putExtra("extra_new_mail_params", (Parcelable) new NewMailParameters.Builder().setMailMessageId("m2", LOGIN).build()));
        assertEquals("\"Bob\" <bob@example.org>", addresses(activity, R.id.to));
        assertEquals("Re: Plans", text(activity, R.id.subject));
        assertTrue(text(activity, R.id.mailbox_create_new_body).endsWith("Let's meet"));
    }

    @Test
    public void aSmartReplyStartsWithTheSuggestionAndAForwardHasNoRecipients() {
        // setText carries the smart-reply suggestion, which opens the body ahead of anything else.
        NewMailParameters suggested = new NewMailParameters.Builder().setMailMessageId("m1", LOGIN)
                .setOriginal("bob@example.org", LOGIN, "", "Plans", "Let's meet", null).setText("Sounds good").build();
        FilledMailActivity smart = openFilled(FilledMailActivity.class, new Intent(app.getString(R.string.action_reply))
                .putExtra("extra_new_mail_params", (Parcelable) suggested)
                .putExtra("extra_smart_reply_params", (Parcelable) new SmartReplyFragmentParams.Builder()
                        .setSmartReplyAvailable(true).setOnView(true).build()));
        assertEquals("bob@example.org", addresses(smart, R.id.to));
        assertTrue(text(smart, R.id.mailbox_create_new_body).startsWith("Sounds good"));

        // A forward of the same original leaves "to" empty, prefixes the subject with "Fwd: " and
        // puts the forward header in the body.
        FilledMailActivity forward = openFilled(FilledMailActivity.class, new Intent(app.getString(R.string.action_forward))
                .putExtra("extra_new_mail_params", (Parcelable) ORIGINAL));
        assertEquals("", addresses(forward, R.id.to));
        assertEquals("Fwd: Plans", text(forward, R.id.subject));
        assertTrue(text(forward, R.id.mailbox_create_new_body).contains(app.getString(R.string.mail_header_forward)));
    }

    @Test
    public void aRedirectSendsTheOriginalToANewRecipient() throws Exception {
        // A redirect locks the subject; only the new recipient is typed, and the stub gets the
        // original subject and an HTML body ending in the original HTML, typed REDIRECT.
        FilledMailActivity activity = openFilled(FilledMailActivity.class, new Intent(app.getString(R.string.action_redirect))
                .putExtra("extra_new_mail_params", (Parcelable) ORIGINAL));
        assertFalse(activity.findViewById(R.id.subject).isEnabled());
        type(activity, R.id.to, "erin@example.org");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        assertEquals("erin@example.org", mail.get("to"));
        assertEquals("REDIRECT", mail.get("type"));
        assertEquals("Plans", mail.get("subject"));
        assertTrue(mail.get("body_html").endsWith("<p>Let's meet</p>"));
    }

    @Test
    public void aMailtoLinkFillsAddressesSubjectAndBody() {
        // Each mailto part lands in its own field, and the body's percent-encoded space is decoded
        // to "See you".
        SharingActivity activity = openFilled(SharingActivity.class, new Intent(Intent.ACTION_SENDTO, Uri.parse(
                "mailto:ann@example.org?subject=Hello&body=See%20you&cc=bo@example.org&bcc=cy@example.org")));
        assertEquals("ann@example.org", addresses(activity, R.id.to));
        assertEquals("bo@example.org", addresses(activity, R.id.copy));
        assertEquals("cy@example.org", addresses(activity, R.id.blind_copy));
        assertEquals("Hello", text(activity, R.id.subject));
        assertTrue(text(activity, R.id.mailbox_create_new_body).startsWith("See you"));
    }

    @Test
    public void sharedTextAndFileOpenComposeFilledAndABadShareIsReported() throws Exception {
        // A text share with subject, text and a file in external cache fills subject and body and
        // lists the file by name.
        File file = new File(app.getExternalCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "notes".getBytes());
        SharingActivity activity = openFilled(SharingActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Look").putExtra(Intent.EXTRA_TEXT, "Have a look")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertEquals("Look", text(activity, R.id.subject));
        assertTrue(text(activity, R.id.mailbox_create_new_body).startsWith("Have a look"));
        assertTrue(shows(activity, "notes.txt"));

        // A content Uri whose stream throws on read cannot be attached, and the
        // error_adding_attach toast is shown.
        Uri unreadable = Uri.parse("content://other.app/photo.png");
        shadowOf(app.getContentResolver()).registerInputStream(unreadable, new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("gone");
            }
        });
        openFilled(SharingActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, unreadable));
        assertEquals(app.getString(R.string.error_adding_attach), String.valueOf(ShadowToast.getTextOfLatestToast()));

        // A file from the app's private files directory is not attached either; the toast is reset
        // first so the assertion sees a toast from this share alone.
        File token = new File(app.getFilesDir(), "token");
        java.nio.file.Files.write(token.toPath(), "secret".getBytes());
        ShadowToast.reset();
        SharingActivity privateShare = openFilled(SharingActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(token)));
        assertFalse(shows(privateShare, "token"));
        assertEquals(app.getString(R.string.error_adding_attach), String.valueOf(ShadowToast.getTextOfLatestToast()));

        // The to-myself screen fills "to" with the signed-in login and shows
        // write_message_container.
        MailToMySelfActivity toMyself = openFilled(MailToMySelfActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Reminder"));
        assertEquals(LOGIN, addresses(toMyself, R.id.to));
        assertEquals(View.VISIBLE, toMyself.findViewById(R.id.write_message_container).getVisibility());
    }

    @Test
    public void aScheduledMailCarriesTheChosenTimeToTheServer() throws Exception {
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        // Taken before the schedule dialog opens, so the proposed time can be estimated from it;
        // accepting the dialog's positive button keeps the proposed time and shows
        // schedule_layout.
        long opened = System.currentTimeMillis();
        activity.findViewById(R.id.schedule_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedule_layout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        // The stub's send_date is in seconds, hence the times 1000; the proposal is the open time
        // plus config_schedule_delay minutes at 60000 ms each, and the two must differ by at most
        // 61000 ms.
        long sendDate = Long.parseLong(server.getSentMails(LOGIN).get(0).get("send_date")) * 1000L;
        long proposed = opened + app.getResources().getInteger(R.integer.config_schedule_delay) * 60000L;
        assertTrue(sendDate + " vs " + proposed, Math.abs(sendDate - proposed) <= 61000L);
    }

    /** The picker's "File" choice as it comes back to the compose screen. */
    static void attach(WriteActivity activity, File file) {
        // Answers the compose fragment as the picker would, with a file Uri under
        // GET_ATTACH_FROM_ANOTHER_APP, then idles so the attachment is added.
        compose(activity).onActivityResult(RequestCode.GET_ATTACH_FROM_ANOTHER_APP, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void anAttachedFileIsListedRemovableAndSentWithTheMail() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(app.getExternalCacheDir(), "report.txt");
        java.nio.file.Files.write(file.toPath(), "quarterly".getBytes());
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        attach(activity, file);
        // RecyclerView creates its child views only during layout, so the gallery is measured and
        // laid out by hand before its first row is read.
        android.support.v7.widget.RecyclerView gallery = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.attachments_gallery);
        gallery.measure(0, 0);
        gallery.layout(0, 0, 1000, 200);
        assertTrue(shows(activity, "report.txt"));
        // The row's remove button empties the gallery, and the file is then attached again for the
        // send.
        gallery.getChildAt(0).findViewById(R.id.attach_remove).performClick();
        idle();
        assertEquals(0, gallery.getAdapter().getItemCount());

        attach(activity, file);
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        // The stub reports one attachment, its name, and its data as Base64 that decodes to the
        // file's contents.
        assertEquals("1", mail.get("attach_count"));
        assertEquals("report.txt", mail.get("attach_name_0"));
        assertEquals("quarterly", new String(java.util.Base64.getDecoder().decode(mail.get("attach_data_0"))));
    }

    @Test
    public void aLargeImageIsScaledToTheChosenSizeBeforeSending() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = new File(app.getExternalCacheDir(), "photo.png");
        // A 2000 by 1500 PNG, written with ImageIO on the test JVM, is large enough for the send
        // to stop and offer size choices.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2000, 1500, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        WriteActivity activity = open();
        type(activity, R.id.to, "bob@example.org");
        attach(activity, image);
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice dialog offers four sizes, and the last one, index 3, is picked.
        assertEquals(4, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(3);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        // The sent image is re-encoded as JPEG under a ".jpg" name; decoding only its bounds shows
        // its longer side is 640.
        assertEquals("photo.jpg", mail.get("attach_name_0"));
        assertEquals("image/jpeg", mail.get("attach_type_0"));
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] sent = java.util.Base64.getDecoder().decode(mail.get("attach_data_0"));
        android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length, bounds);
        assertEquals(640, Math.max(bounds.outWidth, bounds.outHeight));
    }

    @Test
    public void switchingTheAccountChangesTheSenderAndTheBccToSelf() throws Exception {
        // A second account is added to the stub and to the system, then LOGIN is signed in again
        // so it is the current sender.
        server.addAccount("other@example.org", "pw2");
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account("other@example.org", "park.hotm.email.app"), "pw2", userData);
        CommonDataManager.from(app).signIn(new MailboxProfile("other@example.org", "pw2"));
        idle();
        CommonDataManager.from(app).signIn(new MailboxProfile(LOGIN, "secret"));
        idle();
        // With copy-to-self on, bcc starts as the current sender.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_key_copy_to_self", true).commit();
        WriteActivity activity = open();
        assertEquals(LOGIN, addresses(activity, R.id.blind_copy));
        Spinner accounts = (Spinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
        // The spinner's order is not fixed, so the other account's index is found by checking
        // whether item 0 is LOGIN.
        int other = LOGIN.equals(((MailboxProfile) accounts.getAdapter().getItem(0)).getLogin()) ? 1 : 0;
        // The listener is called directly, as a selection would; bcc follows the new sender, and
        // the mail lands in the other account's list with LOGIN's empty.
        accounts.getOnItemSelectedListener().onItemSelected(accounts, null, other, other);
        assertEquals("other@example.org", addresses(activity, R.id.blind_copy));

        type(activity, R.id.to, "bob@example.org");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails("other@example.org").size() == 1);
        assertTrue(server.getSentMails(LOGIN).isEmpty());
        assertEquals("other@example.org", server.getSentMails("other@example.org").get(0).get("bcc"));
    }

    @Test
    public void feedbackRefusesTheUntouchedFormAndIsSentWithItsDebugInformation() throws Exception {
        // The feedback form opens with a template that starts with three blank lines and "=====";
        // sending it untouched is refused with the no-text message.
        FeedbackActivity activity = openFilled(FeedbackActivity.class, new Intent(app.getString(R.string.action_feedback)));
        EditText body = (EditText) activity.findViewById(R.id.mailbox_create_new_body);
        assertTrue(body.getText().toString().startsWith("\n\n\n====="));
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(() -> shows(activity, app.getString(R.string.feedback_no_message_text_msg)));

        // Text goes in front of the template, and with debug information checked the mail goes to
        // feedback_email with a subject starting "App|Android " and a debug_info.txt attachment
        // naming the account.
        body.setText("The list does not refresh" + body.getText());
        ((android.widget.CheckBox) activity.findViewById(R.id.checkbox_attach_debug_information)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        waitFor(activity::isFinishing);
        runSendService();
        waitFor(() -> server.getSentMails(LOGIN).size() == 1);
        Map<String, String> mail = server.getSentMails(LOGIN).get(0);
        assertEquals(app.getString(R.string.feedback_email), mail.get("to"));
        assertTrue(mail.get("subject"), mail.get("subject").startsWith("App|Android "));
        assertTrue(mail.get("body_plain").startsWith("The list does not refresh"));
        assertEquals("debug_info.txt", mail.get("attach_name_0"));
        assertTrue(new String(java.util.Base64.getDecoder().decode(mail.get("attach_data_0"))).contains("account: " + LOGIN));
    }

    /**
     * Title of the first posted notification, or null when there is none; a notification without a
     * title gives the text "null".
     */
    static String title(NotificationManager notifications) {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Whether a shown text view of the screen (the snackbar's message) holds the text. */
    static boolean shows(WriteActivity activity, String text) {
        // Searches the whole window from its decor view.
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth first; a view that is not VISIBLE is skipped with all its children, and a match needs
     * the whole text to be equal, not just to contain it.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
