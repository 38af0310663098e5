package ru.pelraro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.pelraro.util.log.Log;

/**
 * Starting other apps and links. newTask is needed when the context is not an activity.
 */
public class IntentUtils {

    private static final Log log = Log.getLog(IntentUtils.class);

    private IntentUtils() {
    }

    public static Intent createViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Opens the installed app's launcher activity; an app that is not installed is not opened.
     */
    public static void openApp(Context context, String packageName, boolean newTask) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            log.w("No launcher activity in " + packageName);
            return;
        }
        start(context, intent, newTask);
    }

    public static void openUri(Context context, Uri uri, boolean newTask) {
        start(context, new Intent(Intent.ACTION_VIEW, uri), newTask);
    }

    private static void start(Context context, Intent intent, boolean newTask) {
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.w("Nothing opens " + intent, e);
        }
    }
}
