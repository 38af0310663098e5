/*
 * Signs an account in against a MailServerStub, opens the compose screen from the new-mail action,
 * and checks that an interstitial ad served for the "send" placement is shown as a dialog after
 * sending, is reported as shown, and that its positive button records a click and finishes the
 * screen. Ad loading, sending and reporting run off the test thread and on the main looper, so
 * waitFor keeps draining the looper while it polls the stub and the screen.
 */
package ru.pelraro.ui.writemail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import park.hotm.email.app.R;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compose screen as the program starts it, with the mail server's replacement serving the ad
 * shown after sending.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAfterSendingTest {

    /**
     * Application the compose screen runs in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew before each test and stopped after it.
     */
    private MailServerStub server;

    @Before
    public void signIn() throws Exception {
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw");
        // Pointing "mail_api_host" at the stub's host sends the app's API requests, ad requests
        // included, to the stub.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        CommonDataManager dataManager = CommonDataManager.from(app);
        // Initialization must end before the account is added, and the looper is drained in
        // between so work posted for the new account runs before signIn.
        dataManager.awaitInitialization();
        AccountManager.get(app).addAccountExplicitly(new Account("a@x.ru", "park.hotm.email.app"), "pw", userData);
        shadowOf(Looper.getMainLooper()).idle();
        dataManager.signIn(new MailboxProfile("a@x.ru", "pw"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void afterSendingTheLoadedInterstitialIsShownTrackedAndClosingItClosesTheScreen() {
        // The ad is registered before the screen opens, because opening the screen is what
        // requests it.
        server.addAd("send", "interstitial", "Holiday", "", "https://travel.example/offer");
        WriteActivity activity = Robolectric.buildActivity(WriteActivity.class, new Intent(app.getString(R.string.action_new_mail))).setup().get();
        RequestArbiter arbiter = Locator.from(app).locate(RequestArbiter.class);
        // Waits until the stub has seen the "send interstitial" request and RequestArbiter has
        // nothing in flight, so the ad is loaded before sending.
        waitFor(() -> server.getAdRequests().contains("send interstitial") && !arbiter.hasActiveRequests());

        ((CompoundLetterView) activity.findViewById(R.id.to)).getInputView().setText("bob@example.org");
        ((EditText) activity.findViewById(R.id.subject)).setText("Hello");
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        // Waiting for either outcome means that a screen that finishes without an ad fails on the
        // assertions below rather than by waiting out the timeout.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || activity.isFinishing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Holiday", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        // Showing the dialog is reported to the stub, which records the single entry "0".
        waitFor(() -> !server.getAdShows().isEmpty());
        assertEquals(List.of("0"), server.getAdShows());

        // The positive button closes the compose screen and reports a click that the stub records
        // as "0 send interstitial".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        waitFor(() -> !server.getAdClicks().isEmpty());
        assertEquals(List.of("0 send interstitial"), server.getAdClicks());
    }

    /**
     * Sleeps 20 ms and drains the main looper between checks, for up to 30 s; on timeout it just
     * returns and leaves the next assertion to fail, and an interrupt becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
