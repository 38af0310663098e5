package ru.pelraro.fragments.settings;

/**
 * A settings source that can read its settings again.
 */
public interface SettingsLoader {

    void reload();
}
