package ru.pelraro.push;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The program's push notifications: whether the user wants them, and the transport that tells the
 * push service what to deliver.
 */
public class PushComponent {

    static final String PREF_PUSH_ENABLED = "push_enabled";

    private final Context context;
    private final PusherTransport pusherTransport = new PusherTransport();

    public PushComponent(Context context) {
        this.context = context.getApplicationContext();
    }

    public PusherTransport getPusherTransport() {
        return pusherTransport;
    }

    /** On until the user turns pushes off. */
    public boolean isPushEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }
}
