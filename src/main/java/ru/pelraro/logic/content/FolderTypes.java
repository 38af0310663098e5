package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Kinds of system folders, told by their ids.
 */
public final class FolderTypes {
    public static final long SPAM = 950L;
    public static final long TRASH = 500002L;

    private FolderTypes() {
    }

    public static boolean isTrash(MailBoxFolder folder) {
        return Long.valueOf(TRASH).equals(folder.getId());
    }

    public static boolean isSpam(MailBoxFolder folder) {
        return Long.valueOf(SPAM).equals(folder.getId());
    }
}
