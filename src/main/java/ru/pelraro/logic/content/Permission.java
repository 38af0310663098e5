package ru.pelraro.logic.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import park.hotm.email.app.R;

/**
 * Runtime permissions the program asks for.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_description),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, R.string.permission_contacts_description);

    private final String name;
    private final int description;

    Permission(String name, int description) {
        this.name = name;
        this.description = description;
    }

    /** Why the program needs it; the text takes the app's name. */
    public int getDescription() {
        return description;
    }

    /** Not granted yet. */
    public boolean shouldBeRequested(Activity activity) {
        return !isGranted(activity);
    }

    public String getName() {
        return name;
    }

    /** The Android names of these permissions, for requestPermissions. */
    public static String[] permissionsToNames(Context context, List<Permission> permissions) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        return names;
    }

    public boolean isGranted(Context context) {
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Refused for good: not granted, and the system would not show the request again (the user
     * chose not to be asked), as judged right after a request was answered.
     */
    public boolean cannotBeRequested(Activity activity) {
        return !isGranted(activity) && !activity.shouldShowRequestPermissionRationale(name);
    }
}
