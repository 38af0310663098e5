package ru.pelraro.fragments.settings;

/**
 * Told where a chosen photo is: a file, a content URI, or the file the camera is about to write.
 */
public interface PhotoSelectionListener {

    void onFileSelected(String path);

    void onUriSelected(String path, long avatarTimestamp);

    void onPhotoPathCreated(String path);
}
