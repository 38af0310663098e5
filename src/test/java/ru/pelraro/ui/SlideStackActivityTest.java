/*
 * Drives the main screen against MailServerStub through clicks, activity callbacks and the data
 * manager. setUp seeds two accounts with folders and mails on the stub, signs both in through
 * CommonDataManager and starts the screen from the intent the splash chose, so each test begins on
 * a's inbox. Tests then compare the screen's views with state in the data manager and the stub.
 * Asynchronous results are waited for with await, which advances the main looper and redraws the
 * window until a condition holds or thirty seconds pass. The helpers below read subjects, senders
 * and bold style from freshly built rows of the list adapters.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the program opens it: the splash with a signed-in account, the mail server's
 * replacement holding the account's folders and mails.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideStackActivityTest {

    private MailServerStub server;
    private CommonDataManager dataManager;
    private SlideStackActivity activity;

    @Before
    public void setUp() throws Exception {
        // Inbox 0 of a gets Hello with true and Report with false, and the list later shows Hello
        // bold and Report plain; Work's single mail has true and the drawer counts one unread in
        // it. Folder 7 is locked by a password, and b has only an inbox mail.
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw").addAccount("b@x.ru", "pw")
                .addMail("a@x.ru", 0, "m1", "Hello", true).addMail("a@x.ru", 0, "m2", "Report", false)
                .addFolder("a@x.ru", 5, "Work").addMail("a@x.ru", 5, "m3", "Work item", true)
                .addFolder("a@x.ru", 7, "Private").protectFolder("a@x.ru", 7, "secret")
                .addMail("a@x.ru", 7, "m4", "Secret item", false)
                .addMail("b@x.ru", 0, "m5", "For b", true);
        // Gives m1 the sender text that the first test reads from Hello's row.
        server.setMailContent("a@x.ru", "m1", "Ann <ann@x.ru>", "a@x.ru", "", 0L, "<p>Hi</p>", "", "", false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mail_api_host", server.getHost()).commit();
        dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        // Initialization is awaited and the main looper drained before the accounts are added, so
        // posted startup work has run first.
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
        // a is signed in last; the tests expect the screen to open on a's inbox and treat b as the
        // other account.
        for (String login : new String[] {"b@x.ru", "a@x.ru"}) {
            Bundle userData = new Bundle();
            userData.putString("type", "DEFAULT");
            AccountManager.get(RuntimeEnvironment.getApplication())
                    .addAccountExplicitly(new Account(login, "park.hotm.email.app"), "pw", userData);
            dataManager.signIn(new MailboxProfile(login, "pw"));
        }
        // The splash runs first and its started intent is reused, so the main screen gets exactly
        // the intent the program builds; with signed-in accounts the splash picks
        // SlideStackActivity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SlideStackActivity.class.getName(), main.getComponent().getClassName());
        activity = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSplashOpensTheMainScreenWithTheCurrentFoldersMails() {
        awaitMails("Hello", "Report");
        assertEquals("Ann <ann@x.ru>", senderOf("Hello"));
        assertTrue(isBold("Hello"));
        assertFalse(isBold("Report"));
    }

    @Test
    public void theDrawerListsFoldersWithCountersAndPicksAFolderOrAnAccount() {
        openDrawer();
        ListView folders = (ListView) activity.findViewById(R.id.folders_list);
        // Three folders for a; row 1 is Work, whose one mail was seeded as true, so it counts one
        // unread.
        await(() -> folders.getAdapter().getCount() == 3);
        assertEquals("Work", ((MailBoxFolder) folders.getAdapter().getItem(1)).getName());
        assertEquals(1, ((MailBoxFolder) folders.getAdapter().getItem(1)).getUnreadMessagesCount());

        // Position and id are both 1; selecting the row makes folder 5 current.
        folders.performItemClick(null, 1, 1);
        assertEquals(5L, dataManager.getFolderId());
        awaitMails("Work item");

        // Picking b switches the active login and resets the folder to b's inbox 0.
        accountRow("b@x.ru").performClick();
        assertEquals("b@x.ru", dataManager.getActiveLogin());
        assertEquals(0L, dataManager.getFolderId());
        awaitMails("For b");
    }

    @Test
    public void theMetaThreadIntentTurnsTheModeOnAndBackReturnsToTheList() {
        Intent intent = new Intent(activity.getString(R.string.action_open_meta_thread_folder))
                .putExtra("extra_meta_thread_folder", MailBoxFolder.META_FOLDER_START);
        // onNewIntent is called directly, as a running screen receives a new intent; the mode
        // hides the mails list and collapses the toolbar.
        activity.onNewIntent(intent);
        assertTrue(activity.isMetaThreadsMode());
        assertEquals(MailBoxFolder.META_FOLDER_START, dataManager.getFolderId());
        assertEquals(View.GONE, activity.getMailsFragment().getView().getVisibility());
        assertFalse(((CustomTabletLandscapeToolbar) activity.findViewById(R.id.toolbar)).isExpanded());

        // Back first leaves the mode and restores folder 0 and the list instead of finishing the
        // screen.
        activity.onBackPressed();
        assertFalse(activity.isMetaThreadsMode());
        assertEquals(0L, dataManager.getFolderId());
        assertEquals(View.VISIBLE, activity.getMailsFragment().getView().getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClickOnAMailOpensItAndItsMenuRepliesOrForwards() {
        openHello();
        assertEquals("m1", activity.getOpenedMail());
        assertEquals("m1", activity.getMailViewFragment().getMailMessageId());

        // The menu button is clicked before each item, so every pick starts from an open menu.
        activity.findViewById(R.id.floating_menu_button).performClick();
        activity.findViewById(R.id.reply).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.action_reply), reply.getAction());
        // The default of true makes this fail unless reply explicitly sends reply_all as false;
        // the reply_all check below uses false as the default for the same reason.
        assertFalse(reply.getBooleanExtra("reply_all", true));
        activity.findViewById(R.id.floating_menu_button).performClick();
        activity.findViewById(R.id.reply_all).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reply_all", false));
        activity.findViewById(R.id.floating_menu_button).performClick();
        activity.findViewById(R.id.forward).performClick();
        assertEquals(activity.getString(R.string.action_forward), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aProtectedFolderAsksForItsPasswordAndCancellingGoesBackToTheInbox() {
        awaitFolders();
        // onFolderSelected is called directly; folder 7 is locked, so the password panel shows
        // instead of its mails.
        activity.onFolderSelected(7L);
        View login = activity.findViewById(R.id.folder_login);
        assertEquals(View.VISIBLE, login.getVisibility());

        ((EditText) activity.findViewById(R.id.folder_password)).setText("wrong");
        activity.findViewById(R.id.folder_login_button).performClick();
        // A wrong password leaves the panel up and shows the invalid password toast once the
        // server answers.
        await(() -> activity.getString(R.string.folder_login_invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.getVisibility());

        ((EditText) activity.findViewById(R.id.folder_password)).setText("secret");
        activity.findViewById(R.id.folder_login_button).performClick();
        awaitMails("Secret item");
        assertEquals(View.GONE, login.getVisibility());

        // After unlocking, switching to folder 5, to b and back to a makes folder 7 ask again, so
        // the unlock does not last across the account switch.
        activity.onFolderSelected(5L);
        awaitMails("Work item");
        activity.onAccountSelected(dataManager.getAccount("b@x.ru"));
        activity.onAccountSelected(dataManager.getAccount("a@x.ru"));
        awaitFolders();
        activity.onFolderSelected(7L);
        assertEquals(View.VISIBLE, login.getVisibility());
        // Cancelling on a locked folder returns to the inbox and hides the panel.
        activity.findViewById(R.id.folder_login_cancel).performClick();
        assertEquals(0L, dataManager.getFolderId());
        assertEquals(View.GONE, login.getVisibility());
    }

    @Test
    public void cancellingAProtectedInboxGoesToTheNextAccount() {
        // The inbox of a is locked only after setUp, so the folders are refreshed and the cache
        // awaited until it marks inbox 0 access restricted.
        server.protectFolder("a@x.ru", 0, "inbox");
        dataManager.refreshFolders();
        await(() -> {
            MailBoxFolder inbox = dataManager.getDataCache().getFoldersCache().getFolder(0L);
            return inbox != null && inbox.isAccessRestricted();
        });
        activity.onFolderSelected(0L);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folder_login).getVisibility());

        // Cancelling on a's locked inbox makes b active and shows b's inbox.
        activity.findViewById(R.id.folder_login_cancel).performClick();
        assertEquals("b@x.ru", dataManager.getActiveLogin());
        awaitMails("For b");
    }

    @Test
    public void deletingAFolderAsksAndDeletesItOnTheServer() {
        awaitFolders();
        MailBoxFolder work = dataManager.getDataCache().getFoldersCache().getFolder(5L);
        // The dialog is shown as a fragment, so the looper is drained to put it on screen before
        // the latest dialog is read.
        DeleteFolderDialog.newInstance(work).show(activity.getSupportFragmentManager(), "delete");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete folder Work?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !server.getFolderIds("a@x.ru").contains(5L));
        // Requiring folder 7 to be still cached tells a refreshed cache without Work from one that
        // is simply empty.
        await(() -> dataManager.getDataCache().getFoldersCache().getFolder(5L) == null
                && dataManager.getDataCache().getFoldersCache().getFolder(7L) != null);
        // Only Work left the stub: its ids go from 0, 5, 7 to 0, 7.
        assertEquals(List.of(0L, 7L), server.getFolderIds("a@x.ru"));
    }

    @Test
    public void aFolderTheServerNoLongerHasIsNotDeletedAndTheFailureShows() {
        // Folder 9 exists only in this object; the stub has no such folder for a.
        MailBoxFolder gone = new MailBoxFolder();
        gone.setId(9L);
        gone.setAccountName("a@x.ru");
        gone.setName("Gone");
        DeleteFolderDialog.newInstance(gone).show(activity.getSupportFragmentManager(), "delete");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.folder_delete_error).equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete leaves the stub's folders as seeded.
        assertEquals(List.of(0L, 5L, 7L), server.getFolderIds("a@x.ru"));
    }

    @Test
    public void whenTheLastAccountLogsOutTheSplashAndThenTheWelcomeScreenFollow() {
        // Logging out b, with a still signed in, keeps the screen open.
        dataManager.logout(dataManager.getAccount("b@x.ru"), null);
        assertFalse(activity.isFinishing());
        dataManager.logout(dataManager.getAccount("a@x.ru"), null);
        assertTrue(activity.isFinishing());
        // After the last logout the screen finishes and starts the splash with the login of the
        // account just logged out; that splash, with no account left, starts WelcomeActivity for a
        // result.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("a@x.ru", splash.getStringExtra("login"));
        SplashScreenActivity next = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anAccountPickedInTheDrawerShowsThereAsCurrentWithItsFolders() {
        // Trips is added to b after sign-in, so its row appears only if picking b fetches b's
        // folders again.
        server.addFolder("b@x.ru", 6, "Trips");
        openDrawer();
        ListView folders = (ListView) activity.findViewById(R.id.folders_list);
        await(() -> folders.getAdapter().getCount() == 3);
        accountRow("b@x.ru").performClick();
        // The drawer list switches from a's three folders to b's two, the inbox and Trips.
        await(() -> folders.getAdapter().getCount() == 2
                && "Trips".equals(((MailBoxFolder) folders.getAdapter().getItem(1)).getName()));
        assertEquals("b@x.ru", ((MailBoxFolder) folders.getAdapter().getItem(0)).getAccountName());
        assertTrue(accountRow("b@x.ru").isSelected());
        assertFalse(accountRow("a@x.ru").isSelected());
        // Picking an account leaves the drawer open.
        assertTrue(((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void backClosesAnOpenMailOverTheListAndThenEndsTheScreen() {
        openHello();
        View mailView = activity.getMailViewFragment().getView();
        // 0xFF is a fully opaque alpha, so the opened mail covers the list beneath it.
        assertEquals(0xFF, ((android.graphics.drawable.ColorDrawable) mailView.getBackground()).getAlpha());

        activity.onBackPressed();
        // The looper is drained so the fragment removal done by back has run before the fragment
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getMailViewFragment());
        assertNull(activity.getOpenedMail());
        assertEquals(View.VISIBLE, activity.getMailsFragment().getView().getVisibility());
        assertFalse(activity.isFinishing());

        // With no mail open, back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMetaThreadFolderShowsItsMailsAndAnUnknownOneTheInbox() {
        long meta = MailBoxFolder.META_FOLDER_START;
        // The stub gets a folder at META_FOLDER_START holding one mail, and the cache is refreshed
        // until it has that folder.
        server.addFolder("a@x.ru", meta, "Social").addMail("a@x.ru", meta, "m6", "Party", true);
        dataManager.refreshFolders();
        await(() -> dataManager.getDataCache().getFoldersCache().getFolder(meta) != null);
        activity.onNewIntent(new Intent(activity.getString(R.string.action_open_meta_thread_folder))
                .putExtra("extra_meta_thread_folder", meta));
        // shownList reads the list in the visible child of the frame, which in this mode need not
        // be the first mails_list that findViewById would return.
        await(() -> List.of("Party").equals(subjects(shownList())));
        shownList().performItemClick(null, 0, 0);
        assertEquals("m6", activity.getMailViewFragment().getMailMessageId());
        // The home button leaves the mode and the list goes back to a's inbox.
        activity.onHomeButtonPressed();
        assertFalse(activity.isMetaThreadsMode());
        await(() -> List.of("Hello", "Report").equals(subjects(shownList())));

        // meta + 1 names a folder neither the stub nor the cache has: the mode turns on at once,
        // then turns off again with inbox 0 current.
        activity.onNewIntent(new Intent(activity.getString(R.string.action_open_meta_thread_folder))
                .putExtra("extra_meta_thread_folder", meta + 1));
        assertTrue(activity.isMetaThreadsMode());
        await(() -> !activity.isMetaThreadsMode() && dataManager.getFolderId() == 0L);
        await(() -> List.of("Hello", "Report").equals(subjects(shownList())));
        assertEquals(View.VISIBLE, activity.getMailsFragment().getView().getVisibility());
    }

    /**
     * Clicks every ImageButton directly inside the toolbar, the drawer toggle among them, then
     * waits for the left drawer to be fully open.
     */
    private void openDrawer() {
        android.view.ViewGroup toolbar = (android.view.ViewGroup) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        await(() -> ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Finds the drawer row whose whole text equals the login, and fails the test naming the login
     * when none does.
     */
    private TextView accountRow(String login) {
        android.view.ViewGroup accounts = (android.view.ViewGroup) activity.findViewById(R.id.accounts);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (login.contentEquals(((TextView) accounts.getChildAt(i)).getText())) {
                return (TextView) accounts.getChildAt(i);
            }
        }
        throw new AssertionError("No account row " + login);
    }

    /** The mail list on screen: the one whose fragment is shown. */
    private ListView shownList() {
        android.view.ViewGroup frame = (android.view.ViewGroup) activity.findViewById(R.id.mail_fragment_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ListView) frame.getChildAt(i).findViewById(R.id.mails_list);
            }
        }
        // No visible child gives null, which subjects treats as an empty list.
        return null;
    }

    private void awaitFolders() {
        // Folder 7 is the last folder seeded for a, so its presence in the cache stands for a's
        // folders being loaded.
        await(() -> dataManager.getDataCache().getFoldersCache().getFolder(7L) != null);
    }

    /** Waits until the list shows these subjects, in any order. */
    private void awaitMails(String... subjects) {
        // Both sides are sorted, so awaitMails("Report", "Hello") waits for [Hello, Report]
        // whatever the list order.
        List<String> expected = java.util.Arrays.stream(subjects).sorted().toList();
        await(() -> expected.equals(mails()));
    }

    private List<String> mails() {
        // Reads the first mails_list that findViewById finds, unlike shownList, which picks the
        // visible one.
        return subjects((ListView) activity.findViewById(R.id.mails_list));
    }

    /** The subjects of the list's rows, sorted. */
    private static List<String> subjects(ListView list) {
        List<String> rows = new ArrayList<>();
        // A null list or adapter gives an empty result, so a condition built on it keeps waiting
        // instead of throwing.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built with no view to recycle, so it shows what the adapter would draw
            // for that position now.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.subject)).getText().toString());
        }
        // sort(null) orders the subjects by the strings' natural order.
        rows.sort(null);
        return rows;
    }

    /** Clicks the "Hello" row of the loaded inbox list. */
    private void openHello() {
        awaitMails("Hello", "Report");
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        // The list order is not assumed: Hello is at 0 or, since the list has exactly two rows, at
        // 1.
        int position = "Hello".equals(subjectAt(0)) ? 0 : 1;
        list.performItemClick(null, position, position);
    }

    private String subjectAt(int position) {
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.subject)).getText().toString();
    }

    private String senderOf(String subject) {
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (subject.contentEquals(((TextView) row.findViewById(R.id.subject)).getText())) {
                return ((TextView) row.findViewById(R.id.sender)).getText().toString();
            }
        }
        throw new AssertionError("No row " + subject);
    }

    private boolean isBold(String subject) {
        ListView list = (ListView) activity.findViewById(R.id.mails_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.subject);
            if (subject.contentEquals(view.getText())) {
                // A null typeface counts as not bold; only the BOLD bit is tested, so a bold
                // italic subject counts as bold too.
                return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
            }
        }
        throw new AssertionError("No row " + subject);
    }

    /** Runs the main thread, and draws the screen so that its animations (the drawer) go on, until the condition holds. */
    private void await(BooleanSupplier condition) {
        // A 480 by 800 bitmap gives the decor view something to draw into.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888));
        // Each pass moves the main looper's clock by 20 ms and draws the window so animations
        // advance, then sleeps 10 ms of real time so the stub and background threads can answer.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a thirty second timeout fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
