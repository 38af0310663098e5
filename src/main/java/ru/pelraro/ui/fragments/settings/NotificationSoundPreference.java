package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import ru.pelraro.util.push.NotificationSound;

/**
 * The list of notification sounds; its values are the names of NotificationSound.Sound and the
 * summary is the chosen sound's title.
 */
public class NotificationSoundPreference extends ListPreference {

    public NotificationSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        NotificationSound.Sound[] sounds = NotificationSound.Sound.values();
        CharSequence[] titles = new CharSequence[sounds.length];
        CharSequence[] values = new CharSequence[sounds.length];
        for (int i = 0; i < sounds.length; i++) {
            titles[i] = context.getString(sounds[i].getTitleId());
            values[i] = sounds[i].toString();
        }
        setEntries(titles);
        setEntryValues(values);
        setDefaultValue(new NotificationSound().getDefaultSound(context).toString());
    }

    /**
     * "From a file" opens the file picker of the notification settings instead; the picked file
     * sets the sound when it comes back.
     */
    @Override
    protected boolean callChangeListener(Object newValue) {
        if (NotificationSound.Sound.FILE.toString().equals(newValue) && getContext() instanceof PushSettingsActivity) {
            ((PushSettingsActivity) getContext()).requestStoragePermission();
            return false;
        }
        return super.callChangeListener(newValue);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }
}
