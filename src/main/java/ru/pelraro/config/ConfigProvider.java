/*
 * Reads the Configuration once, from the context's resources when constructed, and hands out that
 * same object; from finds the shared provider through the Locator.
 */
package ru.pelraro.config;

import android.content.Context;

import ru.pelraro.utils.Locator;

/**
 * Hands out the program's configuration.
 */
public class ConfigProvider {

    private final Configuration configuration;

    public ConfigProvider(Context context) {
        this.configuration = new Configuration(context.getResources());
    }

    public static ConfigProvider from(Context context) {
        return Locator.from(context).locate(ConfigProvider.class);
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
