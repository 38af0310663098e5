package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import park.hotm.email.app.R;

/**
 * Base of the settings screens, with the mail settings the compose screen reads: the signature
 * (the default one, or an account's own; "subscription" is its older name) and whether a copy of
 * every sent mail goes to the sender (Bcc to self).
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

    static final String PREF_SIGNATURE = "prefs_key_signature";
    static final String PREF_COPY_TO_SELF = "prefs_key_copy_to_self";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getDefaultSignature(Context context) {
        return prefs(context).getString(PREF_SIGNATURE, context.getString(R.string.signature_default));
    }

    /** The account's own signature, or null when it has none. */
    public static String getSignature(Context context, String login) {
        return prefs(context).getString(PREF_SIGNATURE + "_" + login, null);
    }

    public static boolean isCopyToSelfEnabled(Context context) {
        return prefs(context).getBoolean(PREF_COPY_TO_SELF, false);
    }

    /** Whether the toolbar slides in and out (on unless turned off). */
    public static boolean isActionBarAnimationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("action_bar_animation", true);
    }

    /** Whether the offer to add a mail's sender to the contacts shows under every mail (a setting). */
    public static boolean isAddContactFooterForced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_contact_footer_forced", false);
    }
}
