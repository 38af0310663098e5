package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * A screen that shows an account's folders.
 */
public interface FoldersView {

    void onFoldersLoaded(List<MailBoxFolder> folders);
}
