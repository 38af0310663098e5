/*
 * Checks how the splash activity routes at launch, using Robolectric's activity controller and
 * shadow activity. With no account registered, it starts the welcome screen for a result and hands
 * that screen the login extra. It then stays open until the welcome screen returns RESULT_OK, and
 * only after that starts the slide stack and finishes. With an account already registered, it goes
 * straight to the slide stack.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void withoutAccountTheWelcomeScreenRunsAndItsOkGoesOn() {
        // The login goes in as an extra on the launch intent, so the test can see it forwarded to
        // the welcome screen under a different key.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent().putExtra("login", "bob@example.org")).setup().get();
        Intent welcome = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("bob@example.org", welcome.getStringExtra("welcome_screen_account_key"));
        // The splash is expected to wait for the welcome result rather than finish at once.
        assertFalse(splash.isFinishing());

        // Delivers RESULT_OK with no data intent; only this result makes the splash start the
        // slide stack.
        shadowOf(splash).receiveResult(welcome, Activity.RESULT_OK, null);
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAnAccountTheWelcomeScreenIsSkipped() {
        // Registering an account before the activity is built is what makes the splash skip the
        // welcome screen.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("bob@example.org", "park.hotm.email.app"), "pw", new Bundle());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
