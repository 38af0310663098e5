package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import park.hotm.email.app.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.WelcomeActivity;

/**
 * The launcher: shows the splash screen while the program starts, then routes. Without an
 * account the welcome screen is started for a result, with the login this screen was started for
 * (startWithLogin), if any; when it ends with OK, or when there is an account, the main screen
 * follows.
 */
public class SplashScreenActivity extends Activity {

    static final String EXTRA_LOGIN = "login";

    /**
     * Starts the program anew at the splash screen, in a new task, for the given login.
     */
    public static void startWithLogin(Activity activity, String login) {
        activity.startActivity(new Intent(activity, SplashScreenActivity.class)
                .putExtra(EXTRA_LOGIN, login)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        if (savedInstanceState == null) {
            if (hasAccount()) {
                openMainScreen();
            } else {
                startActivityForResult(new Intent(this, WelcomeActivity.class)
                        .putExtra("welcome_screen_account_key", getIntent().getStringExtra(EXTRA_LOGIN)),
                        RequestCode.WELCOME.id());
            }
        }
    }

    private boolean hasAccount() {
        return Authenticator.getAccountManager(this).getAccountsByType("park.hotm.email.app").length > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.WELCOME.id()) {
            if (resultCode == RESULT_OK) {
                openMainScreen();
            } else {
                finish();
            }
        }
    }

    /**
     * The main screen follows the splash, which closes.
     */
    private void openMainScreen() {
        startActivity(new Intent(this, SlideStackActivity.class));
        finish();
    }
}
