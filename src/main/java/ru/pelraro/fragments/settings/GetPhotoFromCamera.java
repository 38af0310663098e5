package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;

import park.hotm.email.app.R;

import ru.pelraro.ui.RequestCode;

/**
 * Takes a photo with the camera app into a new file of the app's pictures folder: the listener
 * learns the file before the camera starts; the fragment gets the result TAKE_PHOTO. Without a
 * camera the listener is told that no photo could be taken.
 */
public class GetPhotoFromCamera {
    private final boolean hasCamera;

    public GetPhotoFromCamera(boolean hasCamera) {
        this.hasCamera = hasCamera;
    }

    public void getPhoto(Fragment fragment, PhotoFileListener listener) {
        Context context = fragment.getContext();
        if (!hasCamera) {
            listener.onPhotoSaveFailed(context.getString(R.string.camera_unavailable));
            return;
        }
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = new File(context.getFilesDir(), "pictures");
        }
        folder.mkdirs();
        File photo = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
        listener.onPhotoFileCreated(photo.getAbsolutePath());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
    }
}
