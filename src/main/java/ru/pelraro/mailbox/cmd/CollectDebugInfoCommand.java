/*
 * Builds a plain-text report line by line into one fixed file of the cache directory, so each run
 * overwrites the previous report; accounts come from CommonDataManager and settings from the
 * default shared preferences.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Writes the debug information a feedback mail can carry into a file of the cache: the device,
 * the system, the app's version, its accounts and the app's settings. OK gives the file; a file
 * that cannot be written gives ERROR.
 */
public class CollectDebugInfoCommand extends Command<Context, CommandStatus<?>> {

    public CollectDebugInfoCommand(Context context) {
        // Only the application context is kept, so the command does not hold an activity while it
        // runs.
        super(context.getApplicationContext());
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        Context context = getParams();
        File file = new File(context.getCacheDir(), "debug_info.txt");
        // The writer is UTF-8 and closed by try-with-resources even when a write fails; an
        // IOException from opening or writing ends the command with ERROR.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            out.write("system: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n");
            out.write("app: " + appVersion(context) + "\n");
            for (MailboxProfile profile : CommonDataManager.from(context).getAccounts()) {
                out.write("account: " + profile.getLogin() + "\n");
            }
            // Copying into a TreeMap sorts the settings by key, so the report lists them in the
            // same order each time, for example "a" before "b".
            Map<String, ?> settings = new TreeMap<>(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getAll());
            for (Map.Entry<String, ?> setting : settings.entrySet()) {
                out.write("setting " + setting.getKey() + ": " + setting.getValue() + "\n");
            }
        } catch (IOException e) {
            return new CommandStatus.ERROR<>(e);
        }
        return new CommandStatus.OK<>(file);
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields "unknown" rather than failing the whole report.
            return "unknown";
        }
    }
}
