/*
 * Hands out advertising helpers that share one single-thread executor and one command executor
 * selector built on the located RequestArbiter. AdsContentLoader drives content loading: load
 * checks the settings toggle, and fetch either re-delivers cached content or asks for advertising
 * parameters. A TTL check then decides whether content is loaded through
 * ContentLoadCallbackProvider, and ContentLoadCallback stores and reports the result. load also
 * asks for already stored content, which is passed on only when fresh and allowed.
 * AdsLinkTrackerImpl runs a link-tracking command off the main thread and opens the returned
 * redirect, or a package intent when none comes back.
 */
package ru.pelraro.logic.content.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.arbiter.NamedThreadFactory;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.cmd.server.AdvertisingContentResult;
import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.logic.cmd.AdsTrackingCommand;
import ru.pelraro.logic.cmd.TrackAdsLinkCommand;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsLinkTracker;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.AdsTracker;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.logic.content.CallbackHolderBase;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.DefaultCallbackHolder;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.CompletionObserver;
import ru.pelraro.mailbox.cmd.DefaultCodeExecutor;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.utils.IntentUtils;
import ru.pelraro.utils.LinkUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafePackageManager;

public class AdsManagerImpl implements AdsManager {
    /**
     * Reused by forContent while the requested content info stays equal, so its cache and loading
     * flag survive repeated calls.
     */
    private AdsContentLoader currentLoader;
    private final CommonDataManager dataManager;
    private final ExecutorService executor;
    private final ExecutorSelector commandExecutor;

    // Delegates named executors; the default executor is created locally
    private static class CommandExecutorWrapper implements ExecutorSelector {
        private ExecutorSelector delegate;

        @Override
        public CodeExecutor getExecutor(String name) {
            return this.delegate.getExecutor(name);
        }

        @Override
        public CodeExecutor getDefaultExecutor() {
            return new DefaultCodeExecutor();
        }

        private CommandExecutorWrapper(ExecutorSelector selector) {
            this.delegate = selector;
        }
    }

    /**
     * One loader per content info. loading stops a second parameter request while one is in
     * flight; it is reset when the TTL check fails or in ContentLoadCallback. cachedContent is set
     * by ContentLoadCallback and cleared by notifySuccess whenever a listener exists, so it
     * outlives a load only when no listener was set, and the next fetch then delivers it.
     */
    static class AdsContentLoader extends DataManagerAccessor<AdsContentLoader> implements ContentLoader<Void, AdsContentLoader> {
        private final int cacheHours;
        AdvertisingContent<?> cachedContent;
        private final AdvertisingContentInfo contentInfo;
        private final CommonDataManager dataManager;
        final boolean interstitialEnabled;
        private Listener listener;
        boolean loading;
        private final boolean refreshOnResume;

        public AdsContentLoader(Context context, CommonDataManager commonDataManager, AdvertisingContentInfo advertisingContentInfo, boolean refreshOnResume, int cacheHours, boolean interstitialEnabled) {
            super(context, commonDataManager);
            this.contentInfo = advertisingContentInfo;
            this.dataManager = commonDataManager;
            this.refreshOnResume = refreshOnResume;
            this.cacheHours = cacheHours;
            this.interstitialEnabled = interstitialEnabled;
        }

        private boolean isOlderThanCacheHours(long time) {
            // Multiplying by a long literal keeps the product in long. With cacheHours 24 the
            // limit is 86,400,000 ms, so a time 25 hours back gives true.
            return System.currentTimeMillis() - time > this.cacheHours * 3600000L;
        }

        private boolean isAdsEnabledInSettings() {
            return BaseSettingsActivity.isAdvertisingEnabled(getContext());
        }

        private boolean isFolderAllowed(BannersContent bannersContent) {
            return bannersContent.getSettings().isFolderAllowed(this.dataManager.getFolderId());
        }

        private boolean isReloadOnForeground(AdvertisingContent<?> advertisingContent) {
            // Interstitial content always qualifies; banners only when their settings enable
            // foreground reload; any other type never does.
            return advertisingContent.getType() == Advertising.Type.INTERSTITIAL || (advertisingContent.getType() == Advertising.Type.BANNERS && ((BannersContent) advertisingContent).getSettings().isForegroundReloadEnabled());
        }

