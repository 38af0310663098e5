package ru.pelraro.mailbox.content;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * The screens' configuration, read from the program's config resources.
 */
public class Configuration {

    private final boolean loginSuggestEnabled;
    private final Schedule schedule;

    public Configuration(Resources resources) {
        this.loginSuggestEnabled = resources.getBoolean(R.bool.config_login_suggest_enabled);
        this.schedule = new Schedule(resources.getInteger(R.integer.config_schedule_delay),
                resources.getString(R.string.config_schedule_default_tab));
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
