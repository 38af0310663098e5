package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The image setting as the reader left it in the preferences (pref "load_images"; pictures load
 * by themselves unless it is turned off).
 */
public class ImageLoadingPreferences implements ImageLoadingSettings {

    public static final String PREF_LOAD_IMAGES = "load_images";

    private final SharedPreferences preferences;

    public ImageLoadingPreferences(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
    }

    @Override
    public boolean isAutoLoadEnabled() {
        return preferences.getBoolean(PREF_LOAD_IMAGES, true);
    }
}
