package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import park.hotm.email.app.R;

/**
 * The launcher: shows the splash screen while the program starts.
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
    }
}
