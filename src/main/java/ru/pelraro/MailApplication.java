package ru.pelraro;

import android.app.Application;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.SystemAccountManagerWrapper;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.fragments.mailbox.MailboxServices;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.model.accounts.AccountsManager;
import ru.pelraro.util.AccountSwitchNotifier;
import ru.pelraro.util.CurrentUserTracker;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.AppStateTracker;

/**
 * The program's application object: creates the program's long-lived parts when the process
 * starts and hands them out through its Locator.
 */
public class MailApplication extends Application {

    private final Locator locator = new Locator();

    @Override
    public void onCreate() {
        super.onCreate();
        locator.register(AccountManagerWrapper.class, new SystemAccountManagerWrapper(this));
        locator.register(ConfigProvider.class, new ConfigProvider(this));
        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
        locator.register(AnalyticsTracker.class, analyticsTracker);
        locator.register(MailAppAnalytics.class, new MailAppAnalytics(analyticsTracker));
        locator.register(ErrorReporter.class, new ErrorReporter());
        locator.register(CurrentUserTracker.class, new CurrentUserTracker());
        locator.register(AccountSwitchNotifier.class, new AccountSwitchNotifier());
        locator.register(RequestArbiter.class, new RequestArbiter());
        locator.register(AccountsManager.class, new AccountsManager(this));
        AppStateTracker appStateTracker = new AppStateTracker();
        registerActivityLifecycleCallbacks(appStateTracker);
        locator.register(AppStateTracker.class, appStateTracker);
        locator.register(ConfigurationLocator.class, new ConfigurationLocator(this));
        locator.register(MailboxServices.class, new MailboxServices(this));
    }

    /**
     * The cache of large pictures the screens show, filled by the startup loader.
     */
    public MailResources getMailResources() {
        return locator.locate(MailboxServices.class).getMailResources();
    }

    public Locator getLocator() {
        return locator;
    }
}
