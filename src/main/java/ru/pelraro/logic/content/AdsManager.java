package ru.pelraro.logic.content;

import android.content.SharedPreferences;

import java.util.List;

import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.BannersContent;

/**
 * The program's ads: loads ad content for a place, counts the screens that show ads, and makes the
 * trackers of ad shows and ad links.
 */
public interface AdsManager {

    /**
     * A screen that shows banners. Its visits are counted in the ads preferences; banners are
     * shown on it once it has been visited.
     */
    enum Screen {
        READ_EMAIL;

        private String key() {
            return name().toLowerCase() + "_visits";
        }

        public void visited(SharedPreferences preferences) {
            preferences.edit().putInt(key(), preferences.getInt(key(), 0) + 1).apply();
        }

        public boolean shouldShow(SharedPreferences preferences, BannersContent content) {
            return content != null && !content.getBanners().isEmpty() && preferences.getInt(key(), 0) > 0;
        }
    }

    /**
     * Hears the content loaded, or that none could be had.
     */
    interface Listener {
        void onSuccess(AdvertisingContent<?> content);

        void onError();
    }

    interface ContentLoader<R, T extends ContentLoader<R, T>> {
        R load() throws AccessibilityException;

        R fetch();

        T withListener(Listener listener);
    }

    ContentLoader<Void, ?> forContent(AdvertisingContentInfo contentInfo);

    void onScreenShown(Screen screen);

    boolean canShow(Screen screen, BannersContent bannersContent);

    AdsTracker<? extends AdsTracker<?>> forLocation(Advertising.Location location);

    AdsTracker<? extends AdsTracker<?>> createAdLocationEventTracker(Advertising.Location location);

    AdsTracker<? extends AdsTracker<?>> createStatisticsTracker(List<AdsStatistic> statistics);

    AdsLinkTracker createLinkTracker(String url);
}
