package ru.pelraro.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.MalformedURLException;

/**
 * The address of one server API, named e.g. "mail_api". It is a setting: the default preferences
 * keys "<name>_scheme" and "<name>_host" (host with optional ":port"), else the system properties
 * "<name>.scheme" and "<name>.host", else the default scheme and host resources.
 */
public class HostProvider {

    private final Context context;
    private final String name;
    private final int defaultSchemeRes;
    private final int defaultHostRes;

    public HostProvider(Context context, String name, int defaultSchemeRes, int defaultHostRes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
        this.defaultSchemeRes = defaultSchemeRes;
        this.defaultHostRes = defaultHostRes;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * The API's base address as scheme and host. Throws MalformedURLException while no host is set.
     */
    public Uri.Builder getUrlBuilder() throws MalformedURLException {
        String host = read("host", defaultHostRes);
        if (TextUtils.isEmpty(host)) {
            throw new MalformedURLException("No server address set for " + name
                    + ": set preference " + name + "_host or system property " + name + ".host");
        }
        return new Uri.Builder().scheme(read("scheme", defaultSchemeRes)).encodedAuthority(host);
    }

    public String getUserAgent() {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return context.getPackageName() + "/" + (version != null ? version : "0") + " (Android " + Build.VERSION.RELEASE + ")";
    }

    private String read(String key, int defaultRes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(name + "_" + key, null);
        if (TextUtils.isEmpty(value)) {
            value = System.getProperty(name + "." + key);
        }
        if (TextUtils.isEmpty(value)) {
            value = context.getString(defaultRes);
        }
        return value;
    }
}
