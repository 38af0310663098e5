package ru.pelraro.ui.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CompoundButton;

import park.hotm.email.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.SettingsLoader;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.push.PushComponent;

/**
 * Base of the notification settings: the push switch above the rows, which stores whether pushes
 * are on, and the push filters, loaded again whenever the observer hears they changed.
 */
public abstract class PushBaseSettingsActivity extends PreferenceActivity
        implements CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private CompoundButton pushSwitch;
    private PushFilterChangedObserver filtersObserver;

    private final SettingsLoader filtersGroup = new SettingsLoader() {
        @Override
        public void reload() {
            FilterAccessor accessor = CommonDataManager.from(PushBaseSettingsActivity.this).getPushFilterManager().getAccessor();
            if (accessor != null) {
                onFiltersLoaded(accessor);
            } else {
                onFiltersLoadingFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_settings);
        pushSwitch = (CompoundButton) findViewById(R.id.push_switch);
        filtersObserver = createFiltersChangedObserver();
        CommonDataManager.from(this).registerObserver(filtersObserver);
    }

    /** Shows the stored state on the switch and listens to it. */
    protected void initPushSwitch() {
        pushSwitch.setChecked(isPushEnabled());
        pushSwitch.setOnCheckedChangeListener(this);
    }

    public CompoundButton getPushSwitch() {
        return pushSwitch;
    }

    protected SettingsLoader getFiltersGroup() {
        return filtersGroup;
    }

    protected abstract PushFilterChangedObserver createFiltersChangedObserver();

    public abstract void onFiltersLoaded(FilterAccessor accessor);

    public abstract void onFiltersLoadingFailed();

    private PushComponent getPushComponent() {
        return ((MailApplication) getApplication()).getPushComponent();
    }

    protected boolean isPushEnabled() {
        return getPushComponent().isPushEnabled();
    }

    /** The program's pushes come through its own transport, which needs nothing of the device. */
    protected boolean isPushAvailable() {
        return true;
    }

    /** Stores the switch's state. */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        getPushComponent().setPushEnabled(isChecked);
    }

    /** After a change of the switch: the push service learns the apps that may notify. */
    protected void onPushEnabledChanged(boolean enabled) {
        getPushComponent().getPusherTransport().syncPortalAppsIfNeeded();
    }

    /** The switch shows another state than the stored one (changed elsewhere meanwhile). */
    protected boolean isPushScreenUpdateNeeded() {
        return pushSwitch.isChecked() != isPushEnabled();
    }

    /** Shows the stored state on the switch and the rows. */
    protected void updatePreferenceScreen(Preference pushScreen) {
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setChecked(isPushEnabled());
        pushSwitch.setOnCheckedChangeListener(this);
        pushScreen.setEnabled(isPushEnabled());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CommonDataManager.from(this).unregisterObserver(filtersObserver);
        super.onDestroy();
    }
}