        private boolean isTtlValid(AdvertisingParameters advertisingParameters) {
            // The TTL in seconds is truncated to whole hours before comparing. With cacheHours 2,
            // a TTL of 7,199 s gives 1 hour and passes, while 7,200 s gives 2 and fails. Null
            // parameters fail.
            return advertisingParameters != null && TimeUnit.SECONDS.toHours(advertisingParameters.getTtl()) < this.cacheHours;
        }

        private void loadContent(AdvertisingParameters advertisingParameters) {
            // The provider carries these parameters so the callback can test their staleness.
            this.dataManager.loadAdvertisingContent(this.contentInfo, new ContentLoadCallbackProvider(this, advertisingParameters));
        }

        private void requestContent() {
            this.dataManager.requestAdvertisingContent(this.contentInfo, new CallbackHolderBase<DataManager.StoredAdvertisingContentCallback>() {
                @Override
                protected DataManager.StoredAdvertisingContentCallback createCallback() {
                    return new DataManager.StoredAdvertisingContentCallback() {
                        @Override
                        public void onLoaded(AdvertisingContentResult result) {
                            // Only the first content is used, so the result must hold at least
                            // one.
                            AdvertisingContent<?> adsContent = (AdvertisingContent) result.getContents().iterator().next();
                            boolean shouldNotify = true;
                            // Stored content is passed on only when the parameters are fresh, the
                            // content is allowed, it reloads on foreground, and either
                            // interstitials or refresh-on-resume are enabled. With both flags
                            // false, nothing is ever delivered here. It is never put in
                            // cachedContent, and delivering it through notifySuccess empties the
                            // cache.
                            if (AdsContentLoader.this.isParametersStale(result.getParameters()) || !AdsContentLoader.this.isContentAllowed(adsContent) || !AdsContentLoader.this.isReloadOnForeground(adsContent) || (!AdsContentLoader.this.interstitialEnabled && !AdsContentLoader.this.refreshOnResume)) {
                                shouldNotify = false;
                            }
                            if (shouldNotify) {
                                AdsContentLoader.this.notifySuccess(adsContent);
                            }
                        }

                        @Override
                        public void onError() {
                            AdsContentLoader.this.notifyError();
                        }
                    };
                }
            });
        }

        private void requestParameters() {
            CallbackHolderBase<DataManager.AdvertisingParametersCallback> parametersCallback = new CallbackHolderBase<DataManager.AdvertisingParametersCallback>() {
                private void handleParameters(AdvertisingParameters advertisingParameters) {
                    if (AdsContentLoader.this.isTtlValid(advertisingParameters)) {
                        AdsContentLoader.this.loadContent(advertisingParameters);
                    } else {
                        // Without a passing TTL the flag is reset and the listener hears nothing,
                        // so a later fetch can start again.
                        AdsContentLoader.this.loading = false;
                    }
                }

                @Override
                protected DataManager.AdvertisingParametersCallback createCallback() {
                    return advertisingParameters -> handleParameters(advertisingParameters);
                }
            };
            this.dataManager.requestAdvertisingParameters(parametersCallback);
        }

        final boolean isContentAllowed(AdvertisingContent<?> advertisingContent) {
            // Only banners are filtered, by the data manager's current folder id; any other type
            // is allowed.
            return advertisingContent.getType() != Advertising.Type.BANNERS || isFolderAllowed((BannersContent) advertisingContent);
        }

        final boolean isParametersStale(AdvertisingParameters advertisingParameters) {
            // Null parameters count as stale; otherwise the last refresh time is checked against
            // the cache window.
            return advertisingParameters == null || isOlderThanCacheHours(advertisingParameters.getLastRefresh());
        }

        final void notifyError() {
            Listener contentListener = this.listener;
            if (contentListener != null) {
                contentListener.onError();
            }
        }

        final void notifySuccess(AdvertisingContent<?> advertisingContent) {
            Listener contentListener = this.listener;
            if (contentListener != null) {
                // The cache is emptied before delivery, so each cached content reaches a listener
                // once; with no listener it stays for the next fetch.
                this.cachedContent = null;
                contentListener.onSuccess(advertisingContent);
            }
        }

