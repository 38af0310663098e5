/*
 * Runs QrWebLoginActivity on a QR link against a MailServerStub that knows one account and the
 * code "c0de". scan first checks that the link resolves to QrWebLoginActivity, then runs it until
 * it finishes and returns the intent it started. popup starts that intent in Screen, a small
 * BaseMailActivity subclass, and reads the message of the dialog that appears. Each test changes
 * whether the device has the account, or whether the code has expired, and checks three things:
 * which screen follows, whether the server recorded a login for the code, and the popup text.
 */
package ru.pelraro.ui.auth.qr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.SlideStackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrWebLoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MailServerStub server;

    @Before
    public void startServer() throws Exception {
        // The account always exists on the server; whether the device also has it is decided per
        // test through addAccount.
        server = MailServerStub.start(0).addAccount("alice@example.org", "secret").addQrCode("c0de");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void addAccount(String login, String password) {
        // Uses the same account type that Screen.getAccountPackageName returns.
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account(login, "park.hotm.email.app"), password, null);
    }

    /** Scans the QR link: the activity the manifest gives the link, until it hands over. */
    private Intent scan(String code) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.pelraro.mail://qr_login?code=" + code));
        // Checks that the manifest routes the link to QrWebLoginActivity before the activity is
        // run by hand.
        assertEquals(QrWebLoginActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity qr = Robolectric.buildActivity(QrWebLoginActivity.class, link).setup().get();
        // Sleeps 10 ms and idles the main looper in each round, for up to 30 seconds, because
        // finishing waits on the server's answer.
        for (long end = System.currentTimeMillis() + 30000; !qr.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here rather than returning a start made by an unfinished activity.
        assertTrue(qr.isFinishing());
        return shadowOf(qr).getNextStartedActivity();
    }

    /** A screen of the program (a BaseMailActivity), opened as the next one is. */
    public static class Screen extends BaseMailActivity {
        @Override
        public String getAnalyticsScreenName() {
            return "screen";
        }

        @Override
        public String getAccountPackageName() {
            return "park.hotm.email.app";
        }
    }

    /** The popup the next screen shows from the callback it was handed. */
    private static String popup(Intent next) {
        // A copy of the next intent is retargeted to Screen, so its extras reach a
        // BaseMailActivity without starting SlideStackActivity or SplashScreenActivity itself.
        Robolectric.buildActivity(Screen.class, new Intent(next).setClass(RuntimeEnvironment.getApplication(), Screen.class)).setup();
        // Only the latest dialog is read, so the popup must already be showing by the end of
        // setup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withOneAccountTheWebLoginIsConfirmedAndSuccessShows() throws Exception {
        addAccount("alice@example.org", "secret");
        Intent next = scan("c0de");
        // getQrLogin gives the login that confirmed the code.
        assertEquals("alice@example.org", server.getQrLogin("c0de"));
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("The web version is logged in as alice@example.org", popup(next));
    }

    @Test
    public void anExpiredCodeShowsTheExpiredPopup() throws Exception {
        addAccount("alice@example.org", "secret");
        server.expireQrCode("c0de");
        Intent next = scan("c0de");
        // An expired code must leave no login recorded, while the app still goes on to
        // SlideStackActivity.
        assertNull(server.getQrLogin("c0de"));
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("The QR code has expired: show a new one and scan it again", popup(next));
    }

    @Test
    public void withoutAccountTheLoginScreenOpens() throws Exception {
        Intent next = scan("c0de");
        assertNull(server.getQrLogin("c0de"));
        // With no account on the device, the next screen is SplashScreenActivity and the code
        // stays unconfirmed.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sign in to an account first, then scan the QR code again", popup(next));
    }
}
