/*
 * Lists the active account's folders through the data manager, read again whenever content of the
 * folder table's directory type changes.
 */
package ru.pelraro.model.lists;

import java.util.List;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The folders of the active account, as the data manager gives them to the accessor's holder.
 */
public class FoldersModel extends ContentModel<List<MailBoxFolder>> {

    /**
     * The directory content type of the folder table; only changes reported under this type make
     * the model read again.
     */
    static final String FOLDERS_TYPE = "vnd.android.cursor.dir/vnd." + MailContentProvider.AUTHORITY + "." + MailBoxFolder.TABLE_NAME;

    private final DataManager dataManager;

    public FoldersModel(DataManager dataManager, ObservableContent content, ContentAccessor accessor) {
        super(content, accessor, FOLDERS_TYPE);
        this.dataManager = dataManager;
    }

    @Override
    List<MailBoxFolder> read() throws AccessibilityException {
        // The accessor's access holder is passed on; an AccessibilityException stops this read.
        return dataManager.getFolders(getAccessor().getAccessHolder());
    }
}
