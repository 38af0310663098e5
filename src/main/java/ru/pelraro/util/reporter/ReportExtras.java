/*
 * Gathers four facts into an insertion-ordered map once, in collect, and keeps them for toString,
 * which prints them in that order as {app_version=…, device=…, android_sdk=…, login=…}.
 */
package ru.pelraro.util.reporter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.util.CurrentUserTracker;

/**
 * What an error report says about where it happened: the program's version, the device, the
 * Android version and the login in use.
 */
public class ReportExtras {

    private final Map<String, String> values;

    private ReportExtras(Map<String, String> values) {
        this.values = values;
    }

    public static ReportExtras collect(Context context) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("app_version", versionName(context));
        values.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        values.put("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        values.put("login", CurrentUserTracker.from(context).getLogin());
        return new ReportExtras(values);
    }

    /**
     * Flag 0 asks for no extra package details, since only versionName is read. When the package
     * manager cannot find the program's own package, the version is null, and the map prints it as
     * null.
     */
    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
