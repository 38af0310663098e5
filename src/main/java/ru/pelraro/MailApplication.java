/*
 * On process start, onCreate builds the program's long-lived services and registers each in its
 * Locator under a type; other code fetches them from there with locate. Several are built from
 * services created just before, so the order of registration is part of the setup. The analytics
 * tracker feeds three other services, and the request arbiter runs prefetch commands. The app
 * state tracker forwards to the data manager, and the billing manager backs the subscription
 * manager. onTerminate shuts the arbiter down.
 */
package ru.pelraro;

import android.accounts.Account;
import android.app.Application;
import android.preference.PreferenceManager;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.SystemAccountManagerWrapper;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.fragments.mailbox.MailboxServices;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.analytics.AnalyticsStorage;
import ru.pelraro.logic.cmd.prefetch.PrefetchAccountCommand;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DataManagerImpl;
import ru.pelraro.logic.content.impl.SyncStateManager;
import ru.pelraro.logic.navigation.NavigationPreloader;
import ru.pelraro.logic.prefetch.Prefetcher;
import ru.pelraro.logic.prefetch.PrefetcherRegistry;
import ru.pelraro.mailapp.billing.BillingManager;
import ru.pelraro.mailapp.billing.PlayBillingManager;
import ru.pelraro.mailapp.subscription.SubscriptionManager;
import ru.pelraro.mailapp.subscription.SubscriptionManagerImpl;
import ru.pelraro.logic.analytics.PushStateAnalytics;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.model.accounts.AccountsManager;
import ru.pelraro.push.PushComponent;
import ru.pelraro.util.AccountSwitchNotifier;
import ru.pelraro.util.DelayedTaskScheduler;
import ru.pelraro.util.CurrentUserTracker;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.Locator;
import ru.pelraro.fragments.mailbox.ProgressRunner;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.utils.TimeUtils;
import ru.pelraro.utils.lifecycle.AppStateTracker;

/**
 * The program's application object: creates the program's long-lived parts when the process
 * starts and hands them out through its Locator.
 */
public class MailApplication extends Application {

    private final Locator locator = new Locator();
    private PushComponent pushComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        locator.register(AccountManagerWrapper.class, new SystemAccountManagerWrapper(this));
        locator.register(ConfigProvider.class, new ConfigProvider(this));
        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
        locator.register(AnalyticsTracker.class, analyticsTracker);
        // The same tracker instance backs this and the later analytics services, so all their
        // events go to one tracker.
        locator.register(MailAppAnalytics.class, new MailAppAnalytics(analyticsTracker));
        locator.register(ErrorReporter.class, new ErrorReporter());
        locator.register(CurrentUserTracker.class, new CurrentUserTracker());
        locator.register(AccountSwitchNotifier.class, new AccountSwitchNotifier());
        // Also kept in a local, because the prefetch factory below captures it.
        final RequestArbiter arbiter = new RequestArbiter();
        locator.register(RequestArbiter.class, arbiter);
        locator.register(AccountsManager.class, new AccountsManager(this));
        locator.register(ImageLoaderRepository.class, new ImageLoaderRepository());
        locator.register(AnalyticsStorage.class, new AnalyticsStorage(analyticsTracker));
        locator.register(NavigationPreloader.class, new NavigationPreloader(this));
        // The registry asks this factory for a Prefetcher per account. Each prefetch that
        // Prefetcher performs runs a new command on the shared arbiter.
        locator.register(PrefetcherRegistry.class, new PrefetcherRegistry(new PrefetcherRegistry.Factory() {
            @Override
            public Prefetcher create(Account account) {
                return new Prefetcher() {
                    @Override
                    public void prefetch(MailboxContext context) {
                        // A fresh command per prefetch, built with this application as its context
                        // and the system clock as its time source.
                        new PrefetchAccountCommand(MailApplication.this, context, new TimeUtils.SystemTimeProvider()).execute(arbiter);
                    }
                };
            }
        }));
        AppStateTracker appStateTracker = new AppStateTracker();
        // Registered for activity callbacks before anything uses it, so it tracks every activity
        // from here on.
        registerActivityLifecycleCallbacks(appStateTracker);
        locator.register(AppStateTracker.class, appStateTracker);
        locator.register(ConfigurationLocator.class, new ConfigurationLocator(this));
        locator.register(MailboxServices.class, new MailboxServices(this));
        locator.register(SyncStateManager.class, new SyncStateManager(this));
        DataManagerImpl dataManager = new DataManagerImpl(this);
        locator.register(CommonDataManager.class, dataManager);
        // From now on the data manager is told of the app's state changes.
        appStateTracker.addListener(dataManager);
        PlayBillingManager billingManager = new PlayBillingManager(this);
        locator.register(BillingManager.class, billingManager);
        // Built from the billing manager made just above and the default shared preferences.
        SubscriptionManagerImpl subscriptionManager = new SubscriptionManagerImpl(this, billingManager,
                PreferenceManager.getDefaultSharedPreferences(this));
        locator.register(SubscriptionManager.class, subscriptionManager);
        // Purchases are loaded here at start-up, after the manager is registered in the Locator.
        subscriptionManager.loadPurchases();
        // writing mail
        locator.register(ProgressRunner.class, new ProgressRunner());
        locator.register(HtmlFormatter.class, new HtmlFormatter(new HtmlFormatter.FormatterParams(this)));
        // settings screens
        pushComponent = new PushComponent(this);
        locator.register(PushStateAnalytics.class, new PushStateAnalytics(analyticsTracker));
        locator.register(DelayedTaskScheduler.class, new DelayedTaskScheduler());
        // web screens of the mail service (calendar): the cookie kits that sign their pages in
        locator.register(ru.pelraro.setup.CookieKitComponent.class, new ru.pelraro.setup.CookieKitComponent(this));
        locator.register(ru.pelraro.portal.PortalConfig.class, new ru.pelraro.portal.PortalConfig(getResources()));
    }

    /**
     * Only an emulated process ends here: the commands still running finish while the
     * application is there, and none starts after it.
     */
    @Override
    public void onTerminate() {
        // Relies on the arbiter registered in onCreate. Its shutdown happens before the
        // Application's own termination.
        locator.locate(RequestArbiter.class).shutdown();
        super.onTerminate();
    }

    public PushComponent getPushComponent() {
        return pushComponent;
    }

    /**
     * The cache of large pictures the screens show, filled by the startup loader.
     */
    public MailResources getMailResources() {
        // Delegates to the MailboxServices registered in onCreate, so the cache is only there once
        // onCreate has run.
        return locator.locate(MailboxServices.class).getMailResources();
    }

    public Locator getLocator() {
        return locator;
    }
}
