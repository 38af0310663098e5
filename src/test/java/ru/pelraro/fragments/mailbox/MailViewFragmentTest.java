/*
 * Drives the whole program under Robolectric to read one mail. setUp registers
 * MailContentProvider, starts a server holding mail m1 and points the preferences at it. It then
 * waits for CommonDataManager to initialize, adds the Android account, signs in and follows the
 * splash screen's next intent into SlideStackActivity. openMail taps the list's only row and waits
 * for the fragment to render; await polls by advancing the main looper. Each test then checks one
 * part of the reading screen against the server's recorded state or the intents the activity
 * starts.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.view.CheckableImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading a mail as the program opens it: the main screen after the splash, a click on the mail
 * in the list, the mail server's replacement holding the mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailViewFragmentTest {

    /**
     * The same login serves as the server account, the Android account and the signed-in profile.
     */
    private static final String LOGIN = "a@x.ru";

    private MailServerStub server;
    /**
     * Kept so a test can recreate the activity, as the archiving test does.
     */
    private org.robolectric.android.controller.ActivityController<SlideStackActivity> controller;
    private SlideStackActivity activity;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        // The server starts with a single mail, m1, so the list must show exactly one row.
        // setMailContent gives the sender, recipients, date, HTML body and other fields the screen
        // reads. Tests that need other content replace it before calling openMail.
        server = MailServerStub.start(0).addAccount(LOGIN, "pw")
                .addMail(LOGIN, 0, "m1", "Hello", true)
                .setMailContent(LOGIN, "m1", "Ann <ann@x.ru>", "a@x.ru, bob@x.ru", "cc@x.ru", 1700000000000L,
                        "<p>Hi there <img src=\"https://x.ru/p.png\"></p>", "fail", "Ann;ann@x.ru;", false, "Sure", "No")
                .addFolder(LOGIN, 5, "Work");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mail_api_host", server.getHost()).commit();
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        // Initialization is awaited and its queued main-thread work is run before the account is
        // added and signed in.
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle userData = new Bundle();
        // The stored type DEFAULT is the user data that Authenticator.detectType reads.
        userData.putString("type", "DEFAULT");
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account(LOGIN, "park.hotm.email.app"), "pw", userData);
        dataManager.signIn(new MailboxProfile(LOGIN, "pw"));
        // setup takes the splash screen through its lifecycle. The intent it starts is then used
        // to build the main screen, so the program's own routing decides what opens.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the first mail of the list and waits until its content shows. */
    private MailViewFragment openMail() {
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        // The list fills asynchronously, so the click waits until it holds exactly the one mail.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Position 0 with a null view acts as a tap on the first row.
        list.performItemClick(null, 0, 0);
        MailViewFragment fragment = activity.getMailViewFragment();
        assertNotNull(fragment);
        // Both conditions must hold: content loaded and the state RENDERED, not just one of them.
        await(() -> fragment.getMessageContent() != null && fragment.getState() == MailViewFragment.State.RENDERED);
        return fragment;
    }

    @Test
    public void openingAMailShowsItsHeaderAndBodyAndMarksItRead() {
        MailViewFragment fragment = openMail();
        View view = fragment.getView();
        assertEquals("Hello", ((TextView) view.findViewById(R.id.mailbox_mailmessage_content_theme)).getText().toString());
        assertFalse(((TextView) view.findViewById(R.id.mailbox_mailmessage_content_date)).getText().toString().isEmpty());
        assertTrue(texts((ViewGroup) view.findViewById(R.id.from_addr_block)).contains("Ann"));
        fragment.getFromBlock();
        // The body reaches the WebView through loadDataWithBaseURL, whose last call the shadow
        // records.
        await(() -> shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL().data.contains("Hi there"));
        // Opening marks the mail read on the server, but only asynchronously, hence the wait.
        await(() -> !server.isMailUnread(LOGIN, "m1"));
    }

    @Test
    public void theFlagAndReadButtonsChangeTheMailOnTheServer() {
        MailViewFragment fragment = openMail();
        // Waits for the read-marking that opening starts, so the later read-button click starts
        // from a read mail.
        await(() -> !server.isMailUnread(LOGIN, "m1"));
        CheckableImageView flag = (CheckableImageView) fragment.getView().findViewById(R.id.mailbox_mailmessage_content_flagged);
        CheckableImageView read = (CheckableImageView) fragment.getView().findViewById(R.id.mailbox_mailmessage_content_readed);
        // Each flag click is awaited on both the server and the fragment's header info before the
        // next click toggles again.
        flag.performClick();
        await(() -> server.isMailFlagged(LOGIN, "m1"));
        await(() -> fragment.getHeaderInfo().isFlagged());
        flag.performClick();
        await(() -> !server.isMailFlagged(LOGIN, "m1"));
        await(() -> !fragment.getHeaderInfo().isNew() && !fragment.getHeaderInfo().isFlagged());
        // The read button on a read mail makes it unread on the server again.
        read.performClick();
        await(() -> server.isMailUnread(LOGIN, "m1"));
    }

    @Test
    public void deletingMovesTheMailToTheTrashAndUndoBringsItBack() {
        MailViewFragment fragment = openMail();
        // The options handler is called directly with a menu item carrying the delete action id.
        fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.toolbar_mailview_action_delete));
        // The test waits until the server holds m1 in folder 500002; the undo below must return it
        // to folder 0.
        await(() -> Long.valueOf(500002L).equals(server.getMailFolder(LOGIN, "m1")));
        // The undo is offered in the main screen's bar.
        await(() -> findShown((ViewGroup) activity.getWindow().getDecorView(), "Undo") != null);
        // The view is looked up again, because the earlier lookup happened inside the await
        // condition.
        findShown((ViewGroup) activity.getWindow().getDecorView(), "Undo").performClick();
        await(() -> Long.valueOf(0L).equals(server.getMailFolder(LOGIN, "m1")));
    }

    @Test
    public void anArchivingRunningWhileTheScreenTurnsClosesItsDialogAndOffersUndoOnTheNewScreen() {
        MailViewFragment fragment = openMail();
        fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.toolbar_mailview_action_archive));
        // The activity is recreated while the archiving runs, and activity is reassigned so later
        // lookups use the new window.
        activity = controller.recreate().get();
        await(() -> Long.valueOf(500009L).equals(server.getMailFolder(LOGIN, "m1")));
        await(() -> findShown((ViewGroup) activity.getWindow().getDecorView(), "Undo") != null);
        // The recreated screen holds no MoveCompleteDialog fragment, even though the move finished
        // and undo is offered.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("MoveCompleteDialog"));
    }

    @Test
    public void replyAndForwardOpenTheComposeScreenForTheMail() {
        MailViewFragment fragment = openMail();
        // getNextStartedActivity removes each intent it returns, so the second call below sees the
        // forward intent, not the reply.
        fragment.replyAll();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.action_reply), reply.getAction());
        assertTrue(reply.getBooleanExtra("reply_all", false));
        // The compose parameters carry the id of the opened mail.
        assertEquals("m1", ((ru.pelraro.share.NewMailParameters) reply.getParcelableExtra("extra_new_mail_params")).getMailMessageId());
        fragment.forward();
        assertEquals(activity.getString(R.string.action_forward), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unsubscribingAsksTheServerForTheMailsMailing() {
        // The content set in setUp is replaced before the mail opens, so the fragment reads this
        // version, for which unsubscribing is available.
        server.setMailContent(LOGIN, "m1", "News <news@x.ru>", LOGIN, "", 1700000000000L, "<p>Weekly news</p>", "pass", "", true);
        MailViewFragment fragment = openMail();
        assertTrue(fragment.isUnsubscribeAvailable());
        fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.toolbar_mailview_action_unsubscribe));
        // The server records each unsubscribe request as the login and the mail id joined by a
        // space.
        await(() -> server.getUnsubscriptions().contains(LOGIN + " m1"));
    }

    @Test
    public void attachmentsAreListedAndATapOpensTheGallery() {
        // The attachment is added before opening, so it comes with the mail when it loads.
        server.addAttachment(LOGIN, "m1", "report.pdf", "application/pdf", new byte[] {1, 2, 3});
        MailViewFragment fragment = openMail();
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) fragment.getView().findViewById(R.id.attachments_gallery);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Tapping gallery item 0 starts AttachmentGalleryActivity with the mail id and account as
        // extras.
        fragment.onItemClick(0);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("m1", gallery.getStringExtra("mail_id"));
        assertEquals(LOGIN, gallery.getStringExtra("mail_account"));
    }

    @Test
    public void sharingAnAttachmentFromItsMenuLoadsItForTheSignedInAccount() throws Exception {
        // FileProvider keeps the roots of the first test's data folder for the whole run.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets the static field be read whatever its access; get(null) reads it
        // because it is static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server.addAttachment(LOGIN, "m1", "report.pdf", "application/pdf", new byte[] {1, 2, 3});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MailViewFragment fragment = openMail();
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) fragment.getView().findViewById(R.id.attachments_gallery);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The long press shows its menu as a dialog only after the main looper runs; item 2 must
        // be the share entry, and it is tapped.
        fragment.onItemLongClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.share_title), menu.getListView().getAdapter().getItem(2));
        menu.getListView().performItemClick(null, 2, 2);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity still
        // returns it on the next line.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
    }

    @Test
    public void aFailedSenderCheckWarnsAndHiddenImagesShowOnRequest() {
        // The preference is set before opening, so the mail renders with network images blocked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("load_images", false).commit();
        MailViewFragment fragment = openMail();
        // With the content from setUp, the sender check fails and the warning text is shown.
        assertNotNull(findShown((ViewGroup) fragment.getView(), activity.getString(R.string.unverified_sender_warning)));
        View showImages = fragment.getView().findViewById(R.id.show_images_layout);
        await(() -> showImages.getVisibility() == View.VISIBLE);
        assertTrue(fragment.getWebView().getSettings().getBlockNetworkImage());
        // The click takes effect at once: the layout is hidden and network images are unblocked
        // without any waiting.
        showImages.performClick();
        assertEquals(View.GONE, showImages.getVisibility());
        assertFalse(fragment.getWebView().getSettings().getBlockNetworkImage());
    }

    @Test
    public void aLongPressOnALinkOffersToOpenCopyOrShareIt() {
        MailViewFragment fragment = openMail();
        WebView web = fragment.getWebView();
        // Sets the hit-test result the fragment reads: an anchor with this URL.
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://x.ru/page"));
        // onCreateContextMenu is called directly with the WebView, and the link menu appears as a
        // dialog after the looper runs.
        fragment.onCreateContextMenu(null, web, null);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The link menu has three items, open first; item 2 shares the URL as plain text through
        // ACTION_SEND.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.action_link_open), items.getAdapter().getItem(0));
        items.performItemClick(null, 2, 2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://x.ru/page", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMailsBannerShowsWithItsTitleInTheAdBarUnderTheMail() {
        // The banner is registered on the server before the mail opens, so it comes with the
        // mail's screen.
        server.addAd("message", "banners", "Spring sale", "0", "https://shop.x.ru/sale");
        MailViewFragment fragment = openMail();
        // Shown and laid out: the box has its height once the screen has been laid out again.
        await(() -> findShown((ViewGroup) fragment.getView(), "Spring sale") != null
                && findShown((ViewGroup) fragment.getView(), "Spring sale").getHeight() > 0);
        View title = findShown((ViewGroup) fragment.getView(), "Spring sale");
        assertTrue(title.isShown());
        // The title's box is the doubleclick view, in the ad bar of the footer that the mail's
        // frame shows under the mail's body.
        View adView = (View) title.getParent();
        assertTrue(adView instanceof PublisherAdView);
        View content = adView;
        // Climbs from the ad view to the child of MailMessageContainer that holds it; content ends
        // as that child.
        while (!(content.getParent() instanceof MailMessageContainer)) {
            content = (View) content.getParent();
        }
        // The branch holding the ad must come after the WebView among content's children, placing
        // the banner below the body.
        assertTrue(childHolding((ViewGroup) content, adView) > ((ViewGroup) content).indexOfChild(fragment.getWebView()));
    }

    /** The index of the group's child that is the view or holds it. */
    private static int childHolding(ViewGroup group, View view) {
        // view must lie inside group, because the loop only climbs parents until it meets group.
        while (view.getParent() != group) {
            view = (View) view.getParent();
        }
        return group.indexOfChild(view);
    }

    @Test
    public void aTextSelectionTheUserEndsBringsTheToolbarBack() {
        // Starts a floating action mode on the WebView, as a text selection would; the callback
        // accepts creation and does nothing else.
        android.view.ActionMode selection = openMail().getWebView().startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }
        }, android.view.ActionMode.TYPE_FLOATING);
        // While the mode is active the toolbar is INVISIBLE, and finishing the mode makes it
        // VISIBLE again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_layout).getVisibility());

        selection.finish();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_layout).getVisibility());
    }

    @Test
    public void aMailTheServerNoLongerHasShowsThatItCouldNotBeLoaded() {
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The mail is removed after the list shows it but before the tap, so the row exists while
        // loading its content fails.
        server.removeMail(LOGIN, "m1");
        list.performItemClick(null, 0, 0);
        MailViewFragment fragment = activity.getMailViewFragment();
        await(() -> fragment.getState() == MailViewFragment.State.LOAD_ERROR);
        assertNotNull(findShown((ViewGroup) fragment.getView(), activity.getString(R.string.unable_to_load_message)));
    }

    @Test
    public void openingAMailRegistersItsObserversOnce() {
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // Output to System.err during openMail is captured; it is restored in finally even if
        // opening fails.
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            openMail();
        } finally {
            System.setErr(err);
        }
        // An "is already registered" message would mean an observer was registered a second time;
        // the captured text is given as the assertion message.
        assertFalse(printed.toString(), printed.toString().contains("is already registered"));
    }

    /**
     * Searches depth-first through visible children only, so a hidden group's whole subtree is
     * skipped. It returns the first TextView whose text equals the given string, or null.
     * contentEquals compares with any CharSequence, so styled text still matches.
     */
    private static View findShown(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            } else if (child instanceof ViewGroup) {
                View found = findShown((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView at any depth in child order, whether shown or not.
     */
    private static java.util.List<String> texts(ViewGroup group) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    /**
     * Polls up to 1000 times. Each round advances the main looper's clock by 20 ms and sleeps 10
     * ms of real time so background threads can progress, which is at most 20 s of looper time.
     * The final assertion makes a timeout fail the test, and an interrupt becomes an
     * AssertionError.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
