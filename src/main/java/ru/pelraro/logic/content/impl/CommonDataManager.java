/*
 * Keeps the active mail account and folder for the app, builds the list and message models the
 * screens read, and runs data operations as commands on the request arbiter, with completion
 * callbacks brought back to the main thread. The constructor restores the last active profile from
 * the system account store into the data cache, then starts a startup refresh. When that refresh
 * ends, it sets the initialized flag, runs deferred runnables and wires widgets, notification
 * channels and sync. Account switches go through setAccount, which chooses between logout, switch,
 * transport change and session renewal, then notifies listeners. A second cache, installed as the
 * ORM object cache of the main DAOs, is built on UiCacheHandler, which rewrites each batch of
 * cache operations according to whether the owning account is active.
 */
package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.Keep;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import park.hotm.email.app.R;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.auth.AccountManagerListener;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.cache.CacheHandler;
import ru.pelraro.data.cmd.database.ChangeLocalNotificationFilterDbCmd;
import ru.pelraro.data.cmd.database.ClearAdsParametersCommand;
import ru.pelraro.data.cmd.database.ClearUndoOperations;
import ru.pelraro.data.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.data.cmd.database.LoadAddressViewModelsDbCmd;
import ru.pelraro.data.cmd.database.LoadFolders;
import ru.pelraro.data.cmd.database.LoadLocalNotificationFiltersDbCmd;
import ru.pelraro.data.cmd.database.TrimCacheCommand;
import ru.pelraro.data.cmd.database.folders.GetArchiveFolderIdDbCmd;
import ru.pelraro.data.cmd.server.SendPongCmd;
import ru.pelraro.data.dao.ContentObserver;
import ru.pelraro.data.dao.MailUriMapper;
import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.LocalNotificationFilter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailThread;
import ru.pelraro.data.entities.MailThreadRepresentation;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.data.entities.MetaThread;
import ru.pelraro.data.entities.OrderItemImpl;
import ru.pelraro.data.entities.PongUrl;
import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AuthAccess;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.DataManagerContentAccessor;
import ru.pelraro.logic.content.DataObserver;
import ru.pelraro.logic.content.FolderTypes;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.MailboxContextUtils;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PinAccess;
import ru.pelraro.logic.content.RefreshAccounts;
import ru.pelraro.logic.content.VirtualFoldersContainer;
import ru.pelraro.logic.content.WorkerCommandsProvider;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.prefetch.Prefetcher;
import ru.pelraro.logic.prefetch.PrefetcherStateListener;
import ru.pelraro.logic.pushfilters.PushFilterEditor;
import ru.pelraro.logic.sync.OfflineSyncCommand;
import ru.pelraro.logic.sync.PushFolderSyncWorker;
import ru.pelraro.logic.sync.SendRadarLogsWorker;
import ru.pelraro.logic.sync.SyncCancelledTransactionsWorker;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.ui.fragments.adapter.PlateDismisser;
import ru.pelraro.ui.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.util.background.StartServiceWorker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.OrderPush;
import ru.pelraro.util.push.PushTokenCheckCommand;
import ru.pelraro.util.push.SendAllPongRequestWorker;
import ru.pelraro.util.push.UpdateOrderStatusWorker;
import ru.pelraro.util.push.UpdatePaymentMetaPushMessage;
import ru.pelraro.util.push.UpdatePaymentMetaWorker;
import ru.pelraro.util.push.remote_exec.RemoteExecutionWorker;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.util.reporter.ReportExtras;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.TimeUtils;
import ru.pelraro.utils.safeutils.SafeFunction;

/**
 * The class is abstract, so only a subclass can be built. It is also a resource-URI observable and
 * an app-state listener, hearing foreground and background changes through onForeground and
 * onBackground.
 */