        @Override
        public Void load() throws AccessibilityException {
            // With ads disabled in settings nothing is requested. Otherwise both paths start, and
            // each may deliver to the listener on its own.
            if (isAdsEnabledInSettings()) {
                fetch();
                requestContent();
            }
            return null;
        }

        @Override
        public AdsContentLoader withListener(Listener contentListener) {
            this.listener = contentListener;
            return this;
        }

        @Override
        public Void fetch() {
            AdvertisingContent<?> advertisingContent = this.cachedContent;
            // Cached content is delivered at once without a new request; otherwise a parameter
            // request starts unless one is already running.
            if (advertisingContent == null) {
                if (!this.loading) {
                    this.loading = true;
                    requestParameters();
                }
            } else {
                notifySuccess(advertisingContent);
            }
            return null;
        }
    }

    static class AdsLinkTrackerImpl implements AdsLinkTracker {
        final ExecutorSelector commandExecutor;
        private final Context context;
        private final ExecutorService executor;
        private String linkSource;
        private String linkTarget;
        private final String url;

        public AdsLinkTrackerImpl(Context context, String url, ExecutorService executorService, ExecutorSelector selector) {
            this.context = context;
            this.url = url;
            this.executor = executorService;
            this.commandExecutor = selector;
        }

        /**
         * App links open the given package when one is known, else the URI itself; any other URL
         * is opened with a view intent only if some activity can handle it.
         */
        private void handleRedirect(String redirectUrl, String packageName) {
            if (LinkUtils.isAppLink(redirectUrl)) {
                if (packageName != null) {
                    IntentUtils.openApp(context, packageName, true);
                } else {
                    IntentUtils.openUri(context, Uri.parse(redirectUrl), true);
                }
            } else {
                startIfResolvable(IntentUtils.createViewIntent(redirectUrl));
            }
        }

        final void onLinkResult(TrackAdsLinkCommand linkCommand, String packageName) {
            CommandStatus commandStatus = (CommandStatus) linkCommand.getResult();
            // A redirect URL exists only when the command status is OK; its data is read as a
            // String.
            String redirectUrl = NetworkCommand.statusOK(commandStatus) ? (String) commandStatus.getData() : null;
            if (redirectUrl == null) {
                onRedirectFailed(packageName);
            } else {
                handleRedirect(redirectUrl, packageName);
            }
        }

        private void onRedirectFailed(String packageName) {
            // Falls back to an intent built for the package and reports the failed redirect to
            // analytics.
            startIfResolvable(new PackageIntentFactory(this.context).createIntent(packageName));
            MailAppDependencies.analytics(this.context).sendBannerTrackingRedirectFailedAnalytics();
        }

        private void startIfResolvable(Intent intent) {
            // A failed package query yields the empty default list, so nothing is started.
            List activities = (List) SafePackageManager.from(this.context).queryIntentActivities(intent, 0).withDefault(new ArrayList<>()).getResult();
            if (!activities.isEmpty()) {
                this.context.startActivity(intent);
            }
        }

