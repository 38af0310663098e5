package ru.pelraro.config;

import ru.pelraro.mailbox.content.Configuration;

/**
 * Observes the configuration for a screen: updates reach the listener only while one is attached
 * (between onAttach and onDetach), so the observer can stay registered for the screen's life.
 */
public class DetachableConfigurationObserver implements ConfigurationListener {

    private ConfigurationListener listener;

    public void onAttach(ConfigurationListener listener) {
        this.listener = listener;
    }

    public void onDetach() {
        listener = null;
    }

    @Override
    public void onConfigurationUpdated(Configuration configuration) {
        ConfigurationListener current = listener;
        if (current != null) {
            current.onConfigurationUpdated(configuration);
        }
    }
}
