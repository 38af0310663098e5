package ru.pelraro.logic.content.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The intent that opens an app by its package, in a new task: its launcher activity when it is
 * installed, else its page in the app store. Without a package it is a view intent with nothing to
 * view, which no activity opens.
 */
public class PackageIntentFactory {

    private final Context context;

    public PackageIntentFactory(Context context) {
        this.context = context;
    }

    public Intent createIntent(String packageName) {
        Intent intent = packageName != null ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null;
        if (intent == null) {
            intent = packageName != null ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    : new Intent(Intent.ACTION_VIEW);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
