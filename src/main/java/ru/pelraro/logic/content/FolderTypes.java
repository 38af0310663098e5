package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * Kinds of system folders: spam and trash told by their ids, the others (all mail, archive) by the
 * folder's type.
 */
public final class FolderTypes {
    public static final long SPAM = 950L;
    public static final long TRASH = 500002L;
    public static final String ALL_MAIL = "all_mail";
    public static final String ARCHIVE = "archive";

    private FolderTypes() {
    }

    public static boolean isTrash(MailBoxFolder folder) {
        return Long.valueOf(TRASH).equals(folder.getId());
    }

    public static boolean isSpam(MailBoxFolder folder) {
        return Long.valueOf(SPAM).equals(folder.getId());
    }

    public static boolean isAllMail(MailBoxFolder folder) {
        return ALL_MAIL.equals(folder.getType());
    }

    public static boolean isArchiveFolder(MailBoxFolder folder) {
        return ARCHIVE.equals(folder.getType());
    }
}
