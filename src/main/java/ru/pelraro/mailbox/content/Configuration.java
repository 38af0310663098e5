package ru.pelraro.mailbox.content;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * The screens' configuration, read from the program's config resources.
 */
public class Configuration {

    private final boolean loginSuggestEnabled;
    private final Schedule schedule;
    private final DKIMWarning dkimWarning;
    private final String dkimMoreUrl;
    private final boolean addContactFooterEnabled;
    private final boolean msgBodyAdBlockEnabled;
    private final boolean webViewMixedSourcesEnabled;

    public Configuration(Resources resources) {
        this.loginSuggestEnabled = resources.getBoolean(R.bool.config_login_suggest_enabled);
        this.schedule = new Schedule(resources.getInteger(R.integer.config_schedule_delay),
                resources.getString(R.string.config_schedule_default_tab));
        this.dkimWarning = DKIMWarning.valueOf(resources.getString(R.string.config_dkim_warning));
        this.dkimMoreUrl = resources.getString(R.string.config_dkim_more_url);
        this.addContactFooterEnabled = resources.getBoolean(R.bool.config_add_contact_footer_enabled);
        this.msgBodyAdBlockEnabled = resources.getBoolean(R.bool.config_msg_body_ad_block_enabled);
        this.webViewMixedSourcesEnabled = resources.getBoolean(R.bool.config_web_view_mixed_sources_enabled);
    }

    /**
     * When a mail whose sender's signature check (DKIM) did not pass gets a warning: only on a
     * failed check, on any result but a pass, or never.
     */
    public enum DKIMWarning {
        FAIL_ONLY, NOT_PASS, NONE
    }

    public DKIMWarning getDkimWarning() {
        return dkimWarning;
    }

    /** The page that explains the warning ("read more"); empty for none. */
    public String getDkimMoreUrl() {
        return dkimMoreUrl;
    }

    public boolean isAddContactFooterEnabled() {
        return addContactFooterEnabled;
    }

    public boolean isMsgBodyAdBlockEnabled() {
        return msgBodyAdBlockEnabled;
    }

    /** Whether a mail's body loaded over https may load pictures over http. */
    public boolean isWebViewMixedSourcesEnabled() {
        return webViewMixedSourcesEnabled;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * The schedule picker's defaults: how far ahead (minutes) it proposes, and its first tab.
     */
    public static class Schedule {
        private final int delay;
        private final String defaultTab;

        public Schedule(int delay, String defaultTab) {
            this.delay = delay;
            this.defaultTab = defaultTab;
        }

        public int getDelay() {
            return delay;
        }

        public String getDefaultTab() {
            return defaultTab;
        }
    }

    public boolean isLoginSuggestEnabled() {
        return loginSuggestEnabled;
    }
}
