package ru.pelraro.config;

import ru.pelraro.mailbox.content.Configuration;

/**
 * Hears of a new configuration.
 */
public interface ConfigurationListener {
    void onConfigurationUpdated(Configuration configuration);
}
