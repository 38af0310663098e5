/*
 * Builds a new ORMLite query over the stored mails on each read: account and folder always filter
 * it, and the unread flag and category are added on request.
 */
package ru.pelraro.model.lists;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The mails of the active account's current folder, newest first: only the unread ones if asked,
 * and only those of the tab's transaction category if a tab is given.
 */
public class MailsModel extends ContentModel<List<MailMessage>> {

    /**
     * MessageModel reuses this type, so both reload on the same mail-list changes.
     */
    static final String MAILS_TYPE = "vnd.android.cursor.dir/vnd." + MailContentProvider.AUTHORITY + "." + MailMessage.TABLE_NAME;

    private final DataManager dataManager;
    private final boolean isUnreadOnly;
    /**
     * Null means no category filter.
     */
    private final String tab;

    public MailsModel(DataManager dataManager, ObservableContent content, ContentAccessor accessor, boolean isUnreadOnly,
            String tab) {
        super(content, accessor, MAILS_TYPE);
        this.dataManager = dataManager;
        this.isUnreadOnly = isUnreadOnly;
        this.tab = tab;
    }

    @Override
    List<MailMessage> read() throws SQLException {
        // A new query builder per read keeps the filters of one read out of the next.
        QueryBuilder<MailMessage, Object> query = MailContentProvider.<MailMessage, Object>getDao(
                dataManager.getApplication(), MailMessage.class).queryBuilder();
        // Descending _id gives newest first; the login and folder id are read at each call, so a
        // reload after an account or folder switch uses the new values.
        Where<MailMessage, Object> where = query.orderBy("_id", false).where()
                .eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(dataManager.getActiveLogin()))
                .and().eq(MailMessage.COL_NAME_FOLDER, new SelectArg(dataManager.getFolderId()));
        // Each clause is joined with and, so every filter narrows the result; unread-only with tab
        // "x" keeps only unread mails of category "x".
        if (isUnreadOnly) {
            where.and().eq(MailMessage.COL_NAME_UNREAD, new SelectArg(true));
        }
        if (tab != null) {
            where.and().eq(MailMessage.COL_NAME_CATEGORY, new SelectArg(tab));
        }
        return query.query();
    }
}
