package ru.pelraro.mailapp;

import android.app.Activity;
import android.os.Bundle;

import park.hotm.email.app.R;

/**
 * The launcher: shows the splash screen while the program starts.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }
}
