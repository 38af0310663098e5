/*
 * Robolectric tests of the first start and sign-in screen, talking to a MailServerStub that holds
 * one account and whose host is stored in the mail_api_host preference. WelcomeActivity is started
 * either from the intent the splash chooses or from a hand-built one, and step reads which
 * fragment fills fragment_container after the looper is drained. Tests walk the permission steps
 * to the add account form, sign in through that form and check AccountManager, the activity result
 * and the error views. They also check back handling with and without the reg share overlay, and
 * count credentials saved to the Credentials API with pin protection off and on.
 */
package ru.pelraro.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.fragments.ContactsPermissionFragment;
import ru.pelraro.fragments.StoragePermissionFragment;
import ru.pelraro.fragments.mailbox.AddAccountFragment;
import ru.pelraro.fragments.mailbox.RegShareFragment;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0).addAccount("alice@example.org", "secret");
        // commit writes synchronously, so the host is set before the splash or a sign-in reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The welcome screen as the splash screen starts it on a first start. */
    private ActivityController<WelcomeActivity> startFromSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With no account stored, the splash starts WelcomeActivity carrying the account key
        // extra; that intent is reused so the screen gets exactly those extras.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("welcome_screen_account_key"));
        return Robolectric.buildActivity(WelcomeActivity.class, started).setup();
    }

    private static Fragment step(WelcomeActivity activity) {
        // Draining the looper lets pending fragment transactions run; the result is null when the
        // container holds no fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void firstStartShowsStorageThenContactsThenAddAccount() {
        WelcomeActivity activity = startFromSplash().get();
        // With no permission granted, the storage step comes first.
        assertTrue(step(activity) instanceof StoragePermissionFragment);

        activity.findViewById(R.id.permission_skip).performClick();
        assertTrue(step(activity) instanceof ContactsPermissionFragment);

        activity.findViewById(R.id.permission_allow).performClick();
        // Allow asks for READ_CONTACTS; the test grants it and hands the result back itself, 0
        // being PERMISSION_GRANTED, as the system would after the dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(step(activity) instanceof AddAccountFragment);
        assertEquals(context.getString(R.string.add_your_email), activity.getSupportActionBar().getTitle());
    }

    private WelcomeActivity atAddAccount() {
        // Granting both permissions before the start makes the welcome screen skip both permission
        // steps and open on the add account form.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity activity = startFromSplash().get();
        assertTrue(step(activity) instanceof AddAccountFragment);
        return activity;
    }

    private static void signIn(WelcomeActivity activity, String login, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        // the sign-in runs on the arbiter's thread and answers on the main thread
        long end = System.currentTimeMillis() + 30000;
        // The loop ends when the button is enabled again or after thirty seconds; if the click
        // leaves it enabled, the method returns at once.
        while (activity.findViewById(R.id.sign_in).isEnabled() == false && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Sleeping in real time lets the arbiter's thread progress; idle then runs what it
            // posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signingInWithAKnownLoginStoresTheAccountAndEndsWithOk() throws Exception {
        WelcomeActivity activity = atAddAccount();
        signIn(activity, "alice@example.org", "secret");

        // Success finishes the screen with RESULT_OK, stores the password and an auth token for
        // the account and makes it the active login.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = new Account("alice@example.org", "park.hotm.email.app");
        AccountManager accountManager = AccountManager.get(context);
        assertEquals("secret", accountManager.getPassword(account));
        assertNotNull(accountManager.peekAuthToken(account, "ru.pelraro"));
        assertEquals("alice@example.org", CommonDataManager.from(context).getActiveLogin());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndAnEmptyFieldIsCaughtBeforeTheServer() throws Exception {
        WelcomeActivity activity = atAddAccount();
        signIn(activity, "alice@example.org", "guess");
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.error_wrong_login_or_password),
                ((TextView) activity.findViewById(R.id.login_error)).getText().toString());
        // A rejected password stores no account of that type.
        assertEquals(0, AccountManager.get(context).getAccountsByType("park.hotm.email.app").length);

        // An empty password sets an error on the password field and the screen stays open.
        signIn(activity, "alice@example.org", "");
        assertEquals(context.getString(R.string.error_empty_password),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void regShareOverlayIsRemovedByBackOnceAlsoAfterRecreation() {
        // (String) null picks putExtra's String overload, as a bare null would match several
        // overloads; the key is present with no value.
        Intent intent = new Intent(context, WelcomeActivity.class)
                .putExtra("welcome_screen_account_key", (String) null)
                .putExtra("show_reg_share", true);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("reg_share_fragment") instanceof RegShareFragment);
        // The overlay is found by tag but not in the container, which stays empty while the
        // overlay shows.
        assertNull(step(controller.get()));

        // recreate runs the activity through a configuration change; the overlay must come back
        // restored, and back must still remove it.
        controller.recreate();
        WelcomeActivity activity = controller.get();
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reg_share_fragment"));
        // Once the overlay is gone the storage step shows and the screen stays open.
        assertTrue(step(activity) instanceof StoragePermissionFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutOverlayCancelsAndCloses() {
        WelcomeActivity activity = startFromSplash().get();
        // Without the overlay, back cancels: the screen finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private int smartLockSaves(boolean pinProtection) {
        // An account already in AccountManager and the save-after-login preference set make the
        // screen, opened for that login, try to save its credentials.
        AccountManager.get(context).addAccountExplicitly(
                new Account("alice@example.org", "park.hotm.email.app"), "secret", new Bundle());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("save_to_smartlock_after_login", true)
                .putBoolean("pin_protection_enabled", pinProtection).commit();
        // Counting before and after gives the number of credentials this start saved, 1 or 0 in
        // the tests below; the newest one is checked to carry the account's login and password.
        int before = Auth.CredentialsApi.getSavedCredentials().size();
        Intent intent = new Intent(context, WelcomeActivity.class).putExtra("welcome_screen_account_key", "alice@example.org");
        Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<Credential> saved = Auth.CredentialsApi.getSavedCredentials();
        if (saved.size() > before) {
            Credential credential = saved.get(saved.size() - 1);
            assertEquals("alice@example.org", credential.getId());
            assertEquals("secret", credential.getPassword());
        }
        return saved.size() - before;
    }

    @Test
    public void smartLockSavesTheLoginsCredentialsUnlessPinProtected() {
        assertEquals(1, smartLockSaves(false));
    }

    @Test
    public void smartLockIsSkippedWithPinProtection() {
        assertEquals(0, smartLockSaves(true));
    }
}