@LogConfig(logLevel = Level.D, logTag = "CommonDataManager")
public abstract class CommonDataManager extends ResourceObservable implements DataManager, WorkerCommandsProvider,
		ru.pelraro.utils.lifecycle.AppStateTracker.Listener {

	private static final Log log = Log.getLog(CommonDataManager.class);

	/**
	 * Copied from the startup refresh's RefreshCheck in onRefreshCompleted; false until that
	 * refresh completes.
	 */
	private boolean allAccountsInAccountManager;

	/**
	 * Handler on the main looper. The post* methods and the account-manager listener deliver
	 * through it, so observers are told on the main thread whatever thread made the change.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Holds the active profile, folder id and filter. It is created with no profile and filled by
	 * the constructor from restoreLastActiveProfile; getMailboxContext converts it on each call.
	 */
	private final MailboxContextHolder contentState;

	/**
	 * Logins reported by LoadLoginsCommand during the startup refresh;
	 * RefreshCommand.onExecuteCommand stores them. Null before that, and logAccountAnalytics
	 * passes the value as is to AccountTypeEvaluator.
	 */
	private Set<String> cachedLogins;

	/**
	 * Backs observeContent and releaseContentObserver, and is handed to each list model this class
	 * builds, so those models share one content-observer registry.
	 */
	private final ru.pelraro.data.dao.ObservableContent observableContent;

	/**
	 * Checks account, folder, permission and PIN access against contentState; the check* methods
	 * delegate to it.
	 */
	private final AccessController accessController;

	private final ru.pelraro.data.cmd.database.DatabaseCommands dbHelper;

	/**
	 * Set only by onRefreshCompleted; until it is true, runWhenInitialized queues work instead of
	 * running it.
	 */
	private boolean initialized = false;

	private final Application application;

	/**
	 * Runs the commands of executeCommand. Several other methods locate RequestArbiter through
	 * Locator instead of using this field.
	 */
	protected final RequestArbiter arbiter;
	/**
	 * Follows the active folder and context for prefetching. It is paused while applyProfile swaps
	 * the profile, on logout and in clearCaches.
	 */
	private final PrefetcherStateListener prefetcherListener;

	/**
	 * Runnables handed to runWhenInitialized before initialization, held weakly. A runnable that
	 * nothing else references may be collected and then never runs.
	 */
	private List<WeakReference<Runnable>> pendingRunnables = new ArrayList<>();

	/**
	 * Main in-memory cache of profiles, folders, messages, threads and thread representations,
	 * built over contentState.
	 */
	private final ru.pelraro.data.cache.MailDataCache dataCache;

	/**
	 * Cache that SetObjectCacheCommand installs as the ORM object cache of eight DAOs. Its
	 * operations pass through UiCacheHandler, whose base handler was given dataCache as listener.
	 */
	private final ru.pelraro.data.cache.ObservableObjectCache uiCache;

	/**
	 * Context listeners told by notifyContextChanged. Unlike the three sets below, this is a plain
	 * HashSet.
	 */
	private final Set<DataManager.ContextChangedListener> listeners;

	/**
	 * Copy-on-write sets, here and below: the notify loops iterate over a snapshot, so a listener
	 * may add or remove itself while it is being told.
	 */
	private final Set<DataManager.AccountsChangeListener> accountsListeners = new java.util.concurrent.CopyOnWriteArraySet<>();

	private final Set<DataManager.LogoutLastAccountListener> logoutLastListeners = new java.util.concurrent.CopyOnWriteArraySet<>();

	private final Set<DataManager.OnFolderNotExistsListener> folderNotExistsListeners = new java.util.concurrent.CopyOnWriteArraySet<>();

	/**
	 * Returned by getPrimaryExecutor for subclasses.
	 */
	private final ru.pelraro.mailbox.cmd.ExecutorSelector firstExecutor;

	/**
	 * Executor selection that changeTransport uses to run ChangeTransportCommand outside the
	 * arbiter.
	 */
	private final ru.pelraro.mailbox.cmd.ExecutorSelector secondExecutor;

	/**
	 * Supplies the default, alternative, thread and search observers that the list models are
	 * built with.
	 */
	private final ru.pelraro.model.observers.ObserverFactory observerFactory;

	protected final AccountNotificationHelper notificationHelper;
	/**
	 * Future of the startup refresh started in the constructor. observeInitialization and
	 * awaitInitialization both read it, so it must be assigned before either is called.
	 */
	private ru.pelraro.mailbox.cmd.ObservableFuture<Object> refreshCommand;
	/**
	 * Path segment placed between the profile content URI and the login in notifyAccountChanged.
	 */
	private static final String ACCOUNT_ENCODED_QUERY_API = "account";

	/**
	 * True only while setAccount's logout path clears dataCache. Meanwhile,
	 * notifyResourceInvalidated sends invalidations to notifyCleanedUp instead of the base.
	 */
	private boolean cleaningUp;

	public static CommonDataManager from(Context context) {
		// The instance registered in the app's Locator for this class.
		return Locator.from(context).locate(CommonDataManager.class);
	}

	CommonDataManager(Application application, String lastActiveLogin) {
		this.application = application;
		// Starts with no profile. The restored profile is set further down, once the caches it is
		// stored in exist.
		this.contentState = new MailboxContextHolder(null);
		accessController = new AccessController(getApplication(), contentState, this);
		dbHelper = new ru.pelraro.data.cmd.database.DatabaseCommands();
		arbiter = Locator.locate(getApplication(), RequestArbiter.class);
		setUriMapper(new MailUriMapper());

		// Created before the caches and the executors, so createPrefetcherStateListener runs while
		// most fields are still null.
		prefetcherListener = createPrefetcherStateListener();

		// dataCache must exist before UiDataCache, which copies its message and
		// thread-representation object caches, and before restoreLastActiveProfile, which fills
		// it.
		dataCache = new ru.pelraro.data.cache.MailDataCache(contentState, this);
		UiCacheHandler uiCacheHandler = new UiCacheHandler(dataCache);
		uiCache = new UiDataCache(uiCacheHandler);
		listeners = new HashSet<>();

		firstExecutor = new ru.pelraro.arbiter.PrimaryExecutorSelector();

		secondExecutor = new ru.pelraro.arbiter.SecondaryExecutorSelector();

		observableContent = new ru.pelraro.data.dao.ObservableContent(this);
		ObserverFactoryHelper hp = new ObserverFactoryHelper(this);
		observerFactory = new ru.pelraro.model.observers.ObserverFactory(application, this, hp);

		notificationHelper = new AccountNotificationHelper(application.getApplicationContext(), arbiter);
		// Reads the program's system accounts into dataCache and picks the profile for
		// lastActiveLogin. Otherwise it takes the first account, otherwise a profile made from the
		// login alone; the result is null when there are no accounts and no login.
		MailboxProfile lastActiveProfile = restoreLastActiveProfile(lastActiveLogin);
		contentState.setProfile(lastActiveProfile);
		log.d("Setting last active profile " + lastActiveProfile);
		// The profile is set first because RefreshCommand's constructor reads getCurrentLogin to
		// decide whether to load folders. createRefreshCommand also reads the profiles restored
		// into dataCache.
		refreshCommand = startRefresh();
		// Acts only when a profile was restored, pointing prefetching at the current folder id.
		startPrefetcher();
		// The initial sync runs only for a restored profile and only when isInitialSyncSkipped
		// returns false.
		if (lastActiveProfile != null && !isInitialSyncSkipped()) {
			startInitialSync();
		}
	}

	@Override
	public void addContextChangedListener(DataManager.ContextChangedListener callback) {
		listeners.add(callback);
	}

	@Override
	public void removeContextChangedListener(DataManager.ContextChangedListener callback) {
		listeners.remove(callback);
	}

	@Override
	public void addAccountsChangeListener(DataManager.AccountsChangeListener listener) {
		accountsListeners.add(listener);
	}

	@Override
	public void removeAccountsChangeListener(DataManager.AccountsChangeListener listener) {
		accountsListeners.remove(listener);
	}

	@Override
	public void addLogoutLastAccountListener(DataManager.LogoutLastAccountListener listener) {
		logoutLastListeners.add(listener);
	}

	@Override
	public void removeLogoutLastAccountListener(DataManager.LogoutLastAccountListener listener) {
		logoutLastListeners.remove(listener);
	}

	@Override
	public void addOnFolderNotExistsListener(DataManager.OnFolderNotExistsListener listener) {
		folderNotExistsListeners.add(listener);
	}

	@Override
	public void removeOnFolderNotExistsListener(DataManager.OnFolderNotExistsListener listener) {
		folderNotExistsListeners.remove(listener);
	}

	protected void notifyAccountLoggedIn(MailboxProfile profile) {
		// Each account listener hears the login, on the calling thread.
		for (DataManager.AccountsChangeListener listener : accountsListeners) {
			listener.onAccountLoggedIn(profile);
		}
	}

	/**
	 * The account is gone; when it was the last one, the listeners of the last logout hear it too.
	 */
	protected void notifyAccountLoggedOut(MailboxProfile profile, boolean last) {
		// All account listeners hear the logout first; the last-logout listeners follow, and only
		// when last is true.
		for (DataManager.AccountsChangeListener listener : accountsListeners) {
			listener.onAccountLoggedOut(profile);
		}
		if (last) {
			for (DataManager.LogoutLastAccountListener listener : logoutLastListeners) {
				listener.onLogout(profile);
			}
		}
	}

	/**
	 * Runs for an account switch from setAccount and once at the end of the startup refresh. The
	 * state update runs even for a null profile. The tracked login and navigation preload run only
	 * for a non-null one. Analytics are logged in both cases.
	 */
	public void onActiveProfileChanged(final MailboxProfile profile) {
		new AccountStateUpdater(this, 0L, profile).update();
		if (profile != null) {
			ru.pelraro.util.CurrentUserTracker.from(getApplication()).setLogin(profile.getLogin());
			preloadNavigation(profile);
		}
		logAccountAnalytics(profile);
	}

	private void notifyContextChanged() {
		// Null entries are skipped. Each listener gets the holder itself, not a converted
		// MailboxContext.
		for (DataManager.ContextChangedListener listener : listeners) {
			if (listener != null) {
				listener.onContextChanged(contentState);
			}
		}
	}

	/**
	 * Runs the queued runnables that are still reachable, in queue order, then empties the queue,
	 * so each runs at most once. It is called after initialized is set, so a runnable that calls
	 * runWhenInitialized runs at once instead of adding to this list mid-loop.
	 */
	private void runPendingRunnables() {
		for (WeakReference<Runnable> runnable : pendingRunnables) {
			Runnable r = runnable.get();
			if (r != null) {
				r.run();
			}
		}
		pendingRunnables.clear();
	}

	/**
	 * Without a profile nothing happens. With one, the cache is trimmed for the current login and
	 * then context listeners are told.
	 */
	public void onFolderChanged() {
		if (contentState.getProfile() != null) {
			trimCache();
			notifyContextChanged();
		}
	}

	private void trimCache() {
		// Needs a profile in the holder, since its login is read directly; onFolderChanged checks
		// that first.
		executeCommand(new TrimCacheCommand(getApplication(), dataCache, getContextHolder().getProfile().getLogin()));
	}

	/**
	 * Builds the profile content URI with the account segment and the login appended without
	 * re-encoding, for example .../account/user@host. The change is posted to the main thread, so
	 * observers of that account's profile URI hear it there.
	 */
	private void notifyAccountChanged(Account account) {
		final String login = account.name;
		Uri updateAccountUri = MailboxProfile.CONTENT_URI
				.buildUpon()
				.appendPath(ACCOUNT_ENCODED_QUERY_API)
				.appendEncodedPath(login)
				.build();
		postResourceChanged(updateAccountUri);
	}

	public void activateSessionGlobally() {
		// Runs setActiveSessionGlobally for the current profile through SafeAsync. A failure only
		// logs a warning and is not passed on.
		ru.pelraro.ui.fragments.utils.SafeAsync.with(getApplication()).call(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				contentState.getProfile().setActiveSessionGlobally(application);
				return null;
			}
		}).onError(new SafeFunction<Throwable, Void>() {
			@Override
			public Void call(Throwable error) {
				log.w("Unable to initialize webview");
				return null;
			}
		}).execute();
	}

	private void startPrefetcher() {
		// Does nothing without a profile; with one, prefetching follows the current folder id.
		if (getMailboxContext().getProfile() != null) {
			prefetcherListener.setFolder(getFolderId());
		}
	}

	/**
	 * Handles the end of a ChangeTransportCommand. On an ERROR result, it applies the profile
	 * switched to transportType through forceTransport and shows a long error toast naming the
	 * profile's current type and transportType. Otherwise the profile's own type is applied and
	 * context listeners are told.
	 */
	private class TransportChangeListener implements ru.pelraro.mailbox.cmd.ExecutionListener {

		private final MailboxProfile profile;
		private final MailboxProfile.TransportType transportType;

		public TransportChangeListener(MailboxProfile profile, MailboxProfile.TransportType transportType) {
			this.profile = profile;
			this.transportType = transportType;
		}

		@Override
		public void onCommandComplete(ru.pelraro.mailbox.cmd.Command o) {
			if (o.getResult() instanceof CommandStatus.ERROR) {
				// Read before forceTransport, so the toast names the type the profile held when
				// the command failed.
				MailboxProfile.TransportType oldTransportType = profile.getTransportType();
				// setAccount's transport branch passes the previous profile's type here, so in
				// that case a failed change puts the old transport back.
				forceTransport(profile, transportType);
				String errorMessage = getApplication().getString(R.string.can_not_change_transport_type, oldTransportType, transportType);
				ru.pelraro.util.toast.ToastBuilder.from(getApplication()).error().text(errorMessage).longDuration().show();
			} else {
				profile.getTransportType().onTransportApplied(getApplication(), profile);
				notifyContextChanged();
			}

		}
	}

	private void applyStoredTransport(MailboxProfile profile) {
		// The login is saved as the current one first. If the transport type stored in the system
		// account differs from the profile's, a transport change to it starts.
		saveCurrentLogin(profile.getLogin());
		final MailboxProfile.TransportType transportType = getStoredTransportType(profile);
		if (profile.getTransportType() != transportType) {
			changeTransport(profile, transportType);
		}
	}

	private void forceTransport(MailboxProfile account, MailboxProfile.TransportType transportType) {
		// Image loads are stopped, then the profile returned by switchTransport is applied
		// directly, with no change command.
		stopImageLoader();
		applyProfile(account.switchTransport(transportType));
	}

	private void changeTransport(MailboxProfile profile, MailboxProfile.TransportType transportType) {
		// Folders, messages, threads and thread representations are dropped from both caches, and
		// image loads stopped, before the change command runs, so nothing loaded over the old
		// transport stays in them.
		getUiCache().clear(MailBoxFolder.class);
		getUiCache().clear(MailMessage.class);
		getUiCache().clear(MailThread.class);
		getUiCache().clear(MailThreadRepresentation.class);
		getDataCache().getFoldersCache().clear();
		getDataCache().getMessagesCache().clear();
		getDataCache().getThreadsCache().clear();
		getDataCache().getThreadRepresentationsCache().clear();
		stopImageLoader();
		ru.pelraro.logic.cmd.ChangeTransportCommand cmd = new ru.pelraro.logic.cmd.ChangeTransportCommand(getApplication(), profile);
		// The command runs on the secondary executor, not the arbiter. Its end is observed on the
		// main thread and handed to TransportChangeListener together with the command.
		cmd.execute(getSecondaryExecutor()).observe(ru.pelraro.mailbox.cmd.Schedulers.mainThread(), new ru.pelraro.mailbox.cmd.CompletionObserver<Object>() {
			@Override
			public void onComplete() {
				new TransportChangeListener(profile, transportType).onCommandComplete(cmd);
			}
		});
	}

	private void logAccountAnalytics(MailboxProfile profile) {
		AccountTypeEvaluator accountType = new AccountTypeEvaluator(getCachedLogins());
		AccountServiceEvaluator service = new AccountServiceEvaluator();
		DomainTypeEvaluator domainType = new DomainTypeEvaluator(getApplication());
		// All three strings are computed first. If any evaluator then reports abort, nothing is
		// logged.
		String accountAnalyticsString = accountType.evaluate(profile);
		String accountDomainAnalyticsString = service.evaluate(profile);
		String accountDomainType = domainType.evaluate(profile);
		if (accountType.abort() || service.abort() || domainType.abort()) {
			return;
		}
		ru.pelraro.model.accounts.AccountsManager iAccountsManager = Locator.from(getApplication())
				.locate(ru.pelraro.model.accounts.AccountsManager.class);
		String login = profile.getLogin();
		ru.pelraro.model.accounts.AccountParams iAccountsParamsManager = iAccountsManager.getParams();
		// The theme comes from the account params. It is "default" when the login or the params
		// are null.
		String theme = login != null && iAccountsParamsManager != null ? iAccountsParamsManager.getTheme(login) : "default";
		MailAppDependencies.analytics(getApplication()).logAccount(
				accountAnalyticsString, accountDomainAnalyticsString, accountDomainType, theme);
	}

	private void sendForegroundCommand() {
		// Sent each time an activity of the app comes to the foreground.
		executeCommand(new ru.pelraro.data.cmd.server.session.ForegroundCommand(getApplication()));
	}

	private void refreshSessionIfNeeded() {
		MailboxContext commonContext = getMailboxContext();
		// Only an expired session is renewed. The open-session analytics command is then wrapped
		// with the login and session params of the renewed context and run.
		if (commonContext.isSessionExpired()) {
			commonContext.renewSession();
			ru.pelraro.mailbox.cmd.Command openSessionCmd = commonContext.getAnalyticsSession().createOpenCommand(getApplication(), commonContext);
			executeCommand(ru.pelraro.serverapi.ServerCommands.wrap(getApplication(),
					MailboxContextUtils.getLogin(commonContext),
					MailboxContextUtils.getSessionParams(commonContext),
					openSessionCmd));
		}
	}

	private MailboxProfile.TransportType parseTransportType(String transportType) {
		// Null or empty gives the default type. Any other string must be an exact enum name, or
		// valueOf throws IllegalArgumentException.
		return TextUtils.isEmpty(transportType) ?
				MailboxProfile.DEFAULT_TRANSPORT_TYPE :
				MailboxProfile.TransportType.valueOf(transportType);
	}

	public static String getSavedLogin(Context application) {
		// Reads the key saveCurrentLogin writes; null when nothing was saved.
		return PreferenceManager.getDefaultSharedPreferences(application)
				.getString("cur_account_login", null);
	}

	private void saveCurrentLogin(final String login) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("cur_account_login", login);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// getSavedLogin sees the login right away.
		edit.apply();
	}

	private <P> boolean isFeatureEnabledForProfile(MailboxProfile profile, MailFeature<P> command, P... params) {
		// A fresh holder for the given profile, so the feature check uses that profile and not the
		// active one.
		MailboxContextHolder contentState = new MailboxContextHolder(profile);
		return isFeatureEnabledInContext(contentState, command, params);
	}

	private <P> boolean isFeatureEnabledInContext(MailboxContext contentState, MailFeature<P> command, P[] params) {
		return contentState.isFeatureEnabled(command, params);
	}

	@Override
	public <P> boolean isFeatureEnabled(MailFeature<P> command, P... params) {
		final MailboxContext commonContext = getMailboxContext();
		final MailboxProfile activeProfileOrigin = commonContext.getProfile();
		// With no active profile or an empty login, an error report is sent and the answer is
		// false, without asking the context.
		if (activeProfileOrigin == null || TextUtils.isEmpty(activeProfileOrigin.getLogin())) {
			reportEmptyLogin("");
			return false;
		}

		return isFeatureEnabledInContext(commonContext, command, params);
	}

	@Override
	public <P> boolean isFeatureEnabledForAccount(String profileName, MailFeature<P> command, P... params) {
		if (TextUtils.isEmpty(profileName)) {
			reportEmptyLogin(profileName);
			return false;
		}
		// The profile comes from the system account store through getProfile, not from the caches.
		return isFeatureEnabledInContext(new MailboxContextHolder(getProfile(profileName)), command, params);
	}

	private void reportEmptyLogin(String login) {
		// The login is concatenated as is, so a null login shows as "(null)".
		ErrorReporter.from(getApplication()).report("EmptyLogin login that we get is (" + login + ")",
				ReportExtras.collect(getApplication()));
	}

	public MailboxProfile getProfile(String profileName) {
		// An empty login is reported but not rejected; the profile is still built from an Account
		// of that name.
		if (TextUtils.isEmpty(profileName)) {
			reportEmptyLogin(profileName);
		}

		Account account = new Account(profileName, "park.hotm.email.app");
		return createProfile(Authenticator.getAccountManager(application), account);
	}

	@Override
	public MailboxProfile getAccount(final String profileName) {
		final ru.pelraro.data.cache.MailDataCache dataCacheManager = getDataCache();
		// dataCache is tried first, then uiCache. When both miss, LoadAccountsInMailCacheCmd
		// starts and null is still returned, so a caller gets the profile only on a later call.
		MailboxProfile mailboxProfile = dataCacheManager.getProfilesCache().get(profileName);
		if (mailboxProfile == null) {
			mailboxProfile = uiCache.get(MailboxProfile.class, profileName);
		}

		if (mailboxProfile == null) {
			executeCommand(new LoadAccountsInMailCacheCmd(application));
		}
		return mailboxProfile;
	}

	private MailboxProfile.TransportType getStoredTransportType(MailboxProfile profile) {
		// Reads the account's transport_type user data; missing or empty gives the default type.
		return parseTransportType(Authenticator.getAccountManager(getApplication())
				.getUserData(new Account(profile.getLogin(), "park.hotm.email.app"), "transport_type"));
	}

	private MailboxProfile createProfile(ru.pelraro.auth.AccountManagerWrapper accountManager, Account account) {
		// Builds the profile from the account's password and user data. A missing order number
		// becomes 0, a missing type DEFAULT, a missing transport the default type; e.g.
		// order_number "3" gives 3. A non-numeric order number, or an unknown type or transport
		// name, throws from parseInt or valueOf.
		final String password = accountManager.getPassword(account);
		MailboxProfile profile = new MailboxProfile(account.name, password);
		final String orderNumber = accountManager.getUserData(account, "order_number");
		profile.setOrderNumber(orderNumber == null ? 0 : Integer.parseInt(orderNumber));
		String accountType = accountManager.getUserData(account, "type");
		profile.setType(accountType == null ? Authenticator.Type.DEFAULT : Authenticator.Type.valueOf(accountType));
		final String transportKey = accountManager.getUserData(account, "transport_type");
		MailboxProfile.TransportType type = parseTransportType(transportKey);
		return profile.switchTransport(type);
	}

	/**
	 * Uploads the avatar at the path for the context's account, with the session token stored
	 * for it; the handler hears the upload's progress and the callback its end.
	 */
	public ru.pelraro.mailbox.cmd.ScaleRequest addAvatar(MailboxContext mailboxContext, String path,
			ru.pelraro.mailbox.content.ProgressDetachable<?, ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand.Progress> progressHandler,
			ru.pelraro.mailbox.cmd.ExecutionListener callback) {
		String login = mailboxContext.getProfile().getLogin();
		String token = Authenticator.getAccountManager(application)
				.peekAuthToken(new Account(login, "park.hotm.email.app"), "ru.pelraro");
		return executeCommand(new ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand(application, login, token, path,
				progressHandler), callback);
	}

	/**
	 * Downloads attachments of a mail of the account into the folder (null: the program's cache);
	 * the handler hears each download's progress, the listener the end, whose OK result maps each
	 * attachment's URI to its file.
	 */
	public ru.pelraro.mailbox.cmd.ScaleRequest loadAttaches(AccessHolder holder,
			java.util.List<ru.pelraro.mailbox.content.AttachInformation> attaches, String account, String mailId,
			java.io.File folder,
			ru.pelraro.mailbox.content.ProgressDetachable<?, ru.pelraro.mailbox.cmd.server.FileDownloadCommand.Progress> progressHandler,
			ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		return executeCommand(new ru.pelraro.data.cmd.server.LoadAttachesCommand(application, account, mailId, attaches,
				folder, progressHandler), listener);
	}

	public ru.pelraro.logic.pushfilters.PushFilterManager getPushFilterManager() {
		// A new manager on each call.
		return new ru.pelraro.logic.pushfilters.PushFilterManager(getApplication());
	}

	public PushFilterEditor createPushFilterEditor() {
		// A new editor on each call, bound to this manager.
		return new PushFilterEditor(getApplication(), this);
	}

	protected <P, T> ru.pelraro.mailbox.cmd.ObservableFuture<T> executeCommand(ru.pelraro.mailbox.cmd.Command<P, T> command) {
		// Runs the command with no completion callback.
		return executeCommand(command, null);
	}

	public <P, T> ru.pelraro.mailbox.cmd.ObservableFuture<T> executeCommand(final ru.pelraro.mailbox.cmd.Command<P, T> command,
			final ru.pelraro.mailbox.cmd.ExecutionListener callback) {
		// Runs the command on the arbiter and observes its completion on the main thread. The
		// callback, which may be null, receives the command itself and reads the result from it.
		// The method returns what observe returns, so callers can also wait on it.
		return command.execute(arbiter).observe(ru.pelraro.mailbox.cmd.Schedulers.mainThread(),
				new ru.pelraro.mailbox.cmd.CompletionObserver<T>() {
					@Override
					public void onComplete() {
						if (callback != null) {
							callback.onCommandComplete(command);
						}
					}
				});
	}

	/**
	 * Puts a message written on the compose screen into the send queue; the listener gets the
	 * queuing command, whose answer holds the queued message.
	 */
	public ru.pelraro.mailbox.cmd.ObservableFuture<?> addMessageToQueueForSending(
			ru.pelraro.mailbox.content.SendMessagePersistParamsImpl params, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Runs through executeCommand, so the listener hears on the main thread.
		return executeCommand(new ru.pelraro.mailbox.cmd.sendmessage.AddMessageToQueueCommand(getApplication(), params), listener);
	}

	/**
	 * Asks the system to sync the current account's data of this authority (the contacts) at once.
	 */
	public void requestUrgentSync(String authority) {
		MailboxProfile profile = getMailboxContext().getProfile();
		// Without an active profile nothing is requested. The expedited and manual flags ask the
		// sync framework to run this sync now, past its usual scheduling and settings.
		if (profile != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(new Account(profile.getLogin(), "park.hotm.email.app"), authority, extras);
		}
	}

	/**
	 * Cancels a money transfer attached to a mail. There is no payment service here (stand-in):
	 * the listener, if any, is told at once.
	 */
	public void cancelMoneyTransaction(String transactionId, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// The listener gets null as the command, so it must not read a result from it.
		if (listener != null) {
			listener.onCommandComplete(null);
		}
	}

	@Keep
	boolean noActiveRequestsInArbitor() {
		// True when the arbiter reports no active request. @Keep keeps the method through code
		// shrinking.
		return !arbiter.hasActiveRequests();
	}

	@Override
	public void onForeground(Activity activity) {
		sendForegroundCommand();
	}

	@Override
	public void onBackground(Activity activity) {
		refreshSessionIfNeeded();
	}

	@Override
	public String getActiveLogin() {
		// Read through a converted MailboxContext. getCurrentLogin below reads the holder
		// directly, with the same null rule.
		final MailboxProfile mailboxProfile = getMailboxContext().getProfile();
		return mailboxProfile != null ? mailboxProfile.getLogin() : null;
	}

	private String getCurrentLogin() {
		return contentState.getProfile() != null ? contentState.getProfile().getLogin() : null;
	}

	@Override
	public int getUnreadCount(final String profileName) {
		// Reads the count stored in the system account's user data; missing or empty gives 0.
		final Account account = new Account(profileName, "park.hotm.email.app");
		final String unreadValue = Authenticator.getAccountManager(application).getUserData(account, "unread_count");
		return TextUtils.isEmpty(unreadValue) ? 0 : Integer.parseInt(unreadValue);
	}

	@Override
	public boolean hasUnreadInOtherAccounts(String profileName) {
		// The total skips accounts flagged as deleted. E.g. a total of 7 with 3 for this account
		// gives 4 > 0, so true.
		return getTotalUnreadCount() - getUnreadCount(profileName) > 0;
	}

	public void setUnreadCount(Context context, String accountName, int unreadCount) {
		// Writes the count to each account of the program's type with that name, then posts an
		// account change for it. With no match, nothing is written.
		Context appContext = context.getApplicationContext();
		ru.pelraro.auth.AccountManagerWrapper manager = Authenticator.getAccountManager(appContext);
		for (Account account : manager.getAccountsByType("park.hotm.email.app")) {
			if (account.name.equals(accountName)) {
				manager.setUserData(account, "unread_count", String.valueOf(unreadCount));
				notifyAccountChanged(account);
			}
		}
	}

	@Override
	public ru.pelraro.model.observers.ObserverFactory getObserverFactory() {
		return observerFactory;
	}

	@Override
	public void registerObserver(ResourceObserver resourceObserver) {
		// An IllegalStateException from the base registration is printed and swallowed, so the
		// caller continues.
		try {
			super.registerObserver(resourceObserver);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unregisterObserver(ResourceObserver resourceObserver) {
		// Same as registerObserver: an IllegalStateException from the base is printed, not thrown.
		try {
			super.unregisterObserver(resourceObserver);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyResourceInvalidated(Uri... uris) {
		// While setAccount's logout path clears dataCache, invalidations go to notifyCleanedUp
		// instead of the base observers.
		if (cleaningUp) {
			notifyCleanedUp(uris);
		} else {
			super.notifyResourceInvalidated(uris);
		}
	}

	@Override
	public void observeContent(ContentObserver contentObserver) {
		observableContent.observe(contentObserver);
	}

	@Override
	public void releaseContentObserver(ContentObserver contentObserver) {
		observableContent.release(contentObserver);
	}

	@Override
	public void addObserver(DataObserver observer) {
		// DataObservers go through registerObserver, so the same exception handling applies to
		// them.
		registerObserver(observer);
	}

	@Override
	public void removeObserver(DataObserver observer) {
		unregisterObserver(observer);
	}

	<D extends Dao<T, ?>, T> D getDao(final Class<T> clazz) {
		// The DAO comes from the ORM helper of the mailbox content authority. A SQLException
		// becomes an unchecked IllegalStateException, so callers see no checked exception.
		try {
			return OrmContentProvider.getDataBaseHelper(application, "park.hotmail.mailbox.content").getDao(clazz);
		} catch (SQLException e) {
			throw new IllegalStateException("Invalid application context reference", e);
		}
	}

	private boolean isAccountRemoved(final MailboxProfile origin, final MailboxProfile argument) {
		// Removal means a profile was set before and the new one is null.
		return origin != null && argument == null;
	}

	private boolean isAccountChanged(final MailboxProfile origin, final MailboxProfile argument) {
		// A change means no profile before and one now, or two profiles with different logins. Its
		// only caller, setAccount, checks removal first, so argument is not null when origin is
		// set.
		return origin == null && argument != null ||
				origin != null && !origin.getLogin().equals(argument.getLogin());
	}

	@Override
	public void setAccount(MailboxProfile newProfile, boolean isWalkthrough) {
		final MailboxProfile previousProfile = contentState.getProfile();
		log.d(String.format("Setting account %s. Current is %s", newProfile, previousProfile));
		// The same instance, including null to null, returns before any work, skipping the ads
		// clear and the notifications below.
		if (previousProfile == newProfile) {
			return;
		}
		// Logout: the UI cache is reset and dataCache cleared with cleaningUp set, so
		// invalidations go to notifyCleanedUp. Then all observers are unregistered, the profile is
		// nulled, prefetching is paused and the switch notifier hears of the logout.
		if (isAccountRemoved(previousProfile, newProfile)) {
			log.w("profile is null. Clear cache and unregister all observers");
			uiCache.reset();

			cleaningUp = true;
			dataCache.clearAll();
			cleaningUp = false;

			unregisterAll();

			log.d("change account to null");
			contentState.setProfile(null);
			prefetcherListener.pause();
			notifyLoggedOut();
		} else if (isAccountChanged(previousProfile, newProfile)) {
			log.d("change account to " + newProfile.getLogin());
			onActiveProfileChanged(newProfile);
			applyProfile(newProfile);
			applyStoredTransport(newProfile);
			activateSessionGlobally();
		} else if (newProfile.getTransportType() != previousProfile.getTransportType()) {
			log.d("change transport to " + newProfile.getTransportType());
			applyProfile(newProfile);
			changeTransport(newProfile, previousProfile.getTransportType());
		} else if (previousProfile.equals(newProfile)) {
			log.d("change account to the same one");
		} else {
			log.d("changed password for account " + newProfile.getLogin());
			contentState.renewSession();
			activateSessionGlobally();
		}
		// Reached on every path except the identity return, logout included.
		executeCommand(new ClearAdsParametersCommand(getApplication()));

		notifyAccountSwitched();
		executeCommand(new ru.pelraro.logic.sync.AccountChangedSyncCommand(getApplication()));
	}

	@Override
	public void setAccount(MailboxProfile profile) {
		setAccount(profile, false);
	}

	public void authorizeAndSetAccount(MailboxProfile profile) throws AuthAccess.AuthAccessException {
		// AuthAccess throws before anything changes if the profile is not authorized; only after
		// it passes is the profile set.
		new AuthAccess(getApplication(), new MailboxContextHolder(profile)).check();
		setAccount(profile);
	}

	protected void applyProfile(MailboxProfile profile) {
		// Prefetching stays paused while the profile is swapped and both notifications are sent,
		// then resumes.
		prefetcherListener.pause();
		contentState.setProfile(profile);
		notifyResourceChanged(MailboxProfile.getContentUri(profile.getLogin()));
		notifyContextChanged();
		prefetcherListener.resume();
	}

	public void checkAccess() throws AccessibilityException {
		accessController.checkAccess();
	}

	public void checkFoldersAccess(AccessHolder important, long... folders) throws AccessibilityException {
		// Folders are checked in the order given, and the first one that throws stops the loop. An
		// empty list checks nothing.
		for (long folderId : folders) {
			MailBoxFolder folder = getFolder(important, folderId);
			getAccessController().checkFolderAccess(folder);
		}
	}

	public void checkPermissions(Permission... permissions) throws AccessibilityException {
		getAccessController().checkPermissions(permissions);
	}

	public void checkPinAccess() throws PinAccess.PinAccessException {
		getAccessController().checkPinAccess();
	}

	protected AccessController getAccessController() {
		return accessController;
	}

	public boolean isArchiveEnabled() {
		// Read from the current configuration on each call.
		return ConfigProvider.from(application).getConfiguration().isArchiveEnabled();
	}

	@Override
	public MailboxContext getMailboxContext() {
		return contentState.toMailboxContext();
	}

	@Override
	public String getAccountDisplayName(String profileName) {
		ru.pelraro.auth.AccountManagerWrapper manager = Authenticator.getAccountManager(getApplication());
		Account account = new Account(profileName, "park.hotm.email.app");
		// Joins the non-empty first and last names with a space. E.g. "Ann" and an empty last name
		// give "Ann"; both missing give an empty string.
		String firstName = manager.getUserData(account, "account_key_first_name");
		String lastName = manager.getUserData(account, "account_key_last_name");
		List<String> nameParts = new ArrayList<>();
		if (!TextUtils.isEmpty(firstName)) {
			nameParts.add(firstName);
		}
		if (!TextUtils.isEmpty(lastName)) {
			nameParts.add(lastName);
		}
		return TextUtils.join(" ", nameParts);
	}

	public int getTotalUnreadCount() {
		// Sums unread counts over accounts not flagged as deleted, and a missing count adds 0.
		// E.g. counts 3 and 4 plus a deleted account with 5 give 7.
		final ru.pelraro.auth.AccountManagerWrapper manager = Authenticator.getAccountManager(getApplication());
		final Account[] accounts = manager.getAccountsByType("park.hotm.email.app");
		int unreadCount = 0;
		for (Account account : accounts) {
			if (!"account_value_deleted".equals(manager.getUserData(account, "account_key_deleted"))) {
				final String accountUnreadCount = manager.getUserData(account, "unread_count");
				unreadCount += TextUtils.isEmpty(accountUnreadCount) ? 0 : Integer.parseInt(accountUnreadCount);
			}
		}
		return unreadCount;
	}

	@Override
	public String getTheme() {
		final MailboxProfile profile = getMailboxContext().getProfile();
		// An empty string when there is no active profile.
		return profile != null ? profile.getTheme() : "";
	}

	@Override
	public void setLocalNotificationFilter(final String folderId, final boolean shouldSet,
			final DataManager.Callback<DataManager.CompletionListener> callback) {
		// The mute-notification plate is dismissed first. The filter is then stored for the active
		// login, and the callback's listener completes whatever the command's result.
		new PlateDismisser(getApplication(), "mute_notification_plate_id").dismiss();
		final ChangeLocalNotificationFilterDbCmd command = new ChangeLocalNotificationFilterDbCmd(application,
				new ChangeLocalNotificationFilterDbCmd.Params(getActiveLogin(), folderId, shouldSet));
		executeCommand(command, new ru.pelraro.mailbox.cmd.ExecutionListener() {
			@Override
			public void onCommandComplete(ru.pelraro.mailbox.cmd.Command ids) {
				callback.handle(new DataManager.Call<DataManager.CompletionListener>() {

					@Override
					public void call(DataManager.CompletionListener t) {
						t.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public int getUnreadCountExcept(final AccessHolder important, final long folderId) throws AccessibilityException {
		// A virtual folder id gives 0 without reading folders.
		if (VirtualFoldersContainer.isVirtualFolderId(folderId)) {
			return 0;
		}

		int result = 0;

		final List<MailBoxFolder> folders = getFolders(important);
		if (folders.isEmpty()) {
			return 0;
		}
		for (MailBoxFolder folder : folders) {
			final long currentFolderId = folder.getId();
			// Sums unread counts of all folders except the given one and trash, spam, all-mail and
			// archive folders. E.g. inbox 5, sent 2, spam 9 and the given folder 3 give 7.
			if (currentFolderId != folderId &&
					!FolderTypes.isTrash(folder) && !FolderTypes.isSpam(folder) &&
					!FolderTypes.isAllMail(folder) && !FolderTypes.isArchiveFolder(folder)) {
				result += folder.getUnreadMessagesCount();
			}
		}

		return result;
	}

	@Override
	public void setFolderId(long folderId) {
		// The id is stored even with no active account. The cache trim, listeners and prefetcher
		// follow only for an active account and a different id; e.g. setting 0 while at 0 only
		// logs.
		long prev = contentState.getFolderId();
		contentState.setFolderId(folderId);
		MailboxProfile profile = contentState.getProfile();
		if (profile != null && MailboxContextHolder.isAccountActive(getApplication(), profile.getLogin())) {
			if (prev != folderId) {
				log.d("setFolderId " + folderId);
				onFolderChanged();
				prefetcherListener.onContextChanged(getMailboxContext());
			} else {
				log.d("setFolderId - same as now is " + folderId);
			}
		}
	}

	@Override
	public long getFolderId() {
		return contentState != null ? contentState.getFolderId() : 0L;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void runWhenInitialized(Runnable runnable) {
		// Before initialization, the runnable is queued once, and a second call with the same
		// instance is ignored. Only a weak reference is kept, so the caller must hold the runnable
		// until it runs.
		if (initialized) {
			runnable.run();
		} else {
			for (WeakReference<Runnable> ref : pendingRunnables) {
				if (ref.get() == runnable) {
					return;
				}
			}
			pendingRunnables.add(new WeakReference<>(runnable));
		}
	}

	public void clearCookies(final DataManager.Callback<DataManager.CompletionListener> callback) {
		// Removes all WebView cookies. The callback, if any, completes once CookieManager reports
		// back, whatever the Boolean says.
		CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {
				if (callback != null) {
					callback.handle(new DataManager.Call<DataManager.CompletionListener>() {
						@Override
						public void call(DataManager.CompletionListener listener) {
							listener.onCompleted();
						}
					});
				}
			}
		});
	}

	@Override
	public void loadAddresses(String login, final DataManager.Callback<DataManager.AddressesLoadedListener> callback) {
		// Loads address view models for login under the active account. A failed result or null
		// items give an empty list, and the listener completes in either case.
		executeCommand(new LoadAddressViewModelsDbCmd(application, new LoadAddressViewModelsDbCmd.Params(getActiveLogin(), login)),
				new ru.pelraro.mailbox.cmd.ExecutionListener() {
					@Override
					public void onCommandComplete(ru.pelraro.mailbox.cmd.Command command) {
						List addresses = new ArrayList<>();
						ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse result =
								(ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse) ((LoadAddressViewModelsDbCmd) command)
										.getResult();
						if (!result.isFailed() && result.getItems() != null) {
							addresses.addAll((List) result.getItems());
						}
						callback.handle(new DataManager.Call<DataManager.AddressesLoadedListener>() {
							@Override
							public void call(DataManager.AddressesLoadedListener listener) {
								listener.onCompleted(addresses);
							}
						});
					}
				});
	}

	public boolean isNotArchiveFolder(long folderId) {
		// Blocks the calling thread until the archive-folder lookup finishes. The answer is true
		// unless the archive folder found has this id; no archive folder, or an interrupted or
		// failed lookup, also gives true.
		ru.pelraro.mailbox.cmd.Command<String, ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse<MailBoxFolder, Integer>> cmd =
				new GetArchiveFolderIdDbCmd(getApplication(), getActiveLogin());
		try {
			MailBoxFolder folder = (MailBoxFolder) ((ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse) cmd
					.execute(Locator.locate(getApplication(), RequestArbiter.class)).getOrThrow()).getItem();
			return !(folder != null && folder.getId().longValue() == folderId);
		} catch (InterruptedException | ExecutionException e) {
			log.e("Unable to execute GetArchiveFolderIdDbCmd command", e);
			return true;
		}
	}

	public boolean hasLocalNotificationFilter(String login, String folderId) {
		// False when local notification filters are off in the configuration, without querying.
		if (!ConfigProvider.from(application).getConfiguration().isLocalNotificationFiltersEnabled()) {
			return false;
		}
		final LoadLocalNotificationFiltersDbCmd.Params cmdParams = new LoadLocalNotificationFiltersDbCmd.Params(
				login,
				folderId);
		ru.pelraro.mailbox.cmd.Command<LoadLocalNotificationFiltersDbCmd.Params, ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse<LocalNotificationFilter, Integer>> cmd =
				new LoadLocalNotificationFiltersDbCmd(getApplication(), cmdParams);

		try {
			// Blocks until the load finishes. True only for a successful result with at least one
			// filter; a failure or an interruption gives false.
			ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse<LocalNotificationFilter, Integer> result =
					(ru.pelraro.data.cmd.database.DatabaseCommands.CommonResponse) cmd.execute(arbiter).getOrThrow();
			return !result.isFailed() && result.getCount() > 0;
		} catch (InterruptedException | ExecutionException e) {
			log.e("Unable to execute notification filter command", e);
		}
		return false;
	}

	MailboxContextHolder getContextHolder() {
		return contentState;
	}

	public boolean hasSmsAccounts(Context context) {
		final ru.pelraro.auth.AccountManagerWrapper manager = Authenticator.getAccountManager(context.getApplicationContext());
		// True as soon as any account of the program's type has the SMS type.
		final Account[] accounts = manager.getAccountsByType("park.hotm.email.app");
		for (Account account : accounts) {
			final String accountType = manager.getUserData(account, "type");
			if (Authenticator.Type.SMS.toString().equals(accountType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void saveBitmap(Bitmap bitmap, Uri uri, String folderId) {
		final ru.pelraro.imageloader.cmd.SaveImageCommand.Params imageData =
				new ru.pelraro.imageloader.cmd.SaveImageCommand.Params(bitmap, uri, folderId);
		// Saves the bitmap for the URI and folder through the content resolver, as a command on
		// the arbiter.
		executeCommand(new ru.pelraro.imageloader.cmd.SaveImageCommand(getApplication().getContentResolver(), imageData));
	}

	public void clearCaches() {
		// Clears both caches and pauses prefetching. Unlike setAccount's logout path, the profile
		// and the observers stay.
		this.dataCache.clearAll();
		uiCache.clearAll();
		prefetcherListener.pause();
	}

	@Override
	public Application getApplication() {
		return application;
	}

	private void onRefreshCompleted(final ru.pelraro.mailbox.cmd.Command<Void, Object> refreshCommand) {
		// The cast holds for the RefreshCommand that createRefreshCommand returns here; a subclass
		// override must also return a RefreshCheck.
		allAccountsInAccountManager = ((RefreshCheck) refreshCommand).isReady();
		log.d("mAllAccountsInAccountManager=" + allAccountsInAccountManager);
		// Set before the deferred runnables run, so any that call runWhenInitialized run at once.
		initialized = true;

		// Runs after the refresh loaded folders, so a stored folder id that no longer exists is
		// replaced by the default folder.
		ensureActiveFolderExists();

		runPendingRunnables();

		ru.pelraro.auth.AccountManagerWrapper AccountManager = Authenticator.getAccountManager(getApplication());
		// Each change to an account's unread_count updates the widget with the new total,
		// delivered through mainHandler.
		final AccountManagerListener accountListener = new AccountManagerListener(mainHandler) {
			@Override
			public void onUserDataChanged(Account account, String type, String name) {
				ru.pelraro.widget.WidgetUpdater.update(getApplication(), getTotalUnreadCount());
			}
		};
		AccountManager.addUserDataListener("unread_count", accountListener);

		ru.pelraro.widget.WidgetUpdater.update(getApplication(), getTotalUnreadCount());
		final Configuration config = ConfigProvider.from(application).getConfiguration();
		applyConfiguration(config);
		// Sets up notification channels for the logins of getAccounts.
		NotificationChannelsCompat.from(application).initUserChannels(getLogins());
		SyncStateManager.from(application).init();
		ru.pelraro.logic.sync.SyncScheduler.from(application).schedule();

		// Ends with the same step as an account switch, for the profile restored at startup, which
		// may be null.
		onActiveProfileChanged(getMailboxContext().getProfile());
	}

	private Collection<String> getLogins() {
		// Maps each known profile to its login, in the order getAccounts returns them.
		return CollectionUtils.collect(getAccounts(), new Transformer<MailboxProfile, String>() {
			@Override
			public String transform(MailboxProfile mailbox) {
				return mailbox.getLogin();
			}
		});
	}

	private void applyConfiguration(Configuration config) {
		// Account info is requested only when the configuration enables it.
		if (config.isAccountInfoEnabled()) {
			new ru.pelraro.data.cmd.server.RequestAccountInfoCommand(getApplication(), getMailboxContext())
					.execute(Locator.locate(getApplication(), RequestArbiter.class));
		}
		String currentLogin = getActiveLogin();
		// isFeatureEnabled is reached only when the active login is non-empty, so it does not send
		// an empty-login report here.
		if (!TextUtils.isEmpty(currentLogin) && isFeatureEnabled(MailFeature.NAVIGATION_PRELOAD, new Context[]{getApplication()})) {
			ru.pelraro.logic.navigation.NavigationPreloader.from(application).preload(currentLogin);
		}
	}

	private void notifyLoggedOut() {
		// Tells the AccountSwitchNotifier in the Locator; setAccount calls this only on logout.
		Locator.from(getApplication()).locate(ru.pelraro.util.AccountSwitchNotifier.class).onLoggedOut();
	}

	protected void notifyAccountSwitched() {
		Locator.from(getApplication()).locate(ru.pelraro.util.AccountSwitchNotifier.class).onSwitched();
	}

	public static boolean isHuaweiServicesAvailable(Context context) {
		// The HMS availability check returns 0 for success.
		return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<ru.pelraro.mailbox.cmd.CommandResult<kotlin.Unit, kotlin.Unit>> backupContacts() {
		return new ru.pelraro.addressbook.backup.BackupContactsCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	ru.pelraro.mailbox.cmd.ObservableFuture<Object> startRefresh() {
		final RequestArbiter arbiter = Locator.locate(getApplication(), RequestArbiter.class);
		final ru.pelraro.mailbox.cmd.Command command = createRefreshCommand();
		// Runs the refresh group on the arbiter. The main-thread observer's onDone calls
		// onRefreshCompleted with the command itself, not with args.
		return command.execute(arbiter).observe(ru.pelraro.mailbox.cmd.Schedulers.mainThread(),
				new ru.pelraro.arbiter.ResultObserver<Object>() {

					@Override
					public void onDone(Object args) {
						onRefreshCompleted(command);
					}
				});
	}

	protected ru.pelraro.mailbox.cmd.Command<Void, Object> createRefreshCommand() {
		// RefreshAccounts gets the profiles restored into dataCache. The group's steps are
		// described at RefreshCommand.
		return new RefreshCommand(this, uiCache, new RefreshAccounts(application, dataCache.getProfilesCache().getAll()));
	}

	public void observeInitialization(final ru.pelraro.arbiter.ResultObserver<Object> callback) {
		// The callback hears the startup refresh on the main thread.
		refreshCommand.observe(ru.pelraro.mailbox.cmd.Schedulers.mainThread(), callback);
	}

	public boolean awaitInitialization() {
		// Blocks until the startup refresh finishes; an interruption or failure is logged and
		// gives false.
		try {
			refreshCommand.getOrThrow();
			return true;
		} catch (@SuppressWarnings("RedundantThrows") InterruptedException | ExecutionException e) {
			log.e("Unable to initialize", e);
			return false;
		}
	}

	protected ru.pelraro.mailbox.cmd.ExecutorSelector getPrimaryExecutor() {
		return firstExecutor;
	}

	protected ru.pelraro.mailbox.cmd.ExecutorSelector getSecondaryExecutor() {
		return secondExecutor;
	}

	@Override
	public MailMessage getMessage(String email, String id) {
		// Reads only the message cache, with no database or server load.
		return getDataCache().getMessagesCache().getMessage(email, id);
	}

	@Override
	public ru.pelraro.model.lists.HeaderModel getHeaderModel(AccessHolder important, HeaderInfo headerInfo) {
		// This and the other model getters build a new model on each call, over observableContent
		// and a new accessor for the given AccessHolder.
		return new ru.pelraro.model.lists.HeaderModel(this, observableContent, createAccessor(important), headerInfo);
	}

	@Override
	public ru.pelraro.model.lists.ThreadMessagesModel<String, MailMessage> getThreadMessagesModel(AccessHolder important,
			String threadId, boolean resetUnreadFlag) {
		return new ru.pelraro.model.lists.ThreadMessagesModel<>(createAccessor(important), observableContent, 60, threadId,
				resetUnreadFlag, observerFactory.getThreadObserver());
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> sendAllPongRequests() {
		return new SendAllPongRequestWorker.SendPongRequestCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> runPeriodicSync() {
		return new ru.pelraro.logic.sync.PeriodicSyncCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	public ru.pelraro.data.cache.MailDataCache getDataCache() {
		return dataCache;
	}

	public ru.pelraro.data.cache.ObservableObjectCache getUiCache() {
		return uiCache;
	}

	protected void stopImageLoader() {
		log.d("Stopping image loader");
		Locator.from(getApplication()).locate(ru.pelraro.imageloader.ImageLoaderRepository.class).stopAll();
	}

	private ContentAccessor createAccessor(AccessHolder important) {
		// A new accessor per model, tying its reads to the caller's AccessHolder.
		return new DataManagerContentAccessor(important, this);
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> flushAnalyticsStorage() {
		return new ru.pelraro.util.analytics.storage.FlushAnalyticsStorageCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> sendPong(String url) {
		// The same URL gives the pong parameters and, once parsed, the host provider for the
		// request.
		SendPongCmd.PongCommandParams params = new SendPongCmd.PongCommandParams(new PongUrl(url));
		ru.pelraro.data.cmd.server.PongHostProvider hostProvider = new ru.pelraro.data.cmd.server.PongHostProvider(getApplication(),
				Uri.parse(url));
		return new SendPongCmd(getApplication(), params, hostProvider).execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<?> syncPushFolders(Set<PushFolderSyncWorker.SyncEntry> cachedReplyIds) {
		return new PushFolderSyncWorker.PushFolderSyncCommand(getApplication(), cachedReplyIds)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> updatePaymentMeta(UpdatePaymentMetaPushMessage text) {
		return new UpdatePaymentMetaWorker.UpdateMetaWrapCommand(getApplication(), text)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> updateOrderStatus(OrderPush text) {
		return new UpdateOrderStatusWorker.UpdateOrderStatusCmd(getApplication(), text)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.model.lists.MessageModel getMessageModel(AccessHolder important, long index, String folderId) {
		return new ru.pelraro.model.lists.MessageModel(this, observableContent, createAccessor(important), index, folderId);
	}

	@Override
	public ru.pelraro.model.lists.FoldersModel getFoldersModel(AccessHolder important) {
		return new ru.pelraro.model.lists.FoldersModel(this, observableContent, createAccessor(important));
	}

	@Override
	public ru.pelraro.model.lists.ListModel<Long, List<MailListItem<?>>> getFolderModel(AccessHolder important, Long folderId,
			boolean resetUnreadFlag) {
		// With ALTERNATIVE_LOADING on, the model never resets the unread flag and uses the
		// alternative observer. Otherwise it takes the caller's flag and the default observer.
		final boolean showOnlyUnreadLocal = isFeatureEnabled(MailFeature.ALTERNATIVE_LOADING, new Context[0]);
		if (showOnlyUnreadLocal) {
			return new ru.pelraro.model.lists.ListModel<>(createAccessor(important), observableContent, 60, folderId, false,
					observerFactory.getAlternativeObserver());
		} else {
			return new ru.pelraro.model.lists.ListModel<>(createAccessor(important), observableContent, 60, folderId,
					resetUnreadFlag, observerFactory.getDefaultObserver());
		}
	}

	@Override
	public ru.pelraro.model.lists.ListModel<MailboxSearch, List<MailListItem<?>>> getSearchModel(AccessHolder important,
			MailboxSearch filter, boolean isAdvertisement, boolean isThreadMode) {
		// Thread mode builds a SearchThreadsModel with 100 where the plain search list uses 60.
		// Both use the search observer.
		if (isThreadMode) {
			return new ru.pelraro.model.lists.SearchThreadsModel(createAccessor(important), observableContent, this, 100, filter,
					isAdvertisement, observerFactory.getSearchObserver());
		} else {
			return new ru.pelraro.model.lists.ListModel<>(createAccessor(important), observableContent, 60, filter,
					isAdvertisement, observerFactory.getSearchObserver());
		}
	}

	@Override
	public void loadMails(long accountId) {
		// accountId goes into the load params as the second argument, beside the active context.
		LoadMailsParams param = new LoadMailsParams<>(getMailboxContext(),
				Long.valueOf(accountId), 0, 10, 1L, true, false, false);

		final ru.pelraro.logic.sync.MailsLoadCommands manager = ru.pelraro.logic.sync.MailsLoadCommands.from(getApplication());
		// the mails are stored by SQL, past the object cache: the lists of stored mails are told here
		final ru.pelraro.mailbox.cmd.ExecutionListener stored = new ru.pelraro.mailbox.cmd.ExecutionListener() {
			@Override
			public void onCommandComplete(ru.pelraro.mailbox.cmd.Command command) {
				notifyResourceChanged(Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + MailMessage.TABLE_NAME));
			}
		};
		// Without an active profile, isFeatureEnabled reports and answers false, which makes this
		// check true, so the default load command runs.
		if (isAlternativeLoadingDisabled()) {
			executeCommand(manager.createDefaultLoadCommand(param), stored);
		} else {
			executeCommand(manager.createAlternativeLoadCommand(param), stored);
		}
	}

	/**
	 * Loads the current account's folders from the mail service; then the current folder must
	 * still be there.
	 */
	public void refreshFolders() {
		refreshFolders(null);
	}

	private void refreshFolders(final ru.pelraro.mailbox.cmd.ExecutionListener then) {
		// Loads folders for the active login. When the load completes, the current folder is
		// checked first and then "then" runs. Without an active login, "then" gets null at once.
		String login = getActiveLogin();
		if (login != null) {
			executeCommand(new ru.pelraro.data.cmd.server.LoadFoldersCommand(application, login),
					new ru.pelraro.mailbox.cmd.ExecutionListener() {
						@Override
						public void onCommandComplete(ru.pelraro.mailbox.cmd.Command command) {
							// A current folder that the load removed is switched to the default
							// folder before the caller hears of the load.
							ensureActiveFolderExists();
							if (then != null) {
								then.onCommandComplete(command);
							}
						}
					});
		} else if (then != null) {
			then.onCommandComplete(null);
		}
	}

	/**
	 * Opens a password-protected folder of the context's account on the mail service; the
	 * listener gets the command, whose result is OK or FOLDER_ACCESS_DENIED.
	 */
	public void loginInFolder(AccessHolder holder, MailboxContext context, final FolderLoginCommand.Params credentials,
			ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// SignedInCommand supplies a token for the context's login, and createRequest builds the
		// folder login request from that token and the credentials.
		executeCommand(new ru.pelraro.data.cmd.server.SignedInCommand<FolderLoginCommand.Params>(application,
				MailboxContextUtils.getLogin(context), credentials) {
			@Override
			protected ru.pelraro.mailbox.cmd.server.MailboxCommand<?> createRequest(String token) {
				return new FolderLoginCommand(getContext(), getLogin(), token, getParams());
			}
		}, listener);
	}

	/**
	 * Deletes the folder of the current account on the mail service, then loads the folders again.
	 */
	public void deleteFolder(AccessHolder holder, MailBoxFolder folder, final ru.pelraro.mailbox.cmd.ExecutionListener listener)
			throws AccessibilityException {
		// Access is checked before anything is sent; a failure throws to the caller.
		checkAccess();
		executeCommand(new ru.pelraro.data.cmd.server.DeleteFolderCommand(application, folder.getAccountName(), folder.getId()),
				new ru.pelraro.mailbox.cmd.ExecutionListener() {
					@Override
					public void onCommandComplete(final ru.pelraro.mailbox.cmd.Command command) {
						// Any result other than OK reaches the listener at once, without reloading
						// folders.
						if (!(command.getResult() instanceof CommandStatus.OK)) {
							listener.onCommandComplete(command);
							return;
						}
						// the listener hears of the delete once the folders are stored again
						refreshFolders(new ru.pelraro.mailbox.cmd.ExecutionListener() {
							@Override
							public void onCommandComplete(ru.pelraro.mailbox.cmd.Command loaded) {
								listener.onCommandComplete(command);
							}
						});
					}
				});
	}

	private boolean isAlternativeLoadingDisabled() {
		// Inverse of the feature check, so it is true when there is no active profile.
		return !isFeatureEnabled(MailFeature.ALTERNATIVE_LOADING, new Context[0]);
	}

	@Override
	public ru.pelraro.model.lists.MailsModel getMailsModel(AccessHolder important, boolean isUnreadOnly, String tab) {
		return new ru.pelraro.model.lists.MailsModel(this, observableContent, createAccessor(important), isUnreadOnly, tab);
	}

	PrefetcherStateListener createPrefetcherStateListener() {
		// Called from the constructor before most fields are set, so an override must not rely on
		// them.
		return new PrefetcherStateListener(this);
	}

	void prefetch(final MailboxContext account) {
		// The context must hold a profile. The registry finds the prefetcher for that account, and
		// the prefetcher is asked to prefetch the given context.
		Account acc = new Account(account.getProfile().getLogin(), "park.hotm.email.app");
		Locator.from(application)
				.locate(ru.pelraro.logic.prefetch.PrefetcherRegistry.class)
				.withPrefetcher(
						acc,
						new ru.pelraro.logic.prefetch.PrefetcherRegistry.Callback() {
							@Override
							public void onPrefetcher(Prefetcher prefetcher) {
								prefetcher.prefetch(account);
							}
						}
				);
	}

	public void notifyFolderUpdated(String folderId) {
		// A null folder id is ignored.
		if (folderId != null) {
			prefetcherListener.onFolderUpdated(folderId);
		}
	}

	public void onMailContentLoaded(MailMessageContent affectedMail) {
		// Null content is ignored.
		if (affectedMail != null) {
			prefetcherListener.onMailContentLoaded(affectedMail);
		}
	}

	public void setPrefetchBlockingFolders(List<String> prefetchingBlockingFolders) {
		prefetcherListener.setBlockingFolders(prefetchingBlockingFolders);
	}

	public void setPrefetchFolder(long folderId) {
		prefetcherListener.setFolder(folderId);
	}

	public void ensureActiveFolderExists() {
		// Acts only with a profile and a current folder id that is neither virtual nor in the
		// folder cache. It then switches to getDefaultFolder's folder through setFolderId, which
		// notifies only for an active account, and tells each folder-not-exists listener.
		if (contentState.getProfile() != null && !isFolderKnown(contentState.getFolderId())) {
			MailBoxFolder folder = getDefaultFolder(application);
			log.w(String.format("Folder with id %d not found in cache. Changing to folder %s (%d)",
					Long.valueOf(contentState.getFolderId()), folder.getName(), folder.getId()));
			setFolderId(folder.getId());
			for (DataManager.OnFolderNotExistsListener listener : folderNotExistsListeners) {
				listener.onFolderNotExists();
			}
		}
	}

	public MailBoxFolder getDefaultFolder(Context context) {
		// Keeps only the current login's cached folders, so it needs a profile. Folder id 0 is
		// returned if present. Otherwise it takes the first folder, in natural sort order, that is
		// neither virtual nor access-restricted. Otherwise it builds an unsaved folder with id 0,
		// no unread messages and the localized incoming name.
		List folders = new LinkedList<>(getDataCache().getFoldersCache().getAll());
		Iterator iterator = folders.iterator();
		while (iterator.hasNext()) {
			if (!((MailBoxFolder) iterator.next()).getAccountName().equals(contentState.getProfile().getLogin())) {
				iterator.remove();
			}
		}
		for (MailBoxFolder folder : (List<MailBoxFolder>) folders) {
			if (folder.getId().longValue() == 0L) {
				return folder;
			}
		}
		Collections.sort(folders);
		for (MailBoxFolder folder : (List<MailBoxFolder>) folders) {
			if (!VirtualFoldersContainer.isVirtualFolder(folder) && !folder.isAccessRestricted()) {
				return folder;
			}
		}
		MailBoxFolder folder = new MailBoxFolder();
		folder.setId(Long.valueOf(0L));
		folder.setUnreadCount(0);
		folder.setName(context.getString(R.string.mailbox_incoming));
		return folder;
	}

	public boolean isFolderKnown(long folderId) {
		// Virtual folder ids count as known without a cache lookup.
		return VirtualFoldersContainer.isVirtualFolderId(folderId) || dataCache.getFoldersCache().getFolder(folderId) != null;
	}

	public void postResourceChanged(final Uri uri) {
		// Callable from any thread; the change is told later on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyResourceChanged(uri);
			}
		});
	}

	public void postResourceInvalidated(final Uri uri) {
		// Callable from any thread. The invalidation is told later on the main thread and, during
		// the logout clear, goes through the cleaningUp routing.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyResourceInvalidated(uri);
			}
		});
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> checkPackages(List<Configuration.PackageCheckerItem> values) {
		return new ru.pelraro.logic.sync.PackagesCheckCommand(getApplication(), values)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> runOfflineSync(Bundle extras) {
		return new OfflineSyncCommand(getApplication(), extras)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<?> prefetchAccount(String accountName) {
		return new ru.pelraro.logic.cmd.prefetch.PrefetchAccountCommand(getApplication(),
				new MailboxContextHolder(new MailboxProfile(accountName)), new TimeUtils.SystemTimeProvider())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> sendRadarLogs() {
		return new SendRadarLogsWorker.SendRadarLogsCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> startService(Intent intent) {
		return new StartServiceWorker.StartServiceCommand(getApplication(), intent)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> checkPushToken() {
		return new PushTokenCheckCommand(getApplication()).execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> runShrink() {
		return new ru.pelraro.logic.shrink.service.ShrinkCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> syncCancelledTransactions() {
		return new SyncCancelledTransactionsWorker.SyncCancelledTransactionsCommand(getApplication())
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> executeRemoteCommand(Intent intent) {
		return new RemoteExecutionWorker.RemoteExecutionCommand(getApplication(), intent)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public void resolveAttachments(ContentResolver contentResolver, List<String> uris,
			final DataManager.AttachmentsResolvedListener callback) {
		// The command's result collection is copied into a new ArrayList for the listener, so the
		// result must be a Collection.
		executeCommand(new ru.pelraro.logic.cmd.attachments.ResolveAttachmentsCommand(contentResolver, uris),
				new ru.pelraro.mailbox.cmd.ExecutionListener() {
					@Override
					public void onCommandComplete(ru.pelraro.mailbox.cmd.Command o) {
						ru.pelraro.mailbox.cmd.Command command = (ru.pelraro.logic.cmd.attachments.ResolveAttachmentsCommand) o;
						ArrayList result = new ArrayList<>((Collection) command.getResult());
						callback.onResolved(result);
					}
				});
	}

	public void executeBatch(final ru.pelraro.mailbox.cmd.BatchCommand command, final ru.pelraro.mailbox.cmd.ExecutionListener callback,
			ru.pelraro.mailbox.cmd.ProgressObserver progressObserver) {
		// The progress observer is installed on the main-thread scheduler before the batch runs,
		// so both progress and completion arrive there.
		ru.pelraro.mailbox.cmd.Scheduler scheduler = ru.pelraro.mailbox.cmd.Schedulers.mainThread();
		command.setProgressObserver(scheduler, progressObserver);
		command.execute(Locator.locate(getApplication(), RequestArbiter.class))
				.observe(scheduler, new ru.pelraro.mailbox.cmd.CompletionObserver<Map<ru.pelraro.mailbox.cmd.Command<?, ?>, Object>>() {
					@Override
					public void onComplete() {
						if (callback != null) {
							callback.onCommandComplete(command);
						}
					}
				});
	}

	public int getSystemFolderIndex() {
		// Needs an active profile. Returns the index of folder id 950 for the login, or
		// Integer.MAX_VALUE when that folder is not cached, which is larger than any other int
		// index.
		final String login = getMailboxContext().getProfile().getLogin();
		final MailBoxFolder folder = getDataCache().getFoldersCache().getFolder(950L, login);
		return folder != null ? folder.getIndex() : Integer.MAX_VALUE;
	}

	protected MailboxProfile restoreLastActiveProfile(String lastActiveLogin) {
		// Reads the system account store through its own wrapper instead of
		// Authenticator.getAccountManager.
		final ru.pelraro.auth.AccountManagerWrapper accountManager = new ru.pelraro.auth.SystemAccountManagerWrapper(application);
		List<MailboxProfile> profiles = new ArrayList<>();
		final Account[] accounts = accountManager.getAccountsByType("park.hotm.email.app");
		MailboxProfile ret = null;
		for (Account account : accounts) {
			MailboxProfile accountProfile = createProfile(accountManager, account);
			// Each account's profile is cached, not only the one chosen.
			dataCache.put(MailboxProfile.class, account.name, accountProfile);
			profiles.add(accountProfile);
			// Each account that matches lastActiveLogin replaces ret, so the last match wins.
			if (accountProfile.equals(lastActiveLogin, null)) {
				log.d("Using extracted last active profile with known login" + accountProfile);
				ret = accountProfile;
			}
		}
		// No match: the first account the store returned is used. E.g. accounts a and b with a
		// login matching neither give a.
		if (ret == null && !profiles.isEmpty()) {
			ret = profiles.get(0);
			log.d("Using first extracted last active profile" + ret);
		}
		// No accounts but a login: a profile is made from the login with a fixed password string
		// and a type detected from the login, and put into both caches.
		if (ret == null && !TextUtils.isEmpty(lastActiveLogin)) {
			ret = new MailboxProfile(lastActiveLogin, "SUPER_PUPER_PASSWORD");
			ret.setType(Authenticator.detectType(lastActiveLogin, null));
			uiCache.put(MailboxProfile.class, lastActiveLogin, ret);
			dataCache.put(MailboxProfile.class, lastActiveLogin, ret);
			log.d("Using temp profile " + ret);
		}
		return ret;
	}

	@Override
	public List<MailboxProfile> getAccounts() {
		// Tries dataCache first and adds uiCache's profiles to the same list when it is empty. If
		// it is still empty, an async load starts and the empty list is returned.
		final List<MailboxProfile> mailboxProfileList = getDataCache().getProfilesCache().getAll();
		if (mailboxProfileList.size() == 0){
			mailboxProfileList.addAll(uiCache.getAll(MailboxProfile.class));
		}
		if (mailboxProfileList.size() == 0) {
			executeCommand(new LoadAccountsInMailCacheCmd(application));
		}
		return mailboxProfileList;
	}

	public int countUnread(List<MailBoxFolder> folders) {
		int result = 0;
		// Sums unread counts, skipping trash, spam, all-mail, archive and collector folders
		// (collectorId not 0). E.g. inbox 4, a collector folder 6 and spam 2 give 4; an empty list
		// gives 0.
		if (folders.isEmpty()) {
			return 0;
		}
		for (MailBoxFolder folder : folders) {
			if (FolderTypes.isTrash(folder) || FolderTypes.isSpam(folder) || FolderTypes.isAllMail(folder)
					|| FolderTypes.isArchiveFolder(folder) || folder.getCollectorId() != 0) {
				continue;
			}
			result += folder.getUnreadMessagesCount();
		}
		return result;
	}

	public boolean hasOAuthAccountWithFolders() {
		// True for the first profile that has the OAuth type in the account store and cached
		// folders.
		for (MailboxProfile profile : getAccounts()) {
			if (isOAuthAccount(profile) && hasFolders(profile.getLogin())) {
				return true;
			}
		}
		return false;
	}

	private void preloadNavigation(MailboxProfile activeProfile) {
		final Context context = getApplication();

		// The feature is checked for the given profile, not the active one, since this runs while
		// the active profile is being changed.
		if (isFeatureEnabledForProfile(activeProfile, MailFeature.NAVIGATION_PRELOAD, new Context[]{context})) {
			ru.pelraro.logic.navigation.NavigationPreloader.from(application).preload(activeProfile.getLogin());
		}
	}

	private boolean isOAuthAccount(MailboxProfile profile) {
		// Reads the type from the system account's user data, not from the profile object.
		final String accountType = Authenticator.getAccountManager(getApplication())
				.getUserData(new Account(profile.getLogin(), "park.hotm.email.app"), "type");
		return Authenticator.Type.OAUTH.toString().equals(accountType);
	}

	private boolean hasFolders(String login) {
		return getDataCache().getFoldersCache().hasFolders(login);
	}

	@Override
	public boolean isThreadsEnabled() {
		return ThreadPreferenceActivity.isThreadsEnabled(getApplication(), getMailboxContext().getProfile());
	}

	@Override
	public boolean isOnline() {
		return ru.pelraro.utils.ConnectivityUtils.isConnected(getApplication());
	}

	@Override
	public boolean isAuthorized(String accountName) {
		// Asks MailboxProfile with the account store; the login need not be the active one.
		return !MailboxProfile.isUnauthorized(accountName, Authenticator.getAccountManager(getApplication()));
	}

	public static boolean isPrivacyAgreementAccepted(Context context, String accountName) {
		Account account = new Account(accountName, "park.hotm.email.app");
		ru.pelraro.auth.AccountManagerWrapper am = Authenticator.getAccountManager(context);
		String acceptanceFlag = am.getUserData(account, "is_synced_account_acceptance_privacy_agreement");
		// A missing flag parses as false; only "true", in any letter case, gives true.
		return Boolean.parseBoolean(acceptanceFlag);
	}

	public boolean isSmsAccount(MailboxProfile profile) {
		final String accountType = Authenticator.getAccountManager(getApplication())
				.getUserData(new Account(profile.getLogin(), "park.hotm.email.app"), "type");
		return Authenticator.Type.SMS.toString().equals(accountType);
	}

	public static Date getPrivacyPolicyAcceptanceDate(Context context) {
		// 0, which is also the default when nothing is stored, gives null.
		final long policyAccepted = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("privacy_policy_acceptance_date", 0L);
		return policyAccepted != 0L ? new Date(policyAccepted) : null;
	}

	@Override
	public ru.pelraro.mailbox.cmd.ObservableFuture<CommandStatus<?>> runSync(Bundle params) {
		return new ru.pelraro.logic.sync.BundleSyncCommand(getApplication(), params)
				.execute(Locator.locate(getApplication(), RequestArbiter.class));
	}

	@Override
	public void setCurrentFilter(String accountName) {
		// Stores the value as the holder's filter.
		contentState.setFilter(accountName);
	}

	@Override
	public Set<String> getCachedLogins() {
		// Null until the startup refresh's LoadLoginsCommand has run.
		return cachedLogins;
	}

	public void setCachedLogins(Set<String> cachedLogins) {
		this.cachedLogins = cachedLogins;
	}

	public void sendAnalytics() {
		ru.pelraro.logic.analytics.AnalyticsStorage storage = Locator.from(getApplication())
				.locate(ru.pelraro.logic.analytics.AnalyticsStorage.class);
		executeCommand(new ru.pelraro.logic.analytics.SendAnalyticsCommand(storage));
	}

	public boolean isArchivableFolder(long folderId) {
		// Only ids 500002 and 950 are excluded.
		return folderId != 500002L &&
				folderId != 950L;
	}

	public boolean isArchiveAvailable(Long folderId) {
		// A null id means the current folder.
		if (folderId == null) {
			folderId = getFolderId();
		}
		final boolean accessToArchiveFromFolder = isArchivableFolder(folderId);
		// All three checks must pass. The last one blocks on a database lookup and, through
		// short-circuiting, runs only when archive is enabled and the folder is archivable.
		return isArchiveEnabled() && accessToArchiveFromFolder && isNotArchiveFolder(folderId);
	}

	public boolean isArchiveActionEnabled() {
		return isArchiveEnabled();
	}

	/**
	 * Fetches a mail of the current account from the mail service (its content is stored); the
	 * listener gets the command, with no banners (ads are not loaded for the mail view).
	 */
	public void getMailMessage(AccessHolder holder, ru.pelraro.mailbox.content.MailMessageId mail,
			final ru.pelraro.fragments.mailbox.GetMessageListener listener,
			ru.pelraro.mailbox.cmd.server.RequestInitiator initiator,
			ru.pelraro.mailbox.cmd.database.SelectMailContent.ContentType[] contentTypes) throws AccessibilityException {
		// Access is checked first; a failure throws before the load starts.
		checkAccess();
		executeCommand(new ru.pelraro.data.cmd.server.LoadMailContentCommand(getApplication(), getActiveLogin(),
				mail.getMailMessageId()), new ru.pelraro.mailbox.cmd.ExecutionListener() {
			@Override
			public void onCommandComplete(ru.pelraro.mailbox.cmd.Command command) {
				// The listener gets the load command with the other two arguments null.
				listener.onGetMessageCmdCompleted(command, null, null);
			}
		});
	}

	/**
	 * The stored mails of the current account's folders.
	 */
	public ru.pelraro.mailbox.content.EntityManager getMessagesLoader() {
		// A new loader on each call, bound to the active login at call time.
		return new ru.pelraro.mailbox.content.EntityManager(getApplication(), getActiveLogin());
	}

	/**
	 * Reads a mail's link attachments again; the listener gets the command.
	 */
	public void refreshAttachLinks(AccessHolder holder, MailMessageContent content,
			ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Runs through executeCommand, so the listener hears on the main thread.
		executeCommand(new ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand(content), listener);
	}

	/**
	 * Looks the address up in the device's contacts; the listener gets the command.
	 */
	public void checkEmailInSystemAddressBook(String email, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Runs through executeCommand, so the listener hears on the main thread.
		executeCommand(new ru.pelraro.mailbox.cmd.CheckEmailInAddressBookCommand(getApplication(), email), listener);
	}

	public boolean areAllAccountsInAccountManager() {
		// False until the startup refresh completes, then whatever its RefreshCheck reported.
		return allAccountsInAccountManager;
	}

	/**
	 * The message and thread-representation caches are registered from what copy() returns for
	 * dataCache's object caches, so the ORM cache starts from that content.
	 */
	private class UiDataCache extends ru.pelraro.data.cache.ObservableObjectCache {

		public UiDataCache(CacheHandler handler) {
			super(handler);
			registerCache(MailMessage.class, new ru.pelraro.data.cache.ObjectCacheWrapper<>(
					(ru.pelraro.data.cache.MapObjectCache) CommonDataManager.this.dataCache.getMessagesCache().getObjectCache().copy()));
			registerCache(MailThreadRepresentation.class, new ru.pelraro.data.cache.ObjectCacheWrapper<>(
					(ru.pelraro.data.cache.MapObjectCache) CommonDataManager.this.dataCache.getThreadRepresentationsCache()
							.getObjectCache().copy()));
		}
	}

	/**
	 * Rewrites one operation against the given cache. A null result drops the operation from the
	 * batch.
	 */
	private interface CacheOperationHandler {

		<T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData);
	}

	private final class UiCacheHandler extends CacheHandler {

		private final Map<CacheHandler.CacheOperation, CacheOperationHandler> mOperationHandlers = new HashMap<>();

		private boolean isProfileClass(Class<?> gClass) {
			return gClass == MailboxProfile.class;
		}

		/**
		 * These operations are forwarded unchanged in handleMessage whatever the account state:
		 * CLEAR_ALL, INDEX_COPY, any profile operation and notification lock or unlock.
		 */
		private boolean isBlockedAlways(CacheHandler.Operation mb) {
			return mb.getType() == CacheHandler.CacheOperation.CLEAR_ALL ||
					mb.getType() == CacheHandler.CacheOperation.INDEX_COPY ||
					isProfileClass(mb.getEntityClass()) ||
					isLockOperation(mb);
		}

		private boolean isLockOperation(CacheHandler.Operation op) {
			return op.getType() == CacheHandler.CacheOperation.LOCK_NOTIFICATION ||
					op.getType() == CacheHandler.CacheOperation.UNLOCK_NOTIFICATION;
		}

		private boolean isAccountLocked(String login) {
			// True when the login is the active account according to MailboxContextHolder.
			return MailboxContextHolder.isAccountActive(getApplication(), login);
		}

		private String getAccountLogin(CacheHandler.Operation<?, ?> op) {
			// Defaults to the current login. Folder and message entries that carry a value use the
			// entity's own account name.
			String login = getCurrentLogin();
			ru.pelraro.data.cache.CacheEntry<?, ?> data = op.getEntry();
			if (data != null) {
				if (op.getEntityClass() == MailBoxFolder.class) {
					login = data.getValue() == null ? login : ((MailBoxFolder) data.getValue()).getAccountName();
				} else if (op.getEntityClass() == MailMessage.class) {
					login = data.getValue() == null ? login : ((MailMessage) data.getValue()).getAccountName();
				}
			}
			return login;
		}

		@Override
		public void handleMessage(Message msg) {
			// Account activity is looked up once per login per batch.
			Map<String, Boolean> accountsLockCache = new HashMap<>();
			@SuppressWarnings("unchecked")
			ArrayList<CacheHandler.Operation<?, ?>> ops = (ArrayList<CacheHandler.Operation<?, ?>>) msg.obj;
			ArrayList<CacheHandler.Operation<?, ?>> operationsForUi = new ArrayList<>();
			for (CacheHandler.Operation<?, ?> operation : ops) {
				String login = getAccountLogin(operation);
				if (!accountsLockCache.containsKey(login)) {
					accountsLockCache.put(login, isAccountLocked(login));
				}
				Boolean accountLocked = accountsLockCache.get(login);
				if (!accountLocked && !isBlockedAlways(operation)) {
					CacheOperationHandler operationHandler = mOperationHandlers.get(operation.getType());
					CacheHandler.Operation operationFromMainCache = operationHandler == null
							? null
							: operationHandler.apply(operation, getUiCache());
					if (operationFromMainCache != null) {
						operationsForUi.add(operationFromMainCache);
					}
					// The warning is logged for each rewritten operation, also when nothing is
					// forwarded for it.
					log.w("message to Ui Cache is blocked need remove from original cache: "
							+ (operation.getEntityClass() == null ? msg.what : operation.getEntityClass().getSimpleName())
							+ ", msg: " + msg.what);
					continue;
				}
				operationsForUi.add(operation);
			}
			msg.obj = operationsForUi;
			super.handleMessage(msg);
		}

		private UiCacheHandler(ru.pelraro.data.cache.CacheListener observerData) {
			super(observerData);
			mOperationHandlers.put(CacheHandler.CacheOperation.PUT, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					// The entry is removed under its id, and null drops the PUT from the batch.
					cacheForData.remove(op.getEntityClass(), op.getEntry().getId());
					return null;
				}
			});
			mOperationHandlers.put(CacheHandler.CacheOperation.REMOVE, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					return op;
				}
			});
			mOperationHandlers.put(CacheHandler.CacheOperation.CHANGE_ID, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					// The entry under the previous id is removed, and a REMOVE with no value is
					// forwarded for the new id.
					cacheForData.remove(op.getEntityClass(), op.getPreviousId());
					return new CacheHandler.Operation<>(CacheHandler.CacheOperation.REMOVE,
							new ru.pelraro.data.cache.CacheEntry<>(op.getEntry().getId(), null),
							op.getEntityClass());
				}
			});
			mOperationHandlers.put(CacheHandler.CacheOperation.CLEAR, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					return op;
				}
			});
			mOperationHandlers.put(CacheHandler.CacheOperation.CLEAR_ALL, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					return op;
				}
			});
			mOperationHandlers.put(CacheHandler.CacheOperation.UPDATE, new CacheOperationHandler() {
				@Override
				public <T, ID> CacheHandler.Operation<T, ID> apply(CacheHandler.Operation<T, ID> op, ObjectCache cacheForData) {
					// The entry is removed, and a REMOVE with no value replaces the UPDATE in the
					// batch.
					cacheForData.remove(op.getEntityClass(), op.getEntry().getId());
					return new CacheHandler.Operation<>(CacheHandler.CacheOperation.REMOVE,
							new ru.pelraro.data.cache.CacheEntry<>(op.getEntry().getId(), null),
							op.getEntityClass());
				}
			});

		}
	}

	/**
	 * Startup group, with commands added in this order: load logins (stored as cachedLogins),
	 * clear undo operations, install the UI cache as the ORM object cache, load folders for the
	 * current login if any, then the account refresh. isReady reports that last command's
	 * readiness.
	 */
	private static class RefreshCommand extends ru.pelraro.mailbox.cmd.CommandGroup implements RefreshCheck {

		private final CommonDataManager manager;
		private final ru.pelraro.mailbox.cmd.Command<?, ?> refreshAccounts;
		private final Context context;

		public RefreshCommand(CommonDataManager manager, ru.pelraro.data.cache.ObservableObjectCache uiCache,
				ru.pelraro.mailbox.cmd.Command<?, ?> refreshAccounts) {
			this.manager = manager;
			this.refreshAccounts = refreshAccounts;
			context = manager.getApplication();
			addCommand(new ru.pelraro.data.cmd.accounts.LoadLoginsCommand(context));
			addCommand(new ClearUndoOperations(context));
			addCommand(new SetObjectCacheCommand(new SetObjectCacheCommand.Params(manager, uiCache)));
			// Decided at construction, so the login must already be set; the constructor sets the
			// profile before startRefresh.
			if (manager.getCurrentLogin() != null) {
				addCommand(new LoadFolders(context, manager.getCurrentLogin()));
			}
			addCommand(refreshAccounts);
		}

		@Override
		public boolean isReady() {
			// The refreshAccounts command must implement RefreshCheck, or this cast throws
			// ClassCastException.
			return ((RefreshCheck) refreshAccounts).isReady();
		}

		@Override
		protected <R> R onExecuteCommand(ru.pelraro.mailbox.cmd.Command<?, R> command, ru.pelraro.mailbox.cmd.ExecutorSelector executor) {
			// Results pass through unchanged; a Set from LoadLoginsCommand is also stored on the
			// manager.
			final Object ret = super.onExecuteCommand(command, executor);
			if (command instanceof ru.pelraro.data.cmd.accounts.LoadLoginsCommand && ret instanceof Set) {
				manager.setCachedLogins((Set<String>) ret);
			}
			return (R) ret;
		}

		private static class SetObjectCacheCommand extends ru.pelraro.mailbox.cmd.Command<SetObjectCacheCommand.Params, CommandStatus> {

			public SetObjectCacheCommand(Params params) {
				super(params);
			}

			@Override
			protected ru.pelraro.mailbox.cmd.CodeExecutor selectCodeExecutor(ru.pelraro.mailbox.cmd.ExecutorSelector executors) {
				// Runs on the executor registered as "DATABASE".
				return executors.getExecutor("DATABASE");
			}

			void setCaches() throws SQLException {
				// Installs the same UI cache on all eight DAOs, so ORMLite looks their objects up
				// and stores them by id in that cache.
				final CommonDataManager commonDataManager = getParams().getManager();
				commonDataManager.getDao(MailBoxFolder.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(MailMessage.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(MailboxProfile.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(Filter.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(MailThreadRepresentation.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(MailThread.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(MetaThread.class).setObjectCache(getParams().getCache());
				commonDataManager.getDao(OrderItemImpl.class).setObjectCache(getParams().getCache());
			}

			@Override
			protected CommandStatus onExecute(ru.pelraro.mailbox.cmd.ExecutorSelector executors) {
				// A SQLException from setObjectCache gives ERROR. A failure inside getDao arrives
				// as an unchecked IllegalStateException and is not caught here.
				try {
					setCaches();
				} catch (SQLException e) {
					return new CommandStatus.ERROR<>();
				}
				return new CommandStatus.OK<>();
			}

			public static class Params {

				private final CommonDataManager manager;
				private final ru.pelraro.data.cache.ObservableObjectCache cache;

				public Params(CommonDataManager manager, ru.pelraro.data.cache.ObservableObjectCache cache) {
					this.manager = manager;
					this.cache = cache;
				}

				public ru.pelraro.data.cache.ObservableObjectCache getCache() {
					return cache;
				}

				public CommonDataManager getManager() {
					return manager;
				}
			}
		}
	}


	public interface RefreshCheck {
		/**
		 * True once the account refresh is ready; read after the startup refresh completes.
		 */
		boolean isReady();
	}

	// filters of the settings screens

	/**
	 * The account's filters as stored, in the service's order.
	 */
	public List<Filter> getFilters(String account) {
		try {
			// Queries the store directly, ordered by id ascending, with the account bound as a
			// SelectArg. A SQLException gives an empty list.
			return ru.pelraro.mailbox.content.MailContentProvider.<Filter, Integer>getDao(application, Filter.class).queryBuilder().orderBy("id", true)
					.where().eq(OrmContentProvider.COL_ACCOUNT, new com.j256.ormlite.stmt.SelectArg(account)).query();
		} catch (java.sql.SQLException e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Loads the account's filters from the mail service into the store; the listener hears the
	 * command's end.
	 */
	public void refreshFilters(ru.pelraro.logic.content.AccessProcessor processor, String account,
			ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// The processor argument is not passed on; only the account reaches the load command.
		executeCommand(new ru.pelraro.data.cmd.server.LoadFiltersCommand(application, account), listener);
	}

	public void saveFilter(String account, Filter filter, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Saves the filter for the account on the mail service; the listener hears on the main
		// thread.
		executeCommand(new ru.pelraro.data.cmd.server.SaveFilterCommand(application, account, filter), listener);
	}

	public void deleteFilters(String account, String[] ids, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Deletes the filters with these ids for the account in one command.
		executeCommand(new ru.pelraro.data.cmd.server.DeleteFiltersCommand(application, account, ids), listener);
	}

	public void requestSync(Account account, String authority, android.os.Bundle extras) {
		// Passes the arguments straight to ContentResolver.requestSync.
		ContentResolver.requestSync(account, authority, extras);
	}

	// folders of the settings screens

	/** The account's folders as stored, in the service's order. */
	public List<MailBoxFolder> getAccountFolders(String account) {
		try {
			// Queries the store directly, ordered by folder_index ascending, with the account
			// bound as a SelectArg. A SQLException gives an empty list.
			return ru.pelraro.mailbox.content.MailContentProvider.getFoldersDao(application).queryBuilder().orderBy("folder_index", true)
					.where().eq(OrmContentProvider.COL_ACCOUNT, new com.j256.ormlite.stmt.SelectArg(account)).query();
		} catch (java.sql.SQLException e) {
			return new ArrayList<>();
		}
	}

	/** Loads the account's folders from the mail service into the store. */
	public void loadFolders(String account, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		executeCommand(new ru.pelraro.data.cmd.server.LoadFoldersCommand(application, account), listener);
	}

	public void renameFolder(MailBoxFolder folder, String name, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Renames the folder under its own account and id.
		executeCommand(ru.pelraro.data.cmd.server.EditFolderCommand.rename(application, folder.getAccountName(), folder.getId(), name), listener);
	}

	public void createFolder(String account, String name, long parentId, ru.pelraro.mailbox.cmd.ExecutionListener listener) {
		// Creates the folder under parentId for the account.
		executeCommand(ru.pelraro.data.cmd.server.EditFolderCommand.create(application, account, name, parentId), listener);
	}
}
