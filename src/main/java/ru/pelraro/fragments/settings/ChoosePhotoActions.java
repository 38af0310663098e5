package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.ui.RequestCode;

/**
 * The sources a photo can be taken from. Each starts its picker for a result in the fragment.
 */
public enum ChoosePhotoActions {
    /**
     * The camera writes the photo into the shared Pictures folder, which needs storage write
     * access; the listener learns the file's path before the camera starts (result TAKE_PHOTO).
     */
    CAMERA(R.string.choose_photo_camera) {
        @Override
        public void takePhoto(Fragment fragment, PhotoSelectionListener listener) throws PermissionAccess.PermissionException {
            new PermissionAccess(fragment.getContext(), Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).check();
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            File photo = new File(folder, "avatar_" + System.currentTimeMillis() + ".jpg");
            listener.onPhotoPathCreated(photo.getAbsolutePath());
            Uri uri = FileProvider.getUriForFile(fragment.getContext(), fragment.getContext().getPackageName() + ".files", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
        }
    },
    /** A picture chosen in another app (result FILE_FROM_ANOTHER_APP). */
    GALLERY(R.string.choose_photo_gallery) {
        @Override
        public void takePhoto(Fragment fragment, PhotoSelectionListener listener) {
            fragment.startActivityForResult(pickImageIntent(), RequestCode.FILE_FROM_ANOTHER_APP.id());
        }
    };

    private final int title;

    ChoosePhotoActions(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }

    public abstract void takePhoto(Fragment fragment, PhotoSelectionListener listener) throws PermissionAccess.PermissionException;

    static Intent pickImageIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** The sources that are there, camera first. */
    public static ChoosePhotoActions[] getActions(boolean cameraAvailable, boolean galleryAvailable) {
        List<ChoosePhotoActions> actions = new ArrayList<>();
        if (cameraAvailable) {
            actions.add(CAMERA);
        }
        if (galleryAvailable) {
            actions.add(GALLERY);
        }
        return actions.toArray(new ChoosePhotoActions[0]);
    }
}
