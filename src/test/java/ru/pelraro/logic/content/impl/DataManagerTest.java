/*
 * Exercises the data manager that the Robolectric application provides: start-up refresh,
 * switching account and folder, logout, re-adding stored profiles to the account manager, the
 * account-switch event, server commands against a local mail server stub, and the unread count.
 * setUp takes the manager from the application and attaches a listener to the Locator's
 * AccountSwitchNotifier that appends each switch or logout to a shared list, so assertions on that
 * list depend on the order notifications arrive. The account tests first wait for initialization
 * and drain the main looper, because queued tasks and refresh results reach the test only through
 * it.
 */
package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FolderTypes;
import ru.pelraro.logic.content.SetAccountEvent;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SignInCommand;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.AccountSwitchNotifier;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data manager as the program's start makes it (MailApplication, from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Application app;
    private CommonDataManager dataManager;
    /**
     * Filled only by the listener attached in setUp; the logout test expects exactly three entries
     * in a fixed order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dataManager = CommonDataManager.from(app);
        Locator.from(app).locate(AccountSwitchNotifier.class).addListener(new AccountSwitchNotifier.Listener() {
            @Override
            public void onAccountSwitched() {
                events.add("switched");
            }

            @Override
            public void onLoggedOut() {
                events.add("logged out");
            }
        });
    }

    @Test
    public void startUpRefreshCompletesAndRunsWhatWaitedForIt() {
        // A one-element array lets the lambda set a flag that the test reads afterwards, since a
        // captured local must be effectively final.
        final boolean[] ran = {false};
        dataManager.runWhenInitialized(() -> ran[0] = true);
        // Before initialization finishes the task must be held back, not run at once.
        assertFalse(ran[0]);

        assertTrue(dataManager.awaitInitialization());
        // Draining the main looper delivers the held task; without it the flag would stay false
        // even after awaitInitialization returned true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dataManager.isInitialized());
        assertTrue(ran[0]);
        assertTrue(dataManager.areAllAccountsInAccountManager());
    }

    @Test
    public void switchingAccountAndFolderChangesTheCurrentOnesAndARemovedAccountIsLoggedOut() {
        initialize();
        addAccount("a@x.ru");
        MailboxProfile profile = dataManager.getProfile("a@x.ru");
        final List<Long> folders = new ArrayList<>();
        // Records the folder id seen at each context change, so the last entry shows what a
        // listener saw after setFolderId.
        dataManager.addContextChangedListener(context -> folders.add(dataManager.getFolderId()));

        dataManager.setAccount(profile);
        assertEquals("a@x.ru", dataManager.getActiveLogin());
        // The chosen login is also persisted and read back through the static getter, independent
        // of the manager instance.
        assertEquals("a@x.ru", CommonDataManager.getSavedLogin(app));
        dataManager.setFolderId(5L);
        assertEquals(5L, dataManager.getFolderId());
        assertEquals(Long.valueOf(5L), folders.get(folders.size() - 1));

        final List<Boolean> stayed = new ArrayList<>();
        ((DataManager) dataManager).logout(profile, (p, stayOnScreen) -> stayed.add(stayOnScreen));
        assertNull(dataManager.getActiveLogin());
        assertEquals(0, AccountManager.get(app).getAccountsByType("park.hotm.email.app").length);
        assertEquals(List.of(false), stayed);
        // Across setAccount, setFolderId and logout the listener must see exactly these three
        // notifications, in this order.
        assertEquals(List.of("switched", "logged out", "switched"), events);

        dataManager.setAccount(null);
        // Setting a null account while none is active must not notify again, so the count stays at
        // three.
        assertEquals(3, events.size());
    }

    @Test
    public void refreshingAccountsStoresNewProfilesAndReAddsStoredOnesMissingFromTheAccountManager() throws Exception {
        initialize();
        // Stored in the database but not in the account manager, so the refresh has to add it back
        // as an account.
        MailContentProvider.getDao(app, MailboxProfile.class).create(new MailboxProfile("removed@x.ru", "pw"));
        MailboxProfile added = new MailboxProfile("added@x.ru", "pw");
        // Only placed in the data cache, not stored; the refresh is expected to write it to the
        // database and also register it as an account.
        dataManager.getDataCache().put(MailboxProfile.class, "added@x.ru", added);

        // getOrThrow turns a failed refresh into a test error; idling afterwards runs the
        // main-thread work the refresh posted.
        dataManager.startRefresh().getOrThrow();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dataManager.areAllAccountsInAccountManager());
        assertTrue(MailContentProvider.getDao(app, MailboxProfile.class).idExists("added@x.ru"));
        List<String> names = new ArrayList<>();
        for (Account account : AccountManager.get(app).getAccountsByType("park.hotm.email.app")) {
            names.add(account.name);
        }
        // containsAll rather than equality, so accounts already present from start-up do not fail
        // the check.
        assertTrue(names.containsAll(List.of("removed@x.ru", "added@x.ru")));
    }

    @Test
    public void setAccountEventSwitchesAccountAndItsDisconnectRestartsAtTheSplashScreen() throws Exception {
        initialize();
        addAccount("a@x.ru");
        MailboxProfile profile = dataManager.getProfile("a@x.ru");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An anonymous subclass with an empty body is enough to create the generic event; the
        // second argument is null.
        SetAccountEvent<Activity> event = new SetAccountEvent<Activity>(activity, null, profile) {
        };

        // access(null) applies the event's profile as the active account.
        event.access(null);
        assertEquals("a@x.ru", dataManager.getActiveLogin());

        event.onDisconnectButtonClick();
        assertNull(dataManager.getActiveLogin());
        // Disconnect must clear the active login, finish the activity and start the splash screen
        // with the old login under the login extra.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("a@x.ru", restart.getStringExtra("login"));
    }

    @Test
    public void serverCommandsSubmittedToTheDataManagerReportToTheirListeners() throws Exception {
        MailServerStub server = MailServerStub.start(0).addAccount("a@x.ru", "pw");
        try {
            // The stub's host is stored under mail_api_host before any command runs, so requests
            // from the app go to the stub.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
            final List<Object> results = new ArrayList<>();
            // The password differs from the one the stub holds, so the sign-in is expected to
            // report NO_AUTH rather than fail.
            dataManager.executeCommand(new SignInCommand(app, new SignInCommand.Params("a@x.ru", "guess")),
                    command -> results.add(command.getResult()));
            // Results arrive through the listener asynchronously; awaitResults polls until the
            // first one is there.
            awaitResults(results, 1);
            assertTrue(results.get(0) instanceof CommandStatus.NO_AUTH);

            SignInCommand signIn = new SignInCommand(app, new SignInCommand.Params("a@x.ru", "pw"));
            addAccount("a@x.ru");
            // A sign-in run directly against the stub supplies a valid token, stored as the
            // account's token of type ru.pelraro so the avatar upload can authenticate.
            AccountManager.get(app).setAuthToken(new Account("a@x.ru", "park.hotm.email.app"), "ru.pelraro",
                    ((SignInCommand.Result) signIn.execute(new RequestArbiter()).getOrThrow().getData()).getToken());
            File picture = File.createTempFile("avatar", ".jpg");
            // Three known bytes that the stub must receive unchanged.
            Files.write(picture.toPath(), new byte[] {1, 2, 3});
            // The avatar command gets a fresh context holder for the same login; the third
            // argument is null.
            dataManager.addAvatar(new MailboxContextHolder(new MailboxProfile("a@x.ru", "pw")), picture.getPath(), null,
                    command -> results.add(command.getResult()));
            awaitResults(results, 2);
            assertTrue(results.get(1) instanceof CommandStatus.OK);
            assertArrayEquals(new byte[] {1, 2, 3}, server.getAvatar("a@x.ru"));
        } finally {
            server.stop();
        }
    }

    /**
     * Waits up to 30 seconds in 20 ms rounds, idling the main looper each round; on timeout it
     * returns quietly, so the following get fails with an index error instead.
     */
    private static void awaitResults(List<Object> results, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; results.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unreadCountLeavesOutTrashSpamAllMailAndArchive() {
        // Unread counts are 3, 1, 1, 4 and 2, yet only the first folder's 3 is expected: ids
        // 500002 and 950 and the ALL_MAIL and ARCHIVE types must all be left out.
        assertEquals(3, dataManager.countUnread(List.of(folder(0L, null, 3), folder(500002L, null, 1), folder(950L, null, 1),
                folder(7L, FolderTypes.ALL_MAIL, 4), folder(8L, FolderTypes.ARCHIVE, 2))));
    }

    /**
     * Builds a folder with only id, type and unread count set; everything else keeps its default.
     */
    private static MailBoxFolder folder(long id, String type, int unread) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(id);
        folder.setType(type);
        folder.setUnreadCount(unread);
        return folder;
    }

    /**
     * Waits for start-up and delivers its main-thread callbacks, so each test begins from an
     * initialized manager.
     */
    private void initialize() {
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds an account of the app's type straight to the account manager, with user data type
     * DEFAULT and without touching the database.
     */
    private void addAccount(String login) {
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account(login, "park.hotm.email.app"), "pw", userData);
    }
}
