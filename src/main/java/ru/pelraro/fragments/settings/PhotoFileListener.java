package ru.pelraro.fragments.settings;

/**
 * Told about a photo the camera takes: the file it will be written to, and how saving it went.
 */
public interface PhotoFileListener {

    void onPhotoFileCreated(String photoFilePath);

    void onPhotoSaveFailed(String message);

    void onPhotoSaved(String path, long size);
}
