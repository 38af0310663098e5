package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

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

import ru.pelraro.data.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitial after sending, attached to its host as the compose screen attaches it, with the
 * mail server's replacement serving the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdFragmentTest {

    public static class Host extends FragmentActivity implements InterstitialAdFragment.InterstitialAdListener {
        boolean finishRequested;

        @Override
        public void onFinishRequested() {
            finishRequested = true;
        }
    }

    private MailServerStub server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account("a@x.ru", "park.hotm.email.app"), "pw", userData);
        dataManager.setAccount(dataManager.getProfile("a@x.ru"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLoadedInterstitialIsShownOnceTrackedAndItsClosingAsksTheHostToFinish() {
        server.addAd("send", "interstitial", "Holiday", "", "https://travel.example/offer");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        InterstitialAdFragment.attach(host, new InterstitialAdvertisingContentInfo(Advertising.Location.SEND), false);
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAdFragment fragment = (InterstitialAdFragment) host.getSupportFragmentManager().findFragmentByTag("INTERSTITIAL");

        await(fragment::showAd);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Holiday", shadowOf(dialog).getTitle().toString());
        assertFalse(fragment.showAd());
        await(() -> !server.getAdShows().isEmpty());
        assertEquals(List.of("0"), server.getAdShows());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.finishRequested);
        await(() -> !server.getAdClicks().isEmpty());
        assertEquals(List.of("0 send interstitial"), server.getAdClicks());
    }

    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
