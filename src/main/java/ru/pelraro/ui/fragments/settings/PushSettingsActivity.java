/*
 * Builds the push notification settings screen from an XML preference tree, then trims it: when
 * shouldUseSystemSound is true it drops the in-app sound, vibration and do-not-disturb rows, and
 * otherwise it drops the row that opens system settings. Each start rebuilds a block of per-app
 * rows for portal apps that support notifications. Feature flags and channel state decide whether
 * each row is a plain checkbox, an active row or an inactive row. Each stop asks the push
 * transport to sync portal apps. Choosing a sound previews it through one shared MediaPlayer that
 * stopSoundPlayback resets before every new source, and custom files come from a file browser
 * reached through a storage permission check.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.filemanager.types.FileTypes;
import ru.pelraro.logic.analytics.PushStateAnalytics;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.portal.app.adapter.PortalApp;
import ru.pelraro.portal.app.adapter.PortalAppInfo;
import ru.pelraro.portal.app.adapter.notifications.NotificationSettingsLocator;
import ru.pelraro.portal.app.adapter.settings.AppNotificationSettings;
import ru.pelraro.portalkit.MailAppIds;
import ru.pelraro.portalkit.apps.AppsRegistry;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.settings.notifications.portal.PortalAppNotificationsActivity;
import ru.pelraro.ui.portal.InternalPortalApp;
import ru.pelraro.uikit.snackbar.SnackbarBuilder;
import ru.pelraro.util.DelayedTaskScheduler;
import ru.pelraro.util.snackbar.SnackbarProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationSound;
import ru.pelraro.utils.FileNameUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.PortalFeatures;
import ru.pelraro.utils.ScreenUtils;

@LogConfig(logLevel = Level.D, logTag = "PushSettingsActivity")
public class PushSettingsActivity extends PushBaseSettingsActivity {

	/**
	 * One player is reused for every preview; it is created in initSoundPlayer and released in
	 * onDestroy, and it must be reset through stopSoundPlayback before each new data source.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Located at the end of onCreate and used only by playSoundUri to schedule the preview
	 * timeout.
	 */
	private DelayedTaskScheduler scheduler;
	/**
	 * Holds the header and per-app rows added by addAppPreferences, so refreshPushPreferences can
	 * remove exactly these rows before adding them again.
	 */
	private final Collection<Preference> portalPreferences = new ArrayList<>();

	/**
	 * The stop task for a file preview; stopSoundPlayback cancels it so an older timeout cannot
	 * cut off a newer preview.
	 */
	private DelayedTaskScheduler.Task pendingTimeout;
	private static final Log log = Log.getLog(PushSettingsActivity.class);
	/**
	 * Fixed once in onCreate; it decides which rows are removed and which analytics source string
	 * getAnalyticsSource returns.
	 */
	private boolean useSystemSound;
	/**
	 * Set by onFiltersLoaded and handed to the filter settings screen as an intent extra.
	 */
	private FilterAccessor filterAccessor;

	/**
	 * A single instance, also called directly from onActivityResult after a file is picked.
	 */
	private final PushSoundPreferenceListener soundChangeListener = new PushSoundPreferenceListener();

	/**
	 * Previews the chosen sound and stores the value itself; onPreferenceChange returns false so
	 * the framework never stores newValue, which lets a failed file choice be replaced by the
	 * default sound.
	 */
	private class PushSoundPreferenceListener implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue arrives as the enum name string; valueOf throws for any string that is not
			// a Sound name.
			NotificationSound.Sound newPushSound = NotificationSound.Sound.valueOf((String) newValue);
			if (newPushSound == NotificationSound.Sound.FILE) {
				NotificationSound mailSdkNotificationSound = new NotificationSound();
				// When the file cannot be set as a source, a message is shown and the default
				// sound is previewed and stored instead of FILE.
				if (!playSoundUri(newPushSound)) {
					getSnackbarBuilder().setMessageRes(R.string.push_sound_file_not_found).show();
					newPushSound = mailSdkNotificationSound.getDefaultSound(PushSettingsActivity.this);
					playRawSound(newPushSound);
				}

			} else if (newPushSound != NotificationSound.Sound.EMPTY) {
				playRawSound((newPushSound));
			} else {
				stopSoundPlayback();
			}
			final NotificationSoundPreference pushSoundPreference = (NotificationSoundPreference) findPreference("push_sound");
			// Stores the possibly substituted value; for example, FILE becomes the default sound
			// when the file could not be played.
			pushSoundPreference.setValue(newPushSound.toString());
			return false;
		}

		private boolean playSoundUri(final NotificationSound.Sound newPushSound) {
			NotificationSound mailSdkNotificationSound = new NotificationSound();
			// reset puts the player back in the idle state, where setDataSource is allowed.
			stopSoundPlayback();
			try {
				mediaPlayer.setDataSource(getApplicationContext(), mailSdkNotificationSound.getSoundUri(PushSettingsActivity.this, newPushSound));
				PushSettingsActivity.this.startSoundPlayback();
				// File previews stop themselves after 10 000 ms, while raw previews in
				// playRawSound have no timeout.
				pendingTimeout = scheduler.schedule(10_000L, new Runnable() {
					@Override
					public void run() {
						stopSoundPlayback();
					}
				});
				// True only when the source was set and prepare and start did not throw.
				return true;
			} catch (IOException e) {
				log.d("Cannot set media player data source", e);
				return false;
			}
		}

		/**
		 * Plays a bundled raw resource for the given sound after stopping any current preview.
		 */
		private void playRawSound(final NotificationSound.Sound sound) {
			try {
				stopSoundPlayback();
				AssetFileDescriptor afd = getResources().openRawResourceFd(sound.getRawId());
				if (afd != null) {
					try {
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						// The descriptor is closed right after setDataSource; MediaPlayer lets the
						// caller close it once that call returns.
						afd.close();
					}
					PushSettingsActivity.this.startSoundPlayback();
				}
			} catch (IOException e) {
				// Any IOException from opening, setting the source or preparing is only logged;
				// the row keeps the chosen value without a preview.
				log.e("pushSoundPreference changed", e);
			}
		}
	}

	/**
	 * The order of steps matters: unwanted rows are removed first, so the null-checking listener
	 * setup only finds rows still present, and the filters row is set up synchronously with the
	 * manager's current accessor.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.push_preference);
		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("push");
		useSystemSound = shouldUseSystemSound();
		if (useSystemSound) {
			removeSoundPreferences(preferenceScreen);
		} else {
			removeSystemSettingPreference(preferenceScreen);
		}
		onFiltersLoaded(CommonDataManager.from(this).getPushFilterManager().getAccessor());
		initPushSwitch();
		setupSoundChangeListener();
		setupSystemSettingClick();
		setupAnalyticsListeners();
		initSoundPlayer();
		// Located last; it is first needed only when a file preview starts from a preference
		// change.
		scheduler = Locator.from(this).locate(DelayedTaskScheduler.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the portal app rows on every start, so state changed on other screens shows on
		// return.
		refreshPushPreferences();
		MailAppDependencies.analytics(getApplicationContext()).sendSettingsNotificationsAnalyticEvent(getAnalyticsSource());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on each stop, so changes made on this screen reach the push transport when the user
		// leaves.
		syncPortalApps();
	}

	private void applyAppInfo(PortalApp app, Preference preference) {
		preference.setTitle(app.getTitle());
		preference.setIcon(app.getIcon());
	}

	private void bindDisabledPreference(PortalApp app, PortalAppNotificationsDisabledPreference disabledPreference) {
		applyAppInfo(app, disabledPreference);
		final String disabledSubtitle = getString(R.string.portal_app_enable_notifications_subtitle);
		// On wide screens, line breaks in the subtitle become spaces so it runs as one line.
		disabledPreference.setSubtitle(ScreenUtils.isWideScreen(this) ? disabledSubtitle.replace('\n', ' ') : disabledSubtitle);
		disabledPreference.setActionButtonTextResource(R.string.portal_app_enable_notifications_button);
	}

	private void syncPortalApps() {
		((MailApplication)getApplication()).getPushComponent().getPusherTransport().syncPortalAppsIfNeeded();
	}

	/**
	 * Builds the row for an app whose channel is active. Apps with their own categories, and the
	 * mail app, open a dedicated screen; other apps show a checkbox seeded from
	 * isActiveChannelEnabled.
	 */
	private Preference addActivePreference(final PortalApp app, final PreferenceScreen preferenceScreen) {
		final AppNotificationSettings appNotificationsSettings = NotificationSettingsLocator.getSettings();
		final String appId = app.getId();
		final MailAppAnalytics mailAppAnalytics = MailAppDependencies.analytics(this);
		final MailCheckboxPreference checkboxPreference = new MailCheckboxPreference(this);
		applyAppInfo(app, checkboxPreference);
		if (isAppNotificationsAvailable(app)) {
			checkboxPreference.setCheckboxVisible(false);
			checkboxPreference.setOnPreferenceClickListener(preference -> this.openPortalAppSettings(appId, mailAppAnalytics, preference));
		} else {
			checkboxPreference.setCheckboxVisible(true);
			checkboxPreference.setChecked(appNotificationsSettings.isActiveChannelEnabled(appId));
			checkboxPreference.setOnPreferenceClickListener(preference -> {
				// Reads the checked state at click time, stores it for the app and reports enable
				// or disable to analytics.
				boolean enabled = checkboxPreference.isChecked();
				log.i("Preference checkbox clicked for app " + appId + ", is checked: " + enabled);
				appNotificationsSettings.setEnabled(appId, enabled);
				if (enabled) {
					mailAppAnalytics.onPortalNotificationPreferenceEnabled(appId);
				} else {
					mailAppAnalytics.onPortalNotificationPreferenceDisabled(appId);
				}
				return true;
			});
		}
		log.i("Active preference for app " + appId + " has been shown");
		preferenceScreen.addPreference(checkboxPreference);
		return checkboxPreference;
	}

	/**
	 * Builds the row used when the redesign flag is off. Unlike addActivePreference, the checkbox
	 * is seeded from isEnabled and saved through a change listener, and every row reports itself
	 * as shown with true.
	 */
	private Preference addCheckboxPreference(PortalApp app, PreferenceScreen preferenceScreen) {
		final String appId = app.getId();
		final MailAppAnalytics mailAppAnalytics = MailAppDependencies.analytics(this);
		final AppNotificationSettings appNotificationsSettings = NotificationSettingsLocator.getSettings();
		final MailCheckboxPreference checkboxPreference = new MailCheckboxPreference(this);
		applyAppInfo(app, checkboxPreference);
		if (isAppNotificationsAvailable(app)) {
			checkboxPreference.setCheckboxVisible(false);
			checkboxPreference.setOnPreferenceClickListener(preference -> openPortalAppSettingsFromCheckbox(appId, mailAppAnalytics, preference));
		} else {
			checkboxPreference.setCheckboxVisible(true);
			checkboxPreference.setChecked(appNotificationsSettings.isEnabled(appId));
			// newValue is the new checked state as a Boolean; returning true lets the checkbox
			// keep it.
			checkboxPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				Boolean enabled = (Boolean) newValue;
				appNotificationsSettings.setEnabled(appId, enabled);
				log.i("Checkbox change for app "+ appId +", new value: "+ newValue);
				if (enabled) {
					mailAppAnalytics.onPortalNotificationPreferenceEnabled(appId);
				} else {
					mailAppAnalytics.onPortalNotificationPreferenceDisabled(appId);
				}
				return true;
			});
		}
		log.i("Preference for app " + appId + " has been shown");
		preferenceScreen.addPreference(checkboxPreference);
		mailAppAnalytics.onPortalNotificationPreferenceShown(appId, true);
		return checkboxPreference;
	}

	/**
	 * Reports the click and opens the per-app notifications screen; returning true marks the click
	 * as handled.
	 */
	private boolean openPortalAppSettings(String appId, MailAppAnalytics mailAppAnalytics, Preference preference) {
		log.i("Preference clicked for app " + appId);
		mailAppAnalytics.onPortalNotificationPreferenceClicked(appId);
		startActivity(PortalAppNotificationsActivity.createIntent(this, appId));
		return true;
	}

	/**
	 * Does the same as openPortalAppSettings for rows built by addCheckboxPreference.
	 */
	private boolean openPortalAppSettingsFromCheckbox(String appId, MailAppAnalytics mailAppAnalytics, Preference preference) {
		log.i("Preference clicked for app " + appId);
		mailAppAnalytics.onPortalNotificationPreferenceClicked(appId);
		startActivity(PortalAppNotificationsActivity.createIntent(this, appId));
		return true;
	}

	/**
	 * Reports the shown event with the channel state first, then builds an active or an inactive
	 * row from that state.
	 */
	private Preference addPreferenceForApp(final PortalApp app, PreferenceScreen preferenceScreen) {
		final MailAppAnalytics mailAppAnalytics = MailAppDependencies.analytics(this);
		final AppNotificationSettings appNotificationsSettings = NotificationSettingsLocator.getSettings();
		final String appId = app.getId();
		if (appNotificationsSettings.isChannelActive(appId)) {
			mailAppAnalytics.onPortalNotificationPreferenceShown(appId, true);
			return addActivePreference(app, preferenceScreen);
		} else {
			mailAppAnalytics.onPortalNotificationPreferenceShown(appId, false);
			return addInactivePreference(app, preferenceScreen);
		}
	}

	/**
	 * The checkbox is visible only for apps without their own categories that are not the mail
	 * app; tapping the row leads to system settings.
	 */
	private Preference addInactivePreference(final PortalApp app, PreferenceScreen preferenceScreen) {
		final String appId = app.getId();
		final MailAppAnalytics mailAppAnalytics = MailAppDependencies.analytics(this);
		final PortalAppNotificationsDisabledPreference disabledPreference = new PortalAppNotificationsDisabledPreference(this);
		bindDisabledPreference(app, disabledPreference);
		disabledPreference.setCheckboxVisible(!isAppNotificationsAvailable(app));
		disabledPreference.setOnPreferenceClickListener(
				preference -> onInactiveAppClicked(appId, mailAppAnalytics, preference));
		log.i("Inactive preference for app " + appId + " has been shown");
		preferenceScreen.addPreference(disabledPreference);
		return disabledPreference;
	}

	/**
	 * When notifications are on for the whole app, this app's channel page opens; when they are
	 * off app-wide, the app-level notification page opens instead.
	 */
	private boolean onInactiveAppClicked(String appId, MailAppAnalytics mailAppAnalytics, Preference preference) {
		if (areNotificationsEnabled()) {
			openChannelSettings(appId);
		} else {
			openAppNotificationSettings();
		}
		log.i("Preference clicked for app " + appId + ", opening channel system settings");

		mailAppAnalytics.onInactivePortalNotificationPreferenceClicked(appId);
		return true;
	}

	/**
	 * The app id is mapped to its notification channel id, and the system screen receives both the
	 * package name and that channel id.
	 */
	private void openChannelSettings(String appId) {
		String channelId = NotificationSettingsLocator.getSettings().getChannelId(appId);
		//noinspection InlinedApi
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
		startActivity(intent);
	}

	private void openAppNotificationSettings() {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(intent);
	}

	/**
	 * Returns without adding anything when the app menu feature is off, leaving portalPreferences
	 * empty; otherwise it adds the header and then one row per available app.
	 */
	private void addAppPreferences(PreferenceScreen preferenceScreen) {
		if (!PortalFeatures.isAppMenuSupported()) {
			return;
		}
		Preference headerPreference = addAppsHeader(preferenceScreen);
		portalPreferences.add(headerPreference);
		for (PortalApp app : getAvailableApps()) {
			// The redesign flag picks the row builder for every app alike.
			Preference preference = PortalFeatures.isAppNotificationsRedesignEnabled() ? addPreferenceForApp(app, preferenceScreen) : addCheckboxPreference(app, preferenceScreen);
			portalPreferences.add(preference);
		}
	}

	private Preference addAppsHeader(PreferenceScreen preferenceScreen) {
		PortalAppsHeaderPreference header = new PortalAppsHeaderPreference(this);
		header.setTopMargin(getResources().getDimensionPixelSize(R.dimen.push_settings_activity_portal_apps_margin));
		preferenceScreen.addPreference(header);
		return header;
	}

	/**
	 * The returned string is sent with the notifications analytics event on each start.
	 */
	private String getAnalyticsSource() {
		if (useSystemSound) {
			return "system";
		} else {
			return "app";
		}
	}

	/**
	 * Opens the browser for files rather than only folders, filtered by SoundFileFilter, with one
	 * selection; the result returns to onActivityResult under GET_SOUND_FILE.
	 */
	private void openSoundFilePicker() {
		Intent extBrowserIntent = new Intent(PushSettingsActivity.this, MailFileBrowserActivity.class);
		extBrowserIntent.putExtra("extra_only_folder", false);
		extBrowserIntent.putExtra("extra_file_filter", new SoundFileFilter());
		extBrowserIntent.putExtra("EXT_SELECTION_COUNT", 1);
		startActivityForResult(extBrowserIntent, RequestCode.GET_SOUND_FILE.id());
	}

	/**
	 * On API 23 and above the storage permission is checked at runtime: if it is held, the picker
	 * opens at once; otherwise it is requested and onRequestPermissionsResult opens the picker
	 * later. Below API 23 the picker opens directly.
	 */
	public void requestStoragePermission() {
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.M) {
			List<Permission> permissions = new ArrayList<Permission>();
			permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
			try {
				new PermissionAccess(this, permissions).check();
				openSoundFilePicker();
			} catch (PermissionAccess.PermissionException ignored) {
				requestPermissions(Permission.permissionsToNames(this, permissions), RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
			}
		} else {
			openSoundFilePicker();
		}
	}

	/**
	 * A missing NotificationManager counts as notifications disabled.
	 */
	private boolean areNotificationsEnabled() {
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		return notificationManager != null && notificationManager.areNotificationsEnabled();
	}

	/**
	 * Keeps registry entries that are not InternalPortalApp and whose id the notification settings
	 * support; every registry value is cast to PortalApp.
	 */
	private Collection<PortalApp> getAvailableApps() {
		final Map<?, ?> apps = AppsRegistry.getInstance().getApps();
		final AppNotificationSettings appNotificationsSettings = NotificationSettingsLocator.getSettings();
		final List<PortalApp> availableApps = new ArrayList<>();
		for (final Object value : apps.values()) {
			final PortalAppInfo app = (PortalApp) value;
			if (!(app instanceof InternalPortalApp)) {
				if (appNotificationsSettings.isSupported(app.getId())) {
					availableApps.add((PortalApp) app);
				}
			}
		}
		return availableApps;
	}

	/**
	 * Serializable because it travels to the file browser as an Intent extra. Directories pass so
	 * the user can browse into folders, and files pass only with an audio extension.
	 */
	private static class SoundFileFilter implements FileFilter, Serializable {
		private static final long serialVersionUID = -2541780129283031281L;

		@Override
		public boolean accept(File fileOrFolder) {
			final String extension = FileNameUtils.getExtension(fileOrFolder.getName());
			return fileOrFolder.isDirectory() || FileTypes.isAudioExtension(extension);
		}
	}

	// Apps with their own notification categories, and the mail app itself, open a separate settings screen
	private boolean isAppNotificationsAvailable(final PortalApp app) {
		return !app.getNotifications().getCategories().isEmpty() || isMailApp(app);
	}

	private void initSoundPlayer() {
		mediaPlayer = new MediaPlayer();
		// STREAM_RING makes previews follow the ringer volume.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
	}

	/**
	 * prepare runs synchronously and blocks until the source is ready; its IOException goes to the
	 * caller.
	 */
	private void startSoundPlayback() throws IOException {
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * Summaries refresh on every resume, but the whole screen is rebuilt only when
	 * isPushScreenUpdateNeeded says so.
	 */
	private void refreshPreferences() {
		updateSummaries();
		if (isPushScreenUpdateNeeded()) {
			updatePreferenceScreen(findPreference("push"));
		}
	}

	/**
	 * Reads the disturb mode from the default shared preferences and falls back to SILENT when
	 * none is stored; a stored string that is not a PushDisturbMode name makes valueOf throw.
	 */
	public static BaseSettingsActivity.PushDisturbMode getPushDisturbMode(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return BaseSettingsActivity.PushDisturbMode.valueOf(preferences.getString(BaseSettingsActivity.PREF_PUSH_DISTURB_MODE, BaseSettingsActivity.PushDisturbMode.SILENT.toString()));
	}

	private SnackbarBuilder getSnackbarBuilder() {
		return SnackbarProvider.from(getApplicationContext()).getSnackbars().builder(this);
	}

	@Override
	protected PushFilterChangedObserver createFiltersChangedObserver() {
		return PushFilterChangedObserver.createGroupFiltersChangeObserver(getFiltersGroup());
	}

	/**
	 * Removes the rows added by the previous call before adding them again, so repeated starts do
	 * not duplicate them.
	 */
	private void refreshPushPreferences() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("push");
		for (Preference preference : portalPreferences) {
			preferenceScreen.removePreference(preference);
		}
		portalPreferences.clear();
		addAppPreferences(preferenceScreen);
	}

	private void removeSoundPreferences(PreferenceScreen preferenceScreen) {
		removePreferenceByKey(preferenceScreen, "push_sound");
		removePreferenceByKey(preferenceScreen, "push_vibration");
		removePreferenceByKey(preferenceScreen, "push_dont_disturb");
	}

	/**
	 * Missing keys are ignored, so removing a row that is already gone does nothing.
	 */
	private void removePreferenceByKey(PreferenceScreen preferenceScreen, String key) {
		final Preference preference = preferenceScreen.findPreference(key);
		if (preference != null) {
			preferenceScreen.removePreference(preference);
		}
	}

	private void removeSystemSettingPreference(PreferenceScreen preferenceScreen) {
		removePreferenceByKey(preferenceScreen, "push_system_setting");
	}

	/**
	 * Can run when nothing plays: it stops only a playing player, cancels any pending timeout and
	 * always resets, so the player is left idle and ready for a new source.
	 */
	private void stopSoundPlayback() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (pendingTimeout != null) {
			pendingTimeout.cancel();
		}
		mediaPlayer.reset();
	}

	private void setClickListener(String preferenceKey, Preference.OnPreferenceClickListener listener) {
		Preference preference = findPreference(preferenceKey);
		if (preference != null) {
			preference.setOnPreferenceClickListener(listener);
		}
	}

	protected void setupSoundChangeListener() {
		Preference pushSoundPreference = findPreference("push_sound");
		if (pushSoundPreference != null) {
			pushSoundPreference.setOnPreferenceChangeListener(soundChangeListener);
		}
	}

	/**
	 * Updates the disturb summary from shared preferences, then notifies the root adapter so every
	 * row redraws with its current summary.
	 */
	private void updateSummaries() {
		Preference pushDontDisturb = findPreference("push_dont_disturb");
		if (pushDontDisturb != null) {
			SharedPreferences sharedPreferences = this.getPreferenceScreen()
					.getSharedPreferences();
			pushDontDisturb.setSummary(BaseSettingsActivity.getDisturbModeSummary(sharedPreferences, this));
		}

		((BaseAdapter) ((PreferenceScreen) findPreference("push")).getRootAdapter())
				.notifyDataSetChanged();
	}

	/**
	 * Enabling or disabling the root push screen greys out all of its rows together.
	 */
	private void setPushEnabled(boolean enabled) {
		Preference rootPreference = findPreference("push");
		rootPreference.setEnabled(enabled);
	}

	/**
	 * The summary shows whether filtering is enabled, and the row's intent carries the accessor to
	 * PushFilterSettingsActivity.
	 */
	private void setupFiltersPreference() {
		PreferenceScreen root = getPreferenceScreen();
		Preference filtersPreference = root.findPreference("push_filtration_screen");
		filtersPreference.setSummary(BaseSettingsActivity.getEnabledSummary(filterAccessor.isEnabled(), this));
		Intent intent = new Intent(this, PushFilterSettingsActivity.class);
		intent.putExtra("filters", filterAccessor);
		filtersPreference.setIntent(intent);
	}

	/**
	 * Each listener only reports analytics and returns false, so default click handling, such as
	 * opening a dialog or the filter intent, still runs.
	 */
	private void setupAnalyticsListeners() {
		setClickListener("push_sound", new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MailAppDependencies.analytics(getApplicationContext())
						.notificationsAction("Sound");
				return false;
			}
		});
		setClickListener("push_vibration", new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MailAppDependencies.analytics(getApplicationContext())
						.notificationsAction("Vibration");
				return false;
			}
		});
		Preference filtersPreference = findPreference("push_filtration_screen");
		filtersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MailAppDependencies.analytics(getApplicationContext())
						.notificationsAction("Filter");
				return false;
			}
		});
	}

	private void setupSystemSettingClick() {
		setClickListener("push_system_setting", new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only on API 26 and above does the click open app notification settings; below
				// that it only returns false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					openAppNotificationSettings();
				}
				return false;
			}
		});
	}

	/**
	 * Offline, or with push unavailable, the switch is flipped back with a message and nothing
	 * else changes. Otherwise the root screen's enabled state follows the switch before the base
	 * class, the push state change and analytics run.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!NetworkUtils.hasInternetConnection(getApplicationContext())) {
			getPushSwitch().setChecked(!isChecked);
			BaseSettingsActivity.showNoNetworkMessage(this);
			return;
		}
		if (!isPushAvailable()) {
			getPushSwitch().setChecked(!isChecked);
			BaseSettingsActivity.showPushUnavailableMessage(getApplicationContext());
			return;
		}
		findPreference("push").setEnabled(isChecked);
		super.onCheckedChanged(buttonView, isChecked);
		onPushEnabledChanged(isChecked);
		PushStateAnalytics analytics = Locator.from(this).locate(PushStateAnalytics.class);
		if (isChecked) {
			analytics.onPushEnabled();
		} else {
			analytics.onPushDisabled();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the disturb-mode keys refresh summaries; all other keys are ignored.
		switch (key) {
			case "push_dont_disturb":
			case "push_border_from":
			case "push_border_to":
				updateSummaries();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping first also cancels a pending timeout; after release the player is no longer
		// usable.
		stopSoundPlayback();
		mediaPlayer.release();
	}

	@Override
	public void onFiltersLoaded(FilterAccessor accessor) {
		this.filterAccessor = accessor;
		setupFiltersPreference();
	}

	@Override
	public void onFiltersLoadingFailed() {
		getSnackbarBuilder().setMessageRes(R.string.error_loading_push_filters).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshPreferences();
		setPushEnabled(isPushEnabled());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful sound-file result is handled here; every result is still passed to
		// super.
		if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.GET_SOUND_FILE.id()) {
			ArrayList<String> values = data.getStringArrayListExtra("EXT_FILE_SET");
			if (!values.isEmpty()) {
				// Only the first path is used, because the browser was asked for one selection.
				String filePath = values.get(0);
				File soundFile = new File(filePath);
				NotificationSound mailSdkPushSound = new NotificationSound();
				// Checks run in order: the file check, then size, then whether it can be played.
				// The first failure shows a message and leaves the current sound unchanged, and so
				// does a false result from setSoundFile.
				if (!mailSdkPushSound.verifySoundFile(soundFile)) {
					getSnackbarBuilder().setMessageRes(R.string.push_sound_file_not_found).show();
				} else if (!mailSdkPushSound.verifySoundSize(soundFile)) {
					// The message template is filled with the argument 1.
					String errorMessage = String.format(getString(R.string.push_sound_unsupported_size), 1);
					getSnackbarBuilder().setMessageText(errorMessage).show();
				} else if (!mailSdkPushSound.verifyCanBePlayed(this, soundFile)) {
					getSnackbarBuilder().setMessageRes(R.string.push_sound_file_not_found).show();

				} else if (mailSdkPushSound.setSoundFile(this, soundFile)) {
					NotificationSoundPreference pushSoundPreference = (NotificationSoundPreference) findPreference("push_sound");
					final String soundValue = NotificationSound.Sound.FILE.toString();
					// The listener then previews the file, or stores the default sound instead if
					// the file cannot be played.
					pushSoundPreference.setValue(soundValue);
					//react to change
					soundChangeListener.onPreferenceChange(pushSoundPreference, soundValue);
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Handles only single-permission results and does not check requestCode; the picker opens
		// when the result is 0, which is PackageManager.PERMISSION_GRANTED.
		if (permissions.length != 1) {
			return;
		}
		String permissionName = Permission.WRITE_EXTERNAL_STORAGE.getName();
		if (permissionName.equals(permissions[0])) {
			if (grantResults[0] == 0) {
				openSoundFilePicker();
			}
		}
	}


	/**
	 * True when the app id equals the mail app id from MailAppIds.
	 */
	private boolean isMailApp(final PortalAppInfo app) {
		return MailAppIds.Companion.getMailAppId().equals(app.getId());
	}

	/**
	 * True only when the redesign flag is on and Build.MANUFACTURER matches none of the configured
	 * names. For example, flag on with a listed manufacturer gives false, so the sound rows stay;
	 * flag off gives false whatever the list holds.
	 */
	private boolean shouldUseSystemSound() {
		Configuration.Manufacturer manufacturer = new Configuration.Manufacturer(Build.MANUFACTURER);
		for (Configuration.Manufacturer manufacturersWithSystemDefaultSound : Locator.from(this).locate(ConfigProvider.class).getConfiguration().getSystemSoundManufacturers()) {
			if (manufacturersWithSystemDefaultSound.getName().equals(manufacturer.getName())
					&& PortalFeatures.isAppNotificationsRedesignEnabled()) {
				return false;
			}
		}
		return PortalFeatures.isAppNotificationsRedesignEnabled();
	}
}
