package ru.pelraro.config;

import java.util.List;

import android.content.res.Resources;

import park.hotm.email.app.R;

/**
 * The program's feature switches and ad settings, read from its config resources.
 */
public class Configuration {

    /**
     * How ads are loaded: whether they reload on resume, how many hours loaded parameters stay
     * fresh, and whether interstitials are shown.
     */
    public static class AdConfig {
        private final boolean refreshOnResume;
        private final int cacheHours;
        private final boolean interstitialEnabled;

        AdConfig(Resources resources) {
            this.refreshOnResume = resources.getBoolean(R.bool.config_ads_refresh_on_resume);
            this.cacheHours = resources.getInteger(R.integer.config_ads_cache_hours);
            this.interstitialEnabled = resources.getBoolean(R.bool.config_ads_interstitial_enabled);
        }

        public boolean isRefreshOnResume() {
            return refreshOnResume;
        }

        public int getCacheHours() {
            return cacheHours;
        }

        public boolean isInterstitialEnabled() {
            return interstitialEnabled;
        }
    }

    /**
     * One installed package whose presence is checked.
     */
    public static class PackageCheckerItem {
        private final String packageName;

        public PackageCheckerItem(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * The config's dynamic strings by key: the program's string resource of that name, null when
     * there is none. The resources follow the device's configuration, which the caller passes.
     */
    public static class Settings {
        private final Resources resources;

        Settings(Resources resources) {
            this.resources = resources;
        }

        public String getString(String key, android.content.res.Configuration configuration) {
            int id = resources.getIdentifier(key, "string", "park.hotm.email.app");
            if (id == 0) {
                return null;
            }
            return resources.getString(id);
        }
    }

    /**
     * The calendar and to-do web app: a failed load of a URL matching one of these patterns
     * (anywhere in it) shows the screen's load error.
     */
    public static class CalendarTodoConfig {
        private final java.util.List<java.util.regex.Pattern> criticalUrlRegexps = new java.util.ArrayList<>();

        CalendarTodoConfig(Resources resources) {
            for (String regexp : resources.getStringArray(R.array.config_calendar_critical_url_regexps)) {
                criticalUrlRegexps.add(java.util.regex.Pattern.compile(regexp));
            }
        }

        public java.util.List<java.util.regex.Pattern> getCriticalUrlRegexps() {
            return criticalUrlRegexps;
        }
    }

    private final boolean archiveEnabled;
    private final boolean localNotificationFiltersEnabled;
    private final boolean accountInfoEnabled;
    private final AdConfig adConfig;
    private final List<Manufacturer> systemSoundManufacturers = new java.util.ArrayList<>();
    private final Settings settings;
    private final CalendarTodoConfig calendarTodoConfig;

    public Configuration(Resources resources) {
        this.archiveEnabled = resources.getBoolean(R.bool.config_archive_enabled);
        this.localNotificationFiltersEnabled = resources.getBoolean(R.bool.config_local_notification_filters_enabled);
        this.accountInfoEnabled = resources.getBoolean(R.bool.config_account_info_enabled);
        this.adConfig = new AdConfig(resources);
        for (String name : resources.getStringArray(R.array.config_system_sound_manufacturers)) {
            systemSoundManufacturers.add(new Manufacturer(name));
        }
        this.settings = new Settings(resources);
        this.calendarTodoConfig = new CalendarTodoConfig(resources);
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    public boolean isLocalNotificationFiltersEnabled() {
        return localNotificationFiltersEnabled;
    }

    public boolean isAccountInfoEnabled() {
        return accountInfoEnabled;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /** Makers of devices whose notifications keep the system's sound. */
    public List<Manufacturer> getSystemSoundManufacturers() {
        return systemSoundManufacturers;
    }

    public static class Manufacturer {
        private final String name;

        public Manufacturer(String name) {
            this.name = name;
        }

        /** Lower case, so that makers compare whatever their spelling. */
        public String getName() {
            return name.toLowerCase(java.util.Locale.ROOT);
        }
    }

    public Settings settings() {
        return settings;
    }

    public CalendarTodoConfig getCalendarTodoConfig() {
        return calendarTodoConfig;
    }
}
