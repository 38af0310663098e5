package ru.pelraro.fragments.mailbox;

import android.content.SharedPreferences;

/**
 * The reader's settings for reading mails.
 */
public final class ReadMailSettings {

    private ReadMailSettings() {
    }

    /** Whether ads are shown with read mails (pref "ads_in_mail", on by default). */
    public enum AdsSettings {
        SHOWN, HIDDEN;

        public static AdsSettings from(SharedPreferences preferences) {
            return preferences.getBoolean("ads_in_mail", true) ? SHOWN : HIDDEN;
        }
    }
}
