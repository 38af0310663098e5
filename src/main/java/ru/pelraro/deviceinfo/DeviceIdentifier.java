/*
 * Returns the system's Android id when it is non-empty; otherwise it falls back to a random UUID
 * that is created on the first such call and saved in the default preferences, so later calls
 * return the same value.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * This device's id: the system's Android id, else one made once and kept in the preferences.
 */
public class DeviceIdentifier {

    private static final String PREF_DEVICE_ID = "device_id";

    public String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply saves in the background; the new id is returned at once either way.
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }
}
