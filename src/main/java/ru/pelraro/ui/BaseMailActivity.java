package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.pelraro.mailbox.content.SimpleAccessor;

/**
 * Base of the program's screens: starts activities for a RequestCode and hands their results back
 * by code, tells whether the screen is resumed, and names the screen and the account type.
 */
public abstract class BaseMailActivity extends AppCompatActivity {

    private boolean resumed;

    public Activity getActivity() {
        return this;
    }

    /** The holder on whose behalf this screen reads content. */
    public SimpleAccessor getAccessor() {
        return new SimpleAccessor(this);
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
        handleActivityResult(RequestCode.from(requestCode), resultCode, data);
    }

    /**
     * Every activity result, with its RequestCode or null for a number that is none; a known code
     * goes on to onRequestResult.
     */
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode != null) {
            onRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * The result of an activity started with startForResult, or of any request with a RequestCode
     * number.
     */
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /** Puts the fragment into the container, in place of the one there. */
    public void replaceFragment(int containerId, android.app.Fragment fragment) {
        getFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /** Puts the fragment into the container once: a screen recreated from its state keeps its own. */
    public void showFragment(int containerId, android.app.Fragment fragment) {
        if (getFragmentManager().findFragmentById(containerId) == null) {
            replaceFragment(containerId, fragment);
        }
    }

    /** The screen's name in analytics: its class name unless it says otherwise. */
    public String getAnalyticsScreenName() {
        return getClass().getSimpleName();
    }

    public String getAccountPackageName() {
        return "park.hotm.email.app";
    }
}
