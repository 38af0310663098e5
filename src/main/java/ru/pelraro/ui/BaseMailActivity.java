package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the program's screens: starts activities for a RequestCode and hands their results back
 * by code, tells whether the screen is resumed, and names the screen and the account type.
 */
public abstract class BaseMailActivity extends AppCompatActivity {

    private boolean resumed;

    public Activity getActivity() {
        return this;
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Runs the work the screen that opened this one handed over (extra "extra_callback"), such as
     * a popup, once, when the screen is first created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Object callback = getIntent().getSerializableExtra("extra_callback");
        if (savedInstanceState == null && callback instanceof ActivityCallback) {
            ((ActivityCallback) callback).perform(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    public void startForResult(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RequestCode code = RequestCode.from(requestCode);
        if (code != null) {
            onRequestResult(code, resultCode, data);
        }
    }

    /**
     * The result of an activity started with startForResult, or of any request with a RequestCode
     * number.
     */
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    public abstract String getAnalyticsScreenName();

    public abstract String getAccountPackageName();
}
