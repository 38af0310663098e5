/*
 * Reads one mail by its position in a folder: the query orders the active account's mails of that
 * folder by descending _id, skips index rows and takes one, and it is read again on any mail-list
 * change.
 */
package ru.pelraro.model.lists;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The mail at a position of a folder's list (newest first, from 0) of the active account; null
 * past the list's end.
 */
public class MessageModel extends ContentModel<MailMessage> {

    private final DataManager dataManager;
    private final long index;
    /**
     * Kept as text and parsed on each read; a non-numeric id makes Long.parseLong throw
     * NumberFormatException inside the read.
     */
    private final String folderId;

    public MessageModel(DataManager dataManager, ObservableContent content, ContentAccessor accessor, long index,
            String folderId) {
        super(content, accessor, MailsModel.MAILS_TYPE);
        this.dataManager = dataManager;
        this.index = index;
        this.folderId = folderId;
    }

    @Override
    MailMessage read() throws SQLException {
        QueryBuilder<MailMessage, Object> query = MailContentProvider.<MailMessage, Object>getDao(
                dataManager.getApplication(), MailMessage.class).queryBuilder();
        // For index 2, offset skips the two newest mails and limit 1 keeps the third;
        // queryForFirst returns null when fewer than three match.
        query.orderBy("_id", false).offset(index).limit(1L).where()
                .eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(dataManager.getActiveLogin()))
                .and().eq(MailMessage.COL_NAME_FOLDER, new SelectArg(Long.parseLong(folderId)));
        return query.queryForFirst();
    }
}
