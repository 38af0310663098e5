/*
 * Runs the main mail screen: a mail list fragment and a folder drawer fragment are added once by
 * tag, alongside a mail view pane, a floating reply menu and a toolbar driven by an
 * ActionBarAnimator. The field actionBarConfiguration (STANDARD or META_THREADS) decides how the
 * home and back keys behave and which navigation icon is shown; it is saved into the instance
 * state and restored on recreation. Data manager listeners are added in onResume and removed in
 * onPause, and the drawer listener is added in onPostResume and removed in onStop, so callbacks
 * only arrive while the screen is in the foreground. Launch analytics and a "MessageList_View"
 * event are sent from onCreate and onNewIntent.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.nobu_games.android.view.web.MailWebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.MailListAdapter;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.fragments.mailbox.PermissionRequester;
import ru.pelraro.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorialFragment;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailbox.AccountSelectionListener;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DataManagerImpl;
import ru.pelraro.uikit.actionbar.ActionBarAnimator;
import ru.pelraro.uikit.actionbar.ActionBarAnimators;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SlideStackActivity")
public class SlideStackActivity extends TwoPanelActivity implements MailWebView.ActionModeListener, MailListAdapter.Listener,
		FloatingMenuFragment.Listener, PermissionRequester,
		DataManager.AccountsChangeListener, DataManager.LogoutLastAccountListener,
		DataManager.OnFolderNotExistsListener,
		AccountSelectionListener, ActionBarHost, FolderSelectionListener, HomeButtonListener, ToolbarHost, MailViewHost,
		EditModeTutorialHost
{

	/**
	 * One shared instance, because removeDrawerListener needs the same object that
	 * addDrawerListener received.
	 */
	@NonNull
	private final DrawerStateListener drawerListener = new DrawerStateListener();
	private static final Log logger = Log.getLog(SlideStackActivity.class);

	/**
	 * Created lazily by getActionBarAnimator and rebuilt on each action mode start and finish, so
	 * it targets either the action mode bar or the normal toolbar layout.
	 */
	private ActionBarAnimator actionBarHelper;
	private ActionBarAnimator.Callback actionBarCallbacks;
	private ExpandedDrawerLayout drawerLayout;
	private MailsFragment mailsFragment;
	private SnackbarUpdater snackbarUpdater;
	/**
	 * Defaults to STANDARD; only handleIntentActions switches it to META_THREADS, and
	 * resetActionBarConfiguration or resetToStandard switch it back.
	 */
	private ActionBarConfiguration actionBarConfiguration = ActionBarConfiguration.STANDARD;

	@Override
	@Analytics
	@UseCaseAnalytics
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.SlideStackActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack);
		// Restored right after the layout is set, so any later step that reads
		// actionBarConfiguration sees the saved mode rather than the default.
		restoreActionBarConfiguration(savedInstanceState);

		setupToolbar();
		// Fragments must exist before the snackbar updater and access event below, which is why
		// setupFragments runs its transactions synchronously.
		setupFragments();
		final ViewGroup coordinatorView = (ViewGroup) findViewById(R.id.coordinator_layout);
		this.snackbarUpdater = new SnackbarUpdater(coordinatorView, getLayoutInflater(), getContext());
		// The command keeps only a weak reference to this activity and runs on the executor named
		// "IPC".
		new SendAnalyticsCommand(this).execute(Locator.locate(this, RequestArbiter.class));
		performAccess(new ChangeAccountAccessEvent(getAccessHolder()));

		// A LinkedHashMap keeps the parameters in insertion order: fromPush, Thread, Folder_name.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("fromPush", String.valueOf(isLaunchFromPush()));
		final ThreadInfoProvider infoProvider = new ThreadInfoProvider(getApplicationContext());
		// getThreadPreference also sets the no-profile flag as a side effect, so it has to run
		// before isNoProfile is read on the next line.
		params.put("Thread", String.valueOf(infoProvider.getThreadPreference("")));
		boolean no_profile = infoProvider.isNoProfile();
		final FoldersFragment.FolderNameProvider folderInfoProvider = new FoldersFragment.FolderNameProvider();
		params.put("Folder_name", String.valueOf(folderInfoProvider.getFolderName(getCurrentFolderId())));
		final boolean is_local_folder = folderInfoProvider.isLocalFolder();
		// The event is skipped when there is no profile, when the folder is local, or when this
		// activity is a NullAnalyticsContext.
		if (!((Object) this instanceof NullAnalyticsContext) && !(no_profile || is_local_folder)) {
			AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
		}

		String actionEvent = "";
		if (!((Object) this instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(this).trackUseCase(MailListUseCase.SLIDESTACK_ONCREATE, actionEvent );
		}
	}

	/**
	 * With no saved state the field keeps its STANDARD default.
	 */
	private void restoreActionBarConfiguration(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			actionBarConfiguration = (ActionBarConfiguration) savedInstanceState
					.getSerializable("extra_action_bar_configuration");
		}
	}

	/**
	 * Sets the drawer frame width, then adds each fragment only if no fragment with its tag exists
	 * yet; after recreation the fragment manager has already restored them, so adding again would
	 * duplicate them. executePendingTransactions attaches both at once, so findFragmentByTag
	 * returns them immediately afterwards.
	 */
	private void setupFragments() {
		drawerLayout = (ExpandedDrawerLayout) findViewById(R.id.drawer_layout);
		final View folderChooserView = drawerLayout.findViewById(R.id.folders_fragment_frame);
		ViewGroup.LayoutParams params = folderChooserView.getLayoutParams();
		params.width = ExpandedDrawerLayout.getDrawerWidth(getApplicationContext());
		folderChooserView.setLayoutParams(params);

		if (getSupportFragmentManager().findFragmentByTag("navigation_drawer_mails") == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.mail_fragment_frame, new MailsFragment(), "navigation_drawer_mails").commit();
		}
		if (getSupportFragmentManager().findFragmentByTag("navigation_drawer_folders") == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.folders_fragment_frame, new FoldersFragment(), "navigation_drawer_folders").commit();
		}
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Removing first means repeated onPostResume calls never register the listener twice.
	 */
	private void registerDrawerListener() {
		unregisterDrawerListener();
		drawerLayout.addDrawerListener(drawerListener);
	}

	private void unregisterDrawerListener() {
		drawerLayout.removeDrawerListener(drawerListener);
	}

	/**
	 * Long titles are shortened in the middle, so both their start and their end stay visible.
	 */
	private void setupToolbar() {
		final CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		((TextView)toolbar.getTitleView()).setEllipsize(TextUtils.TruncateAt.MIDDLE);
	}

	/**
	 * Refreshes the toolbar animator and adds the data manager listeners that onPause removes,
	 * then falls back to STANDARD unless the current folder is a meta folder.
	 */
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.SlideStackActivity");
		super.onResume();
		getActionBarAnimator().refresh();
		getDataManager().addAccountsChangeListener(this);
		getDataManager().addOnFolderNotExistsListener(this);
		resetIfNotMetaFolder();
	}

	/**
	 * Keeps META_THREADS only while a meta folder is open; for any other folder the action bar
	 * returns to STANDARD.
	 */
	private void resetIfNotMetaFolder() {
		if (!MailBoxFolder.isMetaFolder(getCurrentFolderId())) {
			resetActionBarConfiguration();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("extra_action_bar_configuration", actionBarConfiguration);
	}

	/**
	 * A header counts as current only if the parent agrees, it belongs to the current account and
	 * folder, and the mail list already has an adapter.
	 */
	@Override
	protected boolean isHeaderActual(MailViewFragment.HeaderInfo<?> info) {
		return super.isHeaderActual(info) && isHeaderForCurrentFolder(info) && getMailsFragment().getMailsAdapter() != null;
	}

	@Override
	protected boolean isMailViewAvailable() {
		return super.isMailViewAvailable() && !getMailsFragment().isInEditMode();
	}

	/**
	 * The header's account name must equal the current profile's login; with no profile the login
	 * is null and the result is false. For a virtual folder any folder id matches, otherwise the
	 * ids must be equal: current folder 3 with a header from folder 5 gives false.
	 */
	public boolean isHeaderForCurrentFolder(MailViewFragment.HeaderInfo<?> info) {
		final MailboxProfile profile = getDataManager().getMailboxContext().getProfile();
		String login = profile == null ? null : profile.getLogin();
		final long folderId = getDataManager().getFolderId();
		return info.getAccountName() != null && info.getAccountName().equals(login) &&
				(MailBoxFolder.isVirtual(folderId) || info.getFolderId() == folderId);
	}

	private Long getCurrentFolderId() {
		return getDataManager().getFolderId();
	}

	@Nullable
	@Override
	protected ViewGroup getMailViewContainer() {
		return (ViewGroup) findViewById(R.id.mail_view_fragment_container);
	}

	@Nullable
	@Override
	protected RelativeLayoutPosition getRootContainer() {
		return (RelativeLayoutPosition) findViewById(R.id.container);
	}

	@Nullable
	@Override
	protected MailsAbstractFragment getMailsListFragment() {
		return mailsFragment;
	}

	@Nullable
	@Override
	protected FloatingMenuFragment createFloatingMenuFragment() {
		return new ReplyMessageMenuFragment();
	}

	@Nullable
	@Override
	protected ViewGroup getFloatingMenuContainer() {
		return (ViewGroup) findViewById(R.id.floating_menu_fragment_container);
	}

	/**
	 * Facebook-like and plus-one results go to the mails fragment first, and the parent handles
	 * every result afterwards.
	 */
	@Override
	protected void onRequestResult(RequestCode code, int resultCode, Intent data) {
		if (isSocialRequest(code) && mailsFragment != null) {
			mailsFragment.onRequestResult(code, resultCode, data);
		}
		super.onRequestResult(code, resultCode, data);
	}

	private boolean isSocialRequest(RequestCode code) {
		return code == RequestCode.FACEBOOK_LIKE || code == RequestCode.PLUS_ONE;
	}

	/**
	 * Caches the mails fragment once; later calls keep the first non-null instance found by tag.
	 */
	@Override
	public void onFragmentsAttached() {
		if (mailsFragment == null) {
			mailsFragment = getMailsFragment();
		}
		super.onFragmentsAttached();
	}

	@Override
	public boolean isMetaThreadsMode() {
		return actionBarConfiguration == ActionBarConfiguration.META_THREADS;
	}

	/**
	 * Only a RESULT_OK whose request code maps to an EntityAction counts as an entity action
	 * result.
	 */
	@Override
	protected boolean isEntityActionResult(RequestCode code, int resultCode, Intent data) {
		return resultCode == RESULT_OK && EntityAction.from(code) != null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDataManager().removeAccountsChangeListener(this);
		getDataManager().removeOnFolderNotExistsListener(this);
	}

	/**
	 * Pairs with the registration in onPostResume.
	 */
	@Override
	protected void onStop() {
		releaseDrawerListener();
		super.onStop();
	}

	/**
	 * setIntent comes before handleIntent, so the intent handling that reads getIntent sees the
	 * new intent. Unlike onCreate, this event has no Thread parameter and no no-profile check.
	 */
	@Override
	@Analytics
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
		performAccess(new ChangeAccountAccessEvent(getAccessHolder()));

		Map<String, String> params = new LinkedHashMap<>();
		params.put("fromPush", String.valueOf(this.isLaunchFromPush()));
		final FoldersFragment.FolderNameProvider folderInfoProvider = new FoldersFragment.FolderNameProvider();
		params.put("Folder_name", String.valueOf(folderInfoProvider.getFolderName(getCurrentFolderId())));
		final boolean is_local_folder = folderInfoProvider.isLocalFolder();
		if (!((Object) this instanceof NullAnalyticsContext) && !(is_local_folder)) {
			AnalyticsTracker.from(this).trackEvent("MessageList_View", params);
		}
	}


	/**
	 * For a meta-thread intent the folder id comes from "extra_meta_thread_folder" (0 if absent).
	 * The mode is set before openFolder so the folder change already happens in META_THREADS. The
	 * intent is then replaced with a plain one, so handling it again does not re-enter meta mode.
	 */
	@Override
	protected void handleIntentActions() throws AccessibilityException {
		if (isMetaThreadIntent(getIntent())) {
			long folderId = getIntent().getLongExtra("extra_meta_thread_folder", 0);
			actionBarConfiguration = ActionBarConfiguration.META_THREADS;
			openFolder(folderId);
			actionBarConfiguration.configureActionBar(this);
			setIntent(new Intent(this, SlideStackActivity.class));
		} else {
			super.handleIntentActions();
		}
	}

	private boolean isMetaThreadIntent(@NonNull Intent intent) {
		return getString(R.string.action_open_meta_thread_folder).equals(intent.getAction());
	}

	/**
	 * Closes the drawer and returns to STANDARD before switching folders, so a meta-thread mode
	 * never carries over to a folder picked by the user.
	 */
	@Override
	public void onFolderSelected(Long folderId) {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
		resetActionBarConfiguration();
		openFolder(folderId);
	}

	/**
	 * The data manager stores the folder id first, so onFolderChanged and everything it triggers
	 * read the new folder.
	 */
	private void openFolder(long folderId) {
		getDataManager().setFolderId(folderId);
		onFolderChanged();
	}

	@Override
	protected void onFolderChanged() {
		super.onFolderChanged();
		getActionBarAnimator().setVisible(true, false);
	}

	/**
	 * Looks the fragment up by tag on each call; before setupFragments has run it returns null.
	 */
	MailsFragment getMailsFragment() {
		return (MailsFragment) getSupportFragmentManager().findFragmentByTag("navigation_drawer_mails");
	}

	/**
	 * The event sets the account and then resets the folder id to 0; the drawer's folder list is
	 * refreshed only when the drawer is open.
	 */
	@Override
	public void onAccountSelected(MailboxProfile profile) {
		performAccess(new SetAccountFolderEvent(this, profile));
		onFolderChanged();
		refreshFoldersIfDrawerOpen();
	}


	@Override
	public void openMail(String arguments) {
		super.openMail(arguments);
		getActionBarAnimator().setVisible(true, hasMailViewFragment());
	}

	@Override
	public void collapseFloatingMenu() {
		FloatingMenuFragment replyMenu = getFloatingMenuFragment();
		if (replyMenu != null) {
			replyMenu.collapse();
		}
	}

	/**
	 * Built on first use for the normal toolbar layout; action mode callbacks replace it later.
	 */
	@Override
	public ActionBarAnimator getActionBarAnimator() {
		if (actionBarHelper == null) {
			actionBarHelper = createActionBarHelper(false);
		}
		return actionBarHelper;
	}

	/**
	 * Action mode targets the action_mode_bar view, and otherwise toolbar_layout; the settings
	 * decide whether animation is enabled.
	 */
	private ActionBarAnimator createActionBarHelper(boolean actionMode) {
		int actionBarContainerId = actionMode ? ru.pelraro.libverify.R.id.action_mode_bar : R.id.toolbar_layout;
		return ActionBarAnimators.create(findViewById(R.id.container), findViewById(actionBarContainerId),
				BaseSettingsActivity.isActionBarAnimationEnabled(this));
	}

	/**
	 * Created once and reused.
	 */
	@Override
	public ActionBarAnimator.Callback getActionBarCallback() {
		if (actionBarCallbacks == null) {
			actionBarCallbacks = new ToolbarVisibilityCallback();
		}
		return actionBarCallbacks;
	}

	/**
	 * In META_THREADS the given drawable is ignored and the up arrow is shown instead.
	 */
	public void setNavigationIcon(Drawable drawable) {
		actionBarConfiguration.setNavigationIcon(this, drawable);
	}

	/**
	 * Entering meta-thread mode hides the mail list, ends any web text selection and hides the
	 * reply menu. Reply stays available unless the current mail sits in the outbox, and a null
	 * header counts as available. The tablet toolbar collapses and the options menu is rebuilt for
	 * the new mode.
	 */
	@Override
	public void onMetaThreadModeChanged(boolean isMetaThread) {
		super.onMetaThreadModeChanged(isMetaThread);
		setMailsListVisible(!isMetaThread);
		MailViewFragment fragment = getMailViewFragment();
		if (fragment != null && isMetaThread) {
			fragment.finishWebActionMode();
		}
		FloatingMenuFragment replyMenu = getFloatingMenuFragment();
		if (replyMenu != null) {
			if (isMetaThread) {
				replyMenu.hide();
			}
			MailViewFragment.HeaderInfo<?> mailInfo = getCurrentHeaderInfo();
			boolean visible = mailInfo == null || !MailBoxFolder.isOutbox(mailInfo.getFolderId());
			replyMenu.setReplyAvailable(visible);
		}
		if (isMetaThread) {
			getActionBarAnimator().setVisible(true, hasMailViewFragment());
		}
		getTabletLandscapeToolbar().setExpanded(!isMetaThread);
		getSupportActionBar().invalidateOptionsMenu();
	}

	/**
	 * Same view id as the CustomToolbar cast in setupToolbar, read here as the tablet landscape
	 * subclass.
	 */
	public CustomTabletLandscapeToolbar getTabletLandscapeToolbar() {
		return (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
	}

	private boolean hasMailViewFragment() {
		return getMailViewFragment() != null;
	}

	/**
	 * Only rebuilds the options menu; the index and count are not used here.
	 */
	@Override
	public void onMailPositionChanged(int currentMailIndex, int mailsCount) {
		getSupportActionBar().invalidateOptionsMenu();
	}

	/**
	 * Closes list edit mode, hides the toolbar and points the animator at the action mode bar.
	 * INVISIBLE rather than GONE keeps the toolbar's layout space, so content does not jump.
	 */
	@Override
	public void onActionModeStarted() {
		getMailsFragment().closeEditMode();
		findViewById(R.id.toolbar_layout).setVisibility(View.INVISIBLE);
		actionBarHelper = createActionBarHelper(true);
		FloatingMenuFragment replyMenu = getFloatingMenuFragment();
		if (replyMenu != null) {
			replyMenu.refresh();
		}
		getMailViewFragment().initContainerListeners();
	}

	/**
	 * Undoes onActionModeStarted: the toolbar is shown again and the animator targets the toolbar
	 * layout.
	 */
	@Override
	public void onActionModeFinished() {
		findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
		actionBarHelper = createActionBarHelper(false);
		FloatingMenuFragment replyMenu = getFloatingMenuFragment();
		if (replyMenu != null) {
			replyMenu.refresh();
		}
		getMailViewFragment().initContainerListeners();
	}

	/**
	 * The mail view container serves as anchor while a mail is shown; otherwise the mail list's
	 * view is used, and the result is null when that fragment is missing.
	 */
	@Override
	public View getAnchorView() {
		View view;
		if (isMailViewShown()) {
			view = getMailViewContainer();
		} else {
			MailsFragment mailsFragment = getMailsFragment();
			view = mailsFragment == null ? null : mailsFragment.getView();
		}
		return view;
	}

	/**
	 * Each reply action does nothing when no mail view fragment exists.
	 */
	@Override
	public void onReplyClicked() {
		if (getMailViewFragment() != null) {
			getMailViewFragment().reply();
		}
	}

	@Override
	public void onReplyAllClicked() {
		if (getMailViewFragment() != null) {
			getMailViewFragment().replyAll();
		}
	}

	@Override
	public void onForwardClicked() {
		if (getMailViewFragment() != null) {
			getMailViewFragment().forward();
		}
	}

	/**
	 * Restarts at the splash screen with the logged-out login and closes this screen.
	 */
	@Override
	public void onLogout(MailboxProfile account) {
		SplashScreenActivity.startWithLogin(this, account.getLogin());
		finish();
	}

	/**
	 * Finds the drawer by id rather than through the field, so it is safe to call before
	 * setupFragments has assigned drawerLayout.
	 */
	public void closeDrawerIfOpen() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.closeDrawer(Gravity.LEFT);
		}
	}

	/**
	 * Registered after resume and removed in onStop.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		registerDrawerListener();
	}

	public void releaseDrawerListener() {
		unregisterDrawerListener();
	}

	@Override
	public void onAccountLoggedIn(@NonNull MailboxProfile account) {
		resetActionBarConfiguration();
		refreshFoldersIfDrawerOpen();
	}

	/**
	 * The folder list is refreshed only while the drawer is open.
	 */
	private void refreshFoldersIfDrawerOpen() {
		if (isDrawerOpen()) {
			((FoldersFragment) findFragmentByTag("navigation_drawer_folders")).refreshFolders();
		}
	}

	@Override
	public void onAccountLoggedOut(@NonNull MailboxProfile account) {
		resetActionBarConfiguration();
	}

	/**
	 * Sets the field before configureActionBar, because the mail list's updateActionBar reads the
	 * new mode.
	 */
	private void resetActionBarConfiguration() {
		actionBarConfiguration = ActionBarConfiguration.STANDARD;
		actionBarConfiguration.configureActionBar(this);
	}

	/**
	 * A missing folder drops back to STANDARD and reloads the screen for whatever folder the data
	 * manager now holds.
	 */
	@Override
	public void onFolderNotExists() {
		resetActionBarConfiguration();
		onFolderChanged();
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else if (isMailViewOpened()) {
			closeMailView();
		} else {
			// A missing mail list fragment skips straight to the action bar mode check.
			MailsAbstractFragment mailsAbstractFragment = (MailsAbstractFragment) findFragmentByTag("navigation_drawer_mails");
			// Order of back handling: open drawer, open mail, then the mails fragment, then the action
			// bar mode (META_THREADS returns to STANDARD), and only then the default.
			if ((mailsAbstractFragment == null || !mailsAbstractFragment.onBackPressed()) && !actionBarConfiguration.onBackPressed(this)) {
				super.onBackPressed();
			}
		}
	}


	/**
	 * The menu key toggles the drawer and is always consumed; it is detected through
	 * event.getKeyCode rather than the keyCode argument.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			onHomeButtonPressed();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isMailViewOpened() {
		return getMailViewFragment() != null;
	}

	/**
	 * The parent handles the change first, then the mail list is told about it.
	 */
	@Override
	protected void onCurrentMailChanged(MailViewFragment.HeaderInfo currentMail) {
		super.onCurrentMailChanged(currentMail);
		getMailsFragment().onCurrentMailChanged(currentMail);
	}

	/**
	 * In META_THREADS the home button returns to STANDARD and folder 0; in STANDARD it toggles the
	 * drawer.
	 */
	@Override
	public void onHomeButtonPressed() {
		if (!actionBarConfiguration.onHomePressed(this)) { // Do action for specific configuration
			toggleDrawer(); // Do standard action
		}
	}

	@Override
	public boolean isMailViewVisible() {
		return isMailViewShown();
	}

	/**
	 * Returns the toolbar's minimum height from resources, not its measured height.
	 */
	@Override
	public int getToolbarHeight() {
		Resources resources = getResources();
		return resources.getDimensionPixelSize(R.dimen.toolbar_min_height);
	}

	/**
	 * Does nothing unless the activity is resumed. The drawer is unlocked first so openDrawer and
	 * closeDrawer work even if it was locked, and the folders fragment is prepared after the open
	 * call.
	 */
	private void toggleDrawer() {
		if (isActivityResumed()) {
			boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			if (drawerOpen) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				drawerLayout.openDrawer(Gravity.LEFT);
				((FoldersFragment) getSupportFragmentManager().findFragmentByTag("navigation_drawer_folders")).prepareToOpen();
			}
		}
	}

	/**
	 * Cancelling login for a non-zero folder falls back to folder 0; cancelling it for folder 0
	 * moves to the next account, and the parent runs in both cases.
	 */
	@Override
	public void onFolderLoginCancelled(MailBoxFolder currentFolder) {
		if (currentFolder.getId() != 0) {
			getDataManager().setFolderId(0L);
		} else {
			switchToNextAccount();
		}
		super.onFolderLoginCancelled(currentFolder);
	}

	/**
	 * With no further profile the screen finishes.
	 */
	private void switchToNextAccount() {
		// Requires the data manager to be a DataManagerImpl, or this cast throws.
		final DataManagerImpl dataManagerImpl = (DataManagerImpl) getDataManager();
		MailboxProfile nextProfile = dataManagerImpl.getNextMailboxProfile();
		if (nextProfile != null) {
			getDataManager().setAccount(nextProfile);
		} else {
			finish();
		}
	}

	/**
	 * The drawer is closed only when the activity is resumed and the drawer is open. The tutorial
	 * replaces the content of R.id.container under the tag "EDIT_MODE_TUTORIAL", which is the tag
	 * updateEditModeTutorial looks for.
	 */
	@Override
	public void showEditModeTutorial(EditModeTutorialView.AvatarsParams params) {
		if (isActivityResumed() && isDrawerOpen()) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
		Fragment oytFragment = new EditModeTutorialFragment();
		Bundle args = new Bundle();
		args.putParcelable("avatar_params", params);
		oytFragment.setArguments(args);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, oytFragment, "EDIT_MODE_TUTORIAL")
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.commit();
	}

	private boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Does nothing when no tutorial is shown.
	 */
	@Override
	public void updateEditModeTutorial(EditModeTutorialView.AvatarsParams params) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("EDIT_MODE_TUTORIAL");
		if (fragment != null) {
			((EditModeTutorialFragment) fragment).updateAvatarsParams(params);
		}
	}

	/**
	 * Stores the title as the toolbar view's tag, not as its displayed text.
	 */
	@Override
	public void setToolbarTag(String title) {
		View view = findViewById(R.id.toolbar);
		if (view != null) {
			view.setTag(title);
		}
	}

	/**
	 * Without a cached mail list the request is shown as a snackbar and reported as handled.
	 */
	@Override
	public boolean handleAccessRequest(MailboxAccessRequest request) {
		boolean isRequestHandled;
		if (mailsFragment != null) {
			isRequestHandled = mailsFragment.handleAccessRequest(request);
		} else {
			snackbarUpdater.show(request);
			isRequestHandled = true;
		}
		return isRequestHandled;
	}

	/**
	 * Read from a boolean resource, so the answer can differ by device configuration.
	 */
	public static boolean hasTwoPanes(Resources resources) {
		return resources.getBoolean(R.bool.has_two_panes);
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.SlideStackActivity");
		super.onStart();
	}

	/**
	 * On open, both fragments are notified, the action bar is shown and the folder list is
	 * refreshed; on close, the folders fragment is notified and its state reset. Slide and state
	 * changes are ignored.
	 */
	private class DrawerStateListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			FoldersFragment foldersFragment = (FoldersFragment) findFragmentByTag("navigation_drawer_folders");
			foldersFragment.onDrawerOpened();
			MailsAbstractFragment mailsAbstractFragment = getMailsListFragment();
			if (mailsAbstractFragment != null) {
				mailsAbstractFragment.onDrawerOpened();
			}
			getActionBarAnimator().setVisible(true, hasMailViewFragment());
			foldersFragment.refreshFolders();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			FoldersFragment foldersFragment = (FoldersFragment) findFragmentByTag("navigation_drawer_folders");
			foldersFragment.onDrawerClosed();
			foldersFragment.resetState();
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}

	/**
	 * Holds the activity weakly, so a pending command does not keep a finished activity alive; if
	 * the activity is already collected, nothing is reported and null is returned.
	 */
	private static class SendAnalyticsCommand extends Command<Void, Object> {
		private WeakReference<Activity> activityRef;

		public SendAnalyticsCommand(Activity activity) {
			super(null);
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		@NonNull
		protected CodeExecutor selectCodeExecutor(ExecutorSelector context) {
			return context.getExecutor("IPC");
		}

		@Override
		protected Object onExecute(ExecutorSelector context) {
			return this.sendAnalytics(context);
		}

		protected Void sendAnalytics(ExecutorSelector context) {
			Activity activity = this.activityRef.get();
			if (activity != null) {
				AnalyticsManager.reportLaunch(activity);
			}
			return null;
		}
	}

	/**
	 * Resets the folder id to 0 both after the account is set and when the sign-in button is
	 * clicked, so the new account opens on folder 0.
	 */
	private static class SetAccountFolderEvent extends SetAccountEvent<SlideStackActivity> {
		private static final long serialVersionUID = -4559533904620414283L;

		public SetAccountFolderEvent(SlideStackActivity activity, MailboxProfile profile) {
			super(activity, null, profile);
		}

		@Override
		public void access(AccessProcessor holder) throws AccessibilityException {
			super.access(holder);
			getDataManager().setFolderId(0L);
		}

		@Override
		public void onSignInButtonClick() {
			super.onSignInButtonClick();
			getDataManager().setFolderId(0L);
		}
	}

	/**
	 * The second argument is true only when the first is true and a mail view fragment exists.
	 */
	public class ToolbarVisibilityCallback extends ActionBarAnimator.SimpleCallback {
		@Override
		public void onVisibilityChanged(boolean isMetaThread) {
			getActionBarAnimator().setVisible(isMetaThread, isMetaThread && hasMailViewFragment());
		}
	}

	/**
	 * getThreadPreference returns "" and sets noProfile when the data manager, mailbox context or
	 * profile is null; otherwise it returns "true" or "false" from the thread setting. isNoProfile
	 * reflects only the last getThreadPreference call and is false before the first one.
	 */
	static class ThreadInfoProvider {

		private final Context appContext;
		private boolean noProfile;

		ThreadInfoProvider(Context context) {
			// Stores the application context, so the provider never holds an activity.
			appContext = context.getApplicationContext();
		}

		public String getThreadPreference(String multipleThreads) {
			MailboxProfile profile = null;
			final CommonDataManager dataManager = CommonDataManager.from(appContext);
			MailboxContext mailboxContext;
			if (dataManager == null || (mailboxContext = dataManager.getMailboxContext()) == null
					|| (profile = mailboxContext.getProfile()) == null) {
				noProfile = true;
			} else {
				noProfile = false;
			}
			return noProfile ? "" : String.valueOf(ThreadPreferenceActivity.isThreadsEnabled(appContext, profile));
		}

		public boolean isNoProfile() {
			return noProfile;
		}
	}

	/**
	 * Each mode decides its navigation icon and whether it consumes home and back. STANDARD
	 * consumes neither, so home toggles the drawer and back uses the default handling;
	 * META_THREADS consumes both and returns to STANDARD. Being an enum, it can be stored directly
	 * with putSerializable.
	 */
	private enum ActionBarConfiguration {
		STANDARD() {
			@Override
			void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable) {
				setActionBarNavigationIcon(activity, drawable);
			}

			@Override
			boolean onHomePressed(@NonNull SlideStackActivity activity) {
				return false;
			}

			@Override
			boolean onBackPressed(@NonNull SlideStackActivity activity) {
				return false;
			}
		},

		META_THREADS() {
			@Override
			void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable) {
				Drawable upIcon = AppCompatResources.getDrawable(activity, R.drawable.ic_action_up_normal);
				setActionBarNavigationIcon(activity, upIcon);
			}

			@Override
			boolean onHomePressed(@NonNull SlideStackActivity activity) {
				resetToStandard(activity);
				return true;
			}

			@Override
			boolean onBackPressed(@NonNull SlideStackActivity activity) {
				resetToStandard(activity);
				return true;
			}

			// Sets STANDARD before opening folder 0, so the folder change and updateActionBar both
			// run in standard mode.
			private void resetToStandard(@NonNull SlideStackActivity activity) {
				activity.actionBarConfiguration = ActionBarConfiguration.STANDARD;
				activity.openFolder(0L);
				configureActionBar(activity);
			}
		};

		abstract void setNavigationIcon(@NonNull SlideStackActivity activity, @Nullable Drawable drawable);

		abstract boolean onHomePressed(@NonNull SlideStackActivity activity);

		abstract boolean onBackPressed(@NonNull SlideStackActivity activity);

		/**
		 * Asks the mail list to rebuild its action bar; nothing happens if the list fragment is
		 * not attached.
		 */
		void configureActionBar(@NonNull SlideStackActivity activity) {
			MailsAbstractFragment mailsFragment = activity.getMailsListFragment();
			if (mailsFragment != null) {
				mailsFragment.updateActionBar();
			}
		}

		/**
		 * Assumes the view with id toolbar is a Toolbar; a null drawable is passed through
		 * unchanged.
		 */
		protected void setActionBarNavigationIcon(@NonNull Activity activity, @Nullable Drawable drawable) {
			((Toolbar) activity.findViewById(R.id.toolbar)).setNavigationIcon(drawable);
		}
	}

}
