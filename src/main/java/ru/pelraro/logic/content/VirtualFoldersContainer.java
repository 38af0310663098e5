package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Virtual folders are made up on the device (filtered views of mail); they have negative ids,
 * while folders from the server have ids of 0 and up.
 */
public final class VirtualFoldersContainer {

    private VirtualFoldersContainer() {
    }

    public static boolean isVirtualFolderId(long folderId) {
        return folderId < 0;
    }

    public static boolean isVirtualFolder(MailBoxFolder folder) {
        return isVirtualFolderId(folder.getId());
    }
}
