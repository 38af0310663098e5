/*
 * Walks the phone sign-up flow against a local mail server stub: the welcome screen opening
 * RegistrationPhoneActivity, sending and confirming a phone code, filling the form, and refusing a
 * wrong code or a short password. Each test gets a fresh stub whose host is saved as mail_api_host
 * before any activity is built. confirmPhone is the shared first step: it reads the code the stub
 * issued so it can type that code or one certain to differ, then waits for either outcome and
 * leaves the checking to the caller. await drives every wait, because responses reach the activity
 * only through the main looper.
 */
package ru.pelraro.mailapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import park.hotm.email.app.R;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.mailbox.cmd.server.SignInCommand;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPhoneActivityTest {

    /**
     * The stub is asked for the issued code by this number, and the stored registration must end
     * with it.
     */
    private static final String PHONE = "+79001234567";
    private final Context context = RuntimeEnvironment.getApplication();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on the main thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Thirty-second deadline for the condition, checked between 20 ms sleeps.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper lets responses posted to it reach the activity between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so a timeout fails here, not in a later step.
        assertTrue(condition.call());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the activity after either outcome; callers check which one happened.
     */
    private RegistrationPhoneActivity confirmPhone(final boolean rightCode) throws Exception {
        final RegistrationPhoneActivity activity = Robolectric.buildActivity(RegistrationPhoneActivity.class).setup().get();
        type(activity, R.id.phone, PHONE);
        activity.findViewById(R.id.send_code).performClick();
        // Waits both for the stub to have issued a code and for the code step to become visible.
        await(() -> server.getPhoneCode(PHONE) != null && activity.findViewById(R.id.code_step).getVisibility() == View.VISIBLE);
        String code = server.getPhoneCode(PHONE);
        // A wrong code is 000000, or 111111 when 000000 is the real one, so the typed code always
        // differs.
        type(activity, R.id.phone_code, rightCode ? code : (code.equals("000000") ? "111111" : "000000"));
        activity.findViewById(R.id.confirm_code).performClick();
        // Either the fragment tagged registration is added or the phone error shows, whichever
        // comes first.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("registration") != null
                || activity.findViewById(R.id.phone_error).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void createAccountOnTheWelcomeScreenOpensRegistration() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(context, WelcomeActivity.class).putExtra("welcome_screen_account_key", (String) null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.welcome_create_account_container).performClick();

        Intent started = shadowOf(welcome).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check is on the activity it
        // would start rather than on the intent's own fields.
        ResolveInfo target = context.getPackageManager().resolveActivity(started, 0);
        assertEquals(RegistrationPhoneActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void confirmedPhoneAndFilledFormRegisterAnAccountThatCanSignIn() throws Exception {
        final RegistrationPhoneActivity activity = confirmPhone(true);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("registration") instanceof RegistrationMyComFragment);
        type(activity, R.id.username, "Bob");
        type(activity, R.id.last_name, "Smith");
        // Only the local part is typed; the tests expect the full address to be built from it.
        type(activity, R.id.email, "bob.smith");
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.next).performClick();
        // The flow ends by finishing the activity, and its result code must be RESULT_OK.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stub keeps the registration as first name, last name and phone, separated by spaces.
        assertEquals("Bob Smith " + PHONE, server.getRegistration("bob.smith@hotm.email"));
        Account account = new Account("bob.smith@hotm.email", "park.hotm.email.app");
        // Registration must also leave an auth token of type ru.pelraro, the phone as user data
        // and the new login active.
        assertNotNull(AccountManager.get(context).peekAuthToken(account, "ru.pelraro"));
        assertEquals(PHONE, AccountManager.get(context).getUserData(account, "phone_number"));
        assertEquals("bob.smith@hotm.email", ru.pelraro.logic.content.impl.CommonDataManager.from(context).getActiveLogin());
        // A separate sign-in with the chosen password shows the new account works on the server.
        SignInCommand signIn = new SignInCommand(context, new SignInCommand.Params("bob.smith@hotm.email", "secret1"));
        signIn.execute(new RequestArbiter()).getOrThrow();
        assertTrue(signIn.statusOK());
    }

    @Test
    public void aWrongPhoneCodeIsRefused() throws Exception {
        RegistrationPhoneActivity activity = confirmPhone(false);
        assertEquals(context.getString(R.string.registration_error_wrong_code),
                ((TextView) activity.findViewById(R.id.phone_error)).getText().toString());
        // After a wrong code no registration fragment is added and no phone_token extra is put on
        // the intent.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("registration"));
        assertNull(activity.getIntent().getStringExtra("phone_token"));
    }

    @Test
    public void aShortPasswordIsCaughtBeforeTheServer() throws Exception {
        RegistrationPhoneActivity activity = confirmPhone(true);
        type(activity, R.id.username, "Bob");
        type(activity, R.id.email, "bob");
        // A five-character password must be rejected on the device, before any request is sent.
        type(activity, R.id.password, "12345");
        activity.findViewById(R.id.next).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.reg_erros).getVisibility());
        // The error text is expected as the first child of linear_container.
        TextView error = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.linear_container)).getChildAt(0);
        assertEquals(context.getString(R.string.registration_error_password_short), error.getText().toString());
        assertFalse(activity.isFinishing());
        // No registration for this login reached the stub, and the activity stays open.
        assertNull(server.getRegistration("bob@hotm.email"));
    }
}
