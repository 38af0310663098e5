package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The account avatar and name settings screen; only the helpers other screens use for choosing a
 * photo are here.
 */
public class AccountAvatarAndNameFragment {

    private AccountAvatarAndNameFragment() {
    }

    /**
     * Hands the picture another app returned to the listener: a file as its path, anything else
     * as a content URI stamped with the time it was chosen. A result without data is ignored.
     */
    public static void processSelectedFile(Intent data, Activity activity, PhotoSelectionListener listener) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            listener.onFileSelected(uri.getPath());
        } else {
            listener.onUriSelected(uri.toString(), System.currentTimeMillis());
        }
    }

    public static boolean isCameraAvailable(Activity activity) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null;
    }

    public static boolean isGalleryAvailable(Activity activity) {
        return ChoosePhotoActions.pickImageIntent().resolveActivity(activity.getPackageManager()) != null;
    }
}