        @Override
        public AdsLinkTracker track(final String packageName) {
            // The command captures link source and target now, so setters called after track do
            // not affect this request.
            final TrackAdsLinkCommand linkCommand = new TrackAdsLinkCommand(this.context, this.url, this.linkSource, this.linkTarget);
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the shared single-thread executor; the result is handled on the main
                    // thread once the command completes.
                    linkCommand.execute(AdsLinkTrackerImpl.this.commandExecutor).observe(Schedulers.mainThread(), new CompletionObserver<Object>() {
                        @Override
                        public void onComplete() {
                            AdsLinkTrackerImpl.this.onLinkResult(linkCommand, packageName);
                        }
                    });
                }
            });
            return this;
        }

        @Override
        public AdsLinkTracker setLinkTarget(String linkTarget) {
            this.linkTarget = linkTarget;
            return this;
        }

        @Override
        public AdsLinkTracker setLinkSource(String linkSource) {
            this.linkSource = linkSource;
            return this;
        }
    }

    /**
     * Base for trackers that send commands on the shared executor. T is the concrete subclass, and
     * setCallback and track return it through thisImpl for chaining.
     */
    public static abstract class AbstractAdsTrackerImpl<T extends AbstractAdsTrackerImpl<?>> extends DataManagerAccessor<T> implements AdsTracker<T> {
        private DataManager.CallbackHolder<DataManager.TrackingListener> callback;
        private final ExecutorSelector commandExecutor;
        private final ExecutorService executor;

        public AbstractAdsTrackerImpl(Context context, CommonDataManager commonDataManager, ExecutorService executorService, ExecutorSelector selector) {
            super(context, commonDataManager);
            this.executor = executorService;
            this.commandExecutor = selector;
        }

        protected void runCommand(final Command command) {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    command.execute(AbstractAdsTrackerImpl.this.commandExecutor);
                }
            });
        }

        protected DataManager.CallbackHolder<DataManager.TrackingListener> getCallback() {
            DataManager.CallbackHolder<DataManager.TrackingListener> callbackHolder = this.callback;
            // With no holder set, a new DefaultCallbackHolder is returned on each call while the
            // field stays null.
            return callbackHolder == null ? new DefaultCallbackHolder<>() : callbackHolder;
        }

        @Override
        public T setCallback(DataManager.CallbackHolder<DataManager.TrackingListener> callbackHolder) {
            this.callback = callbackHolder;
            return (T) thisImpl();
        }

        @Override
        public T track() {
            // Queues an AdsTrackingCommand; the callback holder is not passed to it here.
            runCommand(new AdsTrackingCommand(getContext()));
            return (T) thisImpl();
        }
    }

    public AdsManagerImpl(DataManagerImpl dataManagerImpl) {
        this.dataManager = dataManagerImpl;
        // One named worker thread, so tracking and link commands from all helpers run one at a
        // time in submission order.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("AdsTracker"));
        this.commandExecutor = new CommandExecutorWrapper(Locator.locate(getContext(), RequestArbiter.class));
    }

    private SharedPreferences getAdsPreferences() {
        // Mode 0 is private mode; Screen reads and writes its visit data in these preferences.
        return getContext().getSharedPreferences("ads_manager_shared", 0);
    }

    private Configuration getConfiguration() {
        return ConfigProvider.from(getContext()).getConfiguration();
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> createStatisticsTracker(List<AdsStatistic> list) {
        // Each call builds a new tracker that shares this manager's executor and selector.
        return new AdsStatisticsTracker(getContext(), this.dataManager, this.executor, this.commandExecutor, list);
    }

    @Override
    public void onScreenShown(Screen screen) {
        screen.visited(getAdsPreferences());
    }

    @Override
    public boolean canShow(Screen screen, BannersContent bannersContent) {
        return screen.shouldShow(getAdsPreferences(), bannersContent);
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> forLocation(Advertising.Location type) {
        return new AdLocationTracker(getContext(), this.dataManager, type, this.executor, this.commandExecutor);
    }

    @Override
    public AdsLinkTracker createLinkTracker(String url) {
        return new AdsLinkTrackerImpl(getContext(), url, this.executor, this.commandExecutor);
    }

    // A new loader is created only when the requested content changes
    @Override
    public ContentLoader<Void, ?> forContent(AdvertisingContentInfo advertisingContentInfo) {
        // The ad config is read only when a loader is made, so later config changes reach loading
        // only after the content info changes.
        if (this.currentLoader == null || !this.currentLoader.contentInfo.equals(advertisingContentInfo)) {
            Configuration.AdConfig adConfig = getConfiguration().getAdConfig();
            boolean refreshOnResume = adConfig.isRefreshOnResume();
            int cacheHours = adConfig.getCacheHours();
            boolean interstitialEnabled = adConfig.isInterstitialEnabled();
            this.currentLoader = new AdsContentLoader(getContext(), this.dataManager, advertisingContentInfo, refreshOnResume, cacheHours, interstitialEnabled);
        }
        return this.currentLoader;
    }

    @Override
    public AdsTracker<? extends AdsTracker<?>> createAdLocationEventTracker(Advertising.Location type) {
        return new AdLocationEventTracker(getContext(), this.dataManager, type, this.executor, this.commandExecutor);
    }

    protected Context getContext() {
        // The application object from the data manager serves as context for every helper created
        // here.
        return this.dataManager.getApplication();
    }
}
