/*
 * Drives the app's preference screens under Robolectric and checks what each does when its rows
 * are used: the push switch and its network check, the notification sound preview and file picker,
 * the do-not-disturb row, the per-account IMAP save-sent checkbox, the PIN check in front of
 * protection settings, and the developer URL suggestions. setUp gives each media player one fixed
 * media answer and records players in the order they are created, so the sound tests can reach the
 * preview player as players.get(0). Tests that add accounts first wait for CommonDataManager to
 * finish initializing and drain the main looper, and only then register and sign in the accounts.
 */
package ru.pelraro.ui.fragments.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.fragments.settings.pin.PinCheckActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.settings.application.ApplicationSettingsActivity;
import ru.pelraro.ui.fragments.settings.appearance.AppearanceSettingsActivity;
import ru.pelraro.ui.fragments.settings.information.InformationSettingsActivity;
import ru.pelraro.ui.fragments.settings.mailbox.MailSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens as the manifest declares them, on the application the program starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Application the activities run in, read again before each test.
     */
    private Application app;
    /**
     * Filled by the create listener in creation order; JUnit builds a new test instance per test,
     * so each test starts with an empty list.
     */
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info for a data source before it can prepare or play; this
        // provider answers for any source with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps a handle on each player the screen creates, because the preview player is
        // otherwise unreachable from the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Runs the tasks queued on the main looper now, so posted work is done before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushSwitchTurnsTheRowsOnAndOffAndFlipsBackWithoutNetwork() {
        // On a fresh install the switch starts checked and the "push" rows are enabled.
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        Preference rows = activity.findPreference("push");
        assertTrue(activity.getPushSwitch().isChecked());
        assertTrue(rows.isEnabled());

        // Turning the switch off disables the rows and is stored, since a newly built
        // PushComponent reads push as disabled.
        activity.getPushSwitch().setChecked(false);
        assertFalse(rows.isEnabled());
        assertFalse(new ru.pelraro.push.PushComponent(app).isPushEnabled());

        // With no active network, turning push on is refused: the switch flips back, the rows stay
        // disabled, push stays off in storage and a no_network toast is shown.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.getPushSwitch().setChecked(true);
        assertFalse(activity.getPushSwitch().isChecked());
        assertFalse(rows.isEnabled());
        assertFalse(new ru.pelraro.push.PushComponent(app).isPushEnabled());
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingASoundPreviewsItAndNoSoundStopsIt() {
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        NotificationSoundPreference sound = (NotificationSoundPreference) activity.findPreference("push_sound");

        // The listener is called directly, as the row would on a choice; the framework does not
        // store a value on this path, so the value check shows the listener stores the choice
        // itself and starts the preview on the first created player.
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "DEFAULT");
        android.media.MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals("DEFAULT", sound.getValue());

        // "EMPTY" stops the same player and is stored like any other choice.
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "EMPTY");
        assertFalse(player.isPlaying());
        assertEquals("EMPTY", sound.getValue());
    }

    @Test
    public void aMissingOrTooLargeSoundFileIsRefusedAndAPlayableOneIsTaken() throws Exception {
        // With the storage permission already granted, requestStoragePermission goes straight to
        // the file browser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        NotificationSoundPreference sound = (NotificationSoundPreference) activity.findPreference("push_sound");
        ShadowActivity shadow = shadowOf(activity);

        activity.requestStoragePermission();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(MailFileBrowserActivity.class.getName(), picker.getComponent().getClassName());
        // The same picker intent is answered three times; a path that does not exist is refused
        // with the file-not-found toast.
        pick(shadow, picker, new File(app.getFilesDir(), "missing.mp3"));
        assertEquals(app.getString(R.string.push_sound_file_not_found), ShadowToast.getTextOfLatestToast());

        // A file of 1024 * 1024 + 1 bytes, one byte over 1 MiB, is refused with the size toast
        // formatted with 1, and the stored value stays "DEFAULT".
        File large = new File(app.getFilesDir(), "large.mp3");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(1024 * 1024 + 1);
        }
        pick(shadow, picker, large);
        assertEquals(app.getString(R.string.push_sound_unsupported_size, 1), ShadowToast.getTextOfLatestToast());
        assertEquals("DEFAULT", sound.getValue());

        // A 1000-byte file is accepted: the value becomes "FILE" and the first player created in
        // this test is playing.
        File small = new File(app.getFilesDir(), "small.mp3");
        try (RandomAccessFile file = new RandomAccessFile(small, "rw")) {
            file.setLength(1000);
        }
        pick(shadow, picker, small);
        assertEquals("FILE", sound.getValue());
        assertTrue(players.get(0).isPlaying());
    }

    /**
     * Builds the RESULT_OK data the file browser returns: a string list holding one path under
     * "EXT_FILE_SET".
     */
    private static void pick(ShadowActivity shadow, Intent picker, File file) {
        ArrayList<String> files = new ArrayList<>();
        files.add(file.getPath());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", files));
    }

    @Test
    public void doNotDisturbModeIsReadUnderTheKeyItsRowWrites() {
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        // With nothing stored yet, getPushDisturbMode reads SILENT.
        assertEquals(BaseSettingsActivity.PushDisturbMode.SILENT, PushSettingsActivity.getPushDisturbMode(app));

        ListPreference dontDisturb = (ListPreference) activity.findPreference("push_dont_disturb");
        // setValue stores the choice under the row's own key, so getPushDisturbMode reading
        // NO_PUSH proves both use the same key; the summary then begins with that mode's label.
        dontDisturb.setValue("NO_PUSH");
        assertEquals(BaseSettingsActivity.PushDisturbMode.NO_PUSH, PushSettingsActivity.getPushDisturbMode(app));
        assertTrue(dontDisturb.getSummary().toString().startsWith(app.getString(R.string.push_disturb_mode_no_push)));
    }

    @Test
    public void imapSaveSentCheckboxIsShownForImapAccountsAndReadBack() {
        // Account setup needs CommonDataManager ready and the main looper drained first.
        CommonDataManager.from(app).awaitInitialization();
        idle();
        // Two accounts differing only in transport_type: only the "IMAP" one gets a row, so the
        // screen holds exactly one preference and the "HTTP" login has none.
        addAccount("imap@example.org", "IMAP");
        addAccount("web@example.org", "HTTP");

        SentMsgImapSettingsActivity activity = Robolectric.buildActivity(SentMsgImapSettingsActivity.class).setup().get();
        PreferenceScreen root = activity.getPreferenceScreen();
        assertEquals(1, root.getPreferenceCount());
        assertNull(activity.findPreference(SentMsgImapSettingsActivity.buildPreferenceKey("web@example.org")));
        CheckBoxPreference saveSent = (CheckBoxPreference) activity.findPreference(SentMsgImapSettingsActivity.buildPreferenceKey("imap@example.org"));
        // The checkbox starts checked, and isSaveSentEnabled agrees for that login.
        assertTrue(saveSent.isChecked());
        assertTrue(SentMsgImapSettingsActivity.isSaveSentEnabled(app, "imap@example.org"));

        // Calling the listener does not change the box, so setChecked follows it; afterwards the
        // IMAP login reads false, while the other login, never stored, still reads true.
        saveSent.getOnPreferenceChangeListener().onPreferenceChange(saveSent, false);
        saveSent.setChecked(false);
        assertFalse(SentMsgImapSettingsActivity.isSaveSentEnabled(app, "imap@example.org"));
        assertTrue(SentMsgImapSettingsActivity.isSaveSentEnabled(app, "web@example.org"));
    }

    /**
     * Registers a system account of type "DEFAULT" with the given transport, then signs in the
     * profile CommonDataManager resolves for that login.
     */
    private void addAccount(String login, String transport) {
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        userData.putString("transport_type", transport);
        AccountManager.get(app).addAccountExplicitly(new Account(login, "park.hotm.email.app"), "pw", userData);
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.signIn(dataManager.getProfile(login));
    }

    @Test
    public void settingsScreensOpenWithTheirPreferences() {
        // Each screen hosts a PreferenceFragment in fragment_container; the assertion message
        // names the screen whose fragment came up empty.
        for (Class<? extends Activity> screen : new Class[] {SecuritySettingsActivity.class, AppearanceSettingsActivity.class,
                InformationSettingsActivity.class, MailSettingsActivity.class, ApplicationSettingsActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(screen.getSimpleName(), fragment.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @Test
    public void protectionSettingsOpenOnlyAfterTheRightPin() {
        // Stores an enabled PIN of "1234" before the screen opens, so the protection row has to
        // ask for it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pin_protection_enabled", true).putString("pin_code", "1234").commit();
        ApplicationSettingsActivity activity = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference protection = fragment.findPreference("protection");
        protection.getOnPreferenceClickListener().onPreferenceClick(protection);

        // The click starts PinCheckActivity for a result; reading the plain started-activity queue
        // as well removes that same start from it, so the later null check sees only starts caused
        // by the returned results.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals(PinCheckActivity.class.getName(), check.intent.getComponent().getClassName());
        assertEquals(RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id(), check.requestCode);

        // The check screen is built from the very intent the settings screen sent; a wrong PIN
        // leaves it open, while the stored PIN sets RESULT_OK.
        PinCheckActivity pinCheck = Robolectric.buildActivity(PinCheckActivity.class, check.intent).setup().get();
        ((EditText) pinCheck.findViewById(R.id.pin)).setText("1111");
        pinCheck.findViewById(R.id.pin_ok).performClick();
        assertFalse(pinCheck.isFinishing());
        ((EditText) pinCheck.findViewById(R.id.pin)).setText("1234");
        pinCheck.findViewById(R.id.pin_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pinCheck).getResultCode());

        // A cancelled result starts nothing; only RESULT_OK under the same intent opens
        // ProtectionSettingsActivity.
        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertEquals(ProtectionSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void developerUrlFieldSuggestsItsList() {
        // The URL field's suggestions hold one entry per item of test_urls and show from the first
        // typed character, and a long click empties the field.
        DeveloperSettingsActivity activity = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        AutoCompleteEditTextPreference url = (AutoCompleteEditTextPreference) activity.findPreference("mail_api_host");
        AutoCompleteTextView field = (AutoCompleteTextView) url.getEditText();
        assertNotNull(field.getAdapter());
        assertEquals(app.getResources().getStringArray(R.array.test_urls).length, field.getAdapter().getCount());
        assertEquals(1, field.getThreshold());
        field.setText("abc");
        field.performLongClick();
        assertEquals("", field.getText().toString());
    }
}
