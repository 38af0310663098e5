package ru.pelraro.ui;

/**
 * Told when the user picks a folder (in the folders drawer).
 */
public interface FolderSelectionListener {
    void onFolderSelected(Long folderId);
}
