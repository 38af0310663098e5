/*
 * Reads the pin_locked flag from the default shared preferences and throws PinAccessException
 * while it is true, stopping the protected action before it runs.
 */
package ru.pelraro.logic.content;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Checks the application PIN lock: while the lock is on, protected actions may not run.
 */
public class PinAccess {
    static final String PREF_PIN_LOCKED = "pin_locked";

    private final Context context;

    public PinAccess(Context context) {
        this.context = context;
    }

    public void check() throws PinAccessException {
        // The default false means a device where the flag was never written counts as unlocked.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PIN_LOCKED, false)) {
            throw new PinAccessException();
        }
    }

    public static class PinAccessException extends AccessibilityException {
        private static final long serialVersionUID = -6301245880120393316L;

        public PinAccessException() {
            super("Application is locked with a PIN");
        }
    }
}
