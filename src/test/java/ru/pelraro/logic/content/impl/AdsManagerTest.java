/*
 * Exercises the ads manager obtained from CommonDataManager against the mail server stub, which
 * serves ads by location and type and records clicks and shows. setUp points the API host
 * preference at the stub, waits for the data manager to initialise, registers an account with type
 * "DEFAULT" and makes it current before taking the ads manager. The shared listener appends
 * delivered content, or "error", to `heard`, and await polls a condition while idling the main
 * looper. Tests cover loading, the ad-free subscription, folder filtering, cache lifetime, expiry
 * marking, link and show tracking, and the retry of stored statistics.
 */
package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.data.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.data.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.InterstitialContent;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stubs.MailServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads manager the program's data manager hands out, with the mail server's replacement serving
 * the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    private Application app;
    private MailServerStub server;
    private CommonDataManager dataManager;
    private AdsManager adsManager;
    /**
     * Callbacks land here in the order they arrive; tests clear the list between loads when they
     * need a fresh start.
     */
    private final List<Object> heard = new ArrayList<>();
    private final AdsManager.Listener listener = new AdsManager.Listener() {
        @Override
        public void onSuccess(AdvertisingContent<?> content) {
            heard.add(content);
        }

        @Override
        public void onError() {
            heard.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServerStub.start(0).addAccount("a@x.ru", "pw");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        // Initialisation must finish before the profile is looked up; idling then runs any
        // main-thread work it posted.
        dataManager = CommonDataManager.from(app);
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account("a@x.ru", "park.hotm.email.app"), "pw", userData);
        // The profile found by login becomes the current account, and the ads manager taken after
        // this works with it.
        dataManager.setAccount(dataManager.getProfile("a@x.ru"));
        adsManager = dataManager.getAdsManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadingAPlaceGivesItsBannersToTheListenerAndAPlaceWithoutAdsAnError() {
        // With "0,1" as the fourth argument these banners are delivered, unlike the "7" used in
        // the folder test.
        server.addAd("message", "banners", "Shoes", "0,1", "https://shop.example/shoes")
                .addAd("message", "banners", "Hats", "0,1", "https://shop.example/hats");

        // load() returns only after the listener heard something, and the titles come in the order
        // the stub was given them.
        load(new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE));

        BannersContent content = (BannersContent) heard.get(0);
        List<String> titles = new ArrayList<>();
        for (AdvertisingBanner banner : content.getBanners()) {
            titles.add(banner.getTitle());
        }
        assertEquals(List.of("Shoes", "Hats"), titles);
        assertEquals(Advertising.Location.MESSAGE, content.getLocation());

        heard.clear();
        // No interstitial was added for SEND, so this load must end with the listener's onError.
        load(new InterstitialAdvertisingContentInfo(Advertising.Location.SEND));
        assertEquals(List.of("error"), heard);
    }

    @Test
    public void withTheAdFreeSubscriptionLoadingAsksForNothing() throws Exception {
        // With the has_ads_subscription preference set, load() must not start a request, so the
        // loader is not loading right after it returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_ads_subscription", true).commit();
        AdsManagerImpl.AdsContentLoader loader = (AdsManagerImpl.AdsContentLoader) adsManager
                .forContent(new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE));

        loader.withListener(listener).load();

        assertFalse(loader.loading);
    }

    @Test
    public void bannersNotAllowedInTheCurrentFolderAreNeitherDeliveredNorReportedAsAnError() {
        server.addAd("message", "banners", "Shoes", "7", "https://shop.example/shoes");

        AdsManagerImpl.AdsContentLoader loader = (AdsManagerImpl.AdsContentLoader) adsManager
                .forContent(new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE));
        // fetch() is used instead of load(); once it finishes, a banner filtered out by folder
        // gives neither success nor error and leaves nothing cached.
        loader.withListener(listener).fetch();
        await(() -> !loader.loading);

        assertTrue(heard.isEmpty());
        assertNull(loader.cachedContent);
    }

    @Test
    public void parametersLivingLongerThanTheCacheHoursLoadNothingAndLetTheNextFetchAskAgain() {
        // The stub gives the ad parameters a lifetime of 48 hours, sent in seconds as 48 * 3600 =
        // 172800.
        server.setAdsTtl(48 * 3600).addAd("message", "banners", "Shoes", "0", "https://shop.example/shoes");
        AdsManagerImpl.AdsContentLoader loader = (AdsManagerImpl.AdsContentLoader) adsManager
                .forContent(new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE)).withListener(listener);

        // The first fetch sends a request but delivers nothing; the second sends one again,
        // showing that nothing was cached to answer from.
        loader.fetch();
        assertTrue(loader.loading);
        await(() -> !loader.loading);
        assertTrue(heard.isEmpty());

        loader.fetch();
        assertTrue(loader.loading);
    }

    @Test
    public void loadedWithStaleParametersBannersAreMarkedExpiredAndAnInterstitialIsDeliveredAsItIs() {
        ru.pelraro.data.entities.AdvertisingParameters stale = new ru.pelraro.data.entities.AdvertisingParameters(3600, 0);
        // The loader is built directly and fed hand-made content through the callback, so the stub
        // plays no part in this test.
        AdsManagerImpl.AdsContentLoader loader = new AdsManagerImpl.AdsContentLoader(app, dataManager,
                new InterstitialAdvertisingContentInfo(Advertising.Location.SEND), false, 24, true);
        loader.withListener(listener);
        BannersContent banners = new BannersContent(Advertising.Location.SEND, new ru.pelraro.data.entities.AdvertisingSettingsImpl("0", false));
        AdvertisingBanner banner = new AdvertisingBanner(banners, "Shoes", "https://shop.example/shoes", Collections.emptyList());
        banners.getBanners().add(banner);
        InterstitialContent interstitial = new InterstitialContent(Advertising.Location.SEND, "Holiday", "", "https://travel.example/offer", null);

        // Banners received with these parameters are marked expired yet still delivered; the
        // interstitial is passed on unchanged, and both reach the listener in order.
        new ContentLoadCallbackProvider(loader, stale).getCallback().onSuccess(banners);
        new ContentLoadCallbackProvider(loader, stale).getCallback().onSuccess(interstitial);

        assertTrue(banner.isExpired());
        assertEquals(List.of(banners, interstitial), heard);
    }

    @Test
    public void followingAnAdsLinkAndShowingItReachTheAdsTrackingAddresses() {
        server.addAd("send", "interstitial", "Holiday", "", "https://travel.example/offer");
        load(new InterstitialAdvertisingContentInfo(Advertising.Location.SEND));
        InterstitialContent ad = (InterstitialContent) heard.get(0);
        // This gives the package manager an activity that handles the landing URL, so the link
        // tracker has a browser to open.
        Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse("https://travel.example/offer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(landing, browser);

        // The link tracker records the source "send" and target "interstitial", and the stub logs
        // the click with both of them.
        adsManager.createLinkTracker(ad.getUrl()).setLinkSource("send").setLinkTarget("interstitial").track(null);
        // The statistics tracker requests the ad's show URL, and the stub records the show.
        adsManager.createStatisticsTracker(Collections.singletonList(new AdsStatistic(ad.getShowUrl()))).track();

        // Both trackers finish on other threads, so the test waits for the started activity and
        // the recorded show together.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && !server.getAdShows().isEmpty());
        assertEquals(List.of("0 send interstitial"), server.getAdClicks());
        assertEquals(List.of("0"), server.getAdShows());
        assertEquals(Uri.parse("https://travel.example/offer"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aRefusedLinkReportsTheFailedRedirectAndARefusedShowWaitsForTheNextTracking() {
        // No ad with id 9 was added to the stub, and the test expects requests to both of these id
        // 9 addresses to be refused.
        String base = "http://" + server.getHost() + "/api/v1/ads/";

        // One thread runs the trackers in turn: the link's failure is heard after the show was tried.
        adsManager.createStatisticsTracker(Collections.singletonList(new AdsStatistic(base + "show/9"))).track();
        adsManager.createLinkTracker(base + "click/9").track(null);
        // await returns silently when it times out, so the assert that follows is what actually
        // fails the test.
        await(this::redirectFailed);
        assertTrue(redirectFailed());
        // A failed redirect must not open any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        for (int i = 0; i < 10; i++) {
            server.addAd("send", "interstitial", "Holiday", "", "https://travel.example/offer");
        }
        // The refused show is kept as one stored statistic and has not reached the stub.
        assertEquals(1, storedStatistics());
        assertTrue(server.getAdShows().isEmpty());
        // Tracking for SEND sends the stored show again; after the stub records "9", the stored
        // row is removed.
        adsManager.forLocation(Advertising.Location.SEND).track();
        await(() -> !server.getAdShows().isEmpty());
        assertEquals(List.of("9"), server.getAdShows());
        await(() -> storedStatistics() == 0);
        assertEquals(0, storedStatistics());
    }

    /**
     * Scans log entries tagged "Analytics" for one whose message starts with the failed-redirect
     * event name.
     */
    private boolean redirectFailed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("Banner_Tracking_Redirect_Failed")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the rows in the banner statistic table; SQLException becomes an AssertionError so the
     * method can be used inside a BooleanSupplier.
     */
    private long storedStatistics() {
        try {
            return MailContentProvider.getAdvertisingBannerStatisticDao(app).countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps AccessibilityException as an AssertionError, then waits until the listener has heard
     * either content or an error.
     */
    private void load(ru.pelraro.data.cmd.database.AdvertisingContentInfo info) {
        try {
            adsManager.forContent(info).withListener(listener).load();
        } catch (ru.pelraro.logic.content.AccessibilityException e) {
            throw new AssertionError(e);
        }
        await(() -> !heard.isEmpty());
    }

    /**
     * Polls for up to 30 s, sleeping 20 ms and then idling the main looper each round. Unlike
     * waitFor it asserts nothing at the end, so callers check the condition again afterwards.
     */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
