package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import park.hotm.email.app.R;

/**
 * What the settings screens share: the do-not-disturb modes of notifications, the summaries of
 * their rows and the messages they show, and the mail settings the compose screen reads: the
 * signature (the default one, or an account's own) and whether a copy of every sent mail goes to the
 * sender (Bcc to self).
 */
public class BaseSettingsActivity {

    /** The key the do-not-disturb row stores its mode under. */
    public static final String PREF_PUSH_DISTURB_MODE = "push_dont_disturb";

    /**
     * What notifications do in the do-not-disturb hours (push_border_from to push_border_to).
     */
    public enum PushDisturbMode {
        OFF(R.string.push_disturb_mode_off),
        SILENT(R.string.push_disturb_mode_silent),
        NO_PUSH(R.string.push_disturb_mode_no_push);

        private final int titleId;

        PushDisturbMode(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    /**
     * The mode's title and, unless the mode is off, its hours.
     */
    public static String getDisturbModeSummary(SharedPreferences preferences, Context context) {
        PushDisturbMode mode = PushDisturbMode.valueOf(
                preferences.getString(PREF_PUSH_DISTURB_MODE, PushDisturbMode.SILENT.toString()));
        String title = context.getString(mode.getTitleId());
        if (mode == PushDisturbMode.OFF) {
            return title;
        }
        return title + ", " + preferences.getString("push_border_from", "23:00") + " - "
                + preferences.getString("push_border_to", "08:00");
    }

    public static String getEnabledSummary(boolean enabled, Context context) {
        return context.getString(enabled ? R.string.settings_enabled : R.string.settings_disabled);
    }

    public static void showNoNetworkMessage(Context context) {
        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    public static void showPushUnavailableMessage(Context context) {
        Toast.makeText(context, R.string.push_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sent mails are kept in the sent folder over IMAP unless the user turns it off.
     */
    public static boolean getDefaultSaveSentValue(Context context, String login) {
        return true;
    }

    /**
     * Ads are shown unless the user has the ad-free subscription (the flag the subscription
     * manager keeps in the default preferences).
     */
    public static boolean isAdvertisingEnabled(Context context) {
        return !android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_ads_subscription", false);
    }

    static final String PREF_SIGNATURE = "prefs_key_signature";
    static final String PREF_COPY_TO_SELF = "prefs_key_copy_to_self";

    private static SharedPreferences prefs(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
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
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("action_bar_animation", true);
    }

    /** Whether the offer to add a mail's sender to the contacts shows under every mail (a setting). */
    public static boolean isAddContactFooterForced(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_contact_footer_forced", false);
    }
}
