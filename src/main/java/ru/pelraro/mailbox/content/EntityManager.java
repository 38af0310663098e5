/*
 * Reads an account's stored mails one folder at a time: getFromCache wraps a folder id in an inner
 * loader, whose load queries the mail store for rows matching both the constructor's login and
 * that folder.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.AccessHolder;

/**
 * Reads the stored mails of an account.
 */
public class EntityManager {

    private final Context context;
    private final String login;

    public EntityManager(Context context, String login) {
        this.context = context;
        this.login = login;
    }

    /**
     * The mails stored for a folder.
     */
    public EntityLoader getFromCache(long folderId) {
        return new EntityLoader(folderId);
    }

    public class EntityLoader {
        private final long folderId;

        EntityLoader(long folderId) {
            this.folderId = folderId;
        }

        /**
         * Ignores the holder and returns the same loader, so call chains keep working.
         */
        public EntityLoader withAccessCallBack(AccessHolder holder) {
            return this;
        }

        /**
         * The folder's stored mails; none when the store cannot be read.
         */
        public List<MailMessage> load() {
            try {
                return MailContentProvider.getMailsDao(context).queryBuilder().where()
                        .eq(OrmContentProvider.COL_ACCOUNT, login).and().eq(MailMessage.COL_NAME_FOLDER, folderId).query();
            } catch (SQLException e) {
                // A failed query yields an empty list, which callers cannot tell apart from an
                // empty folder.
                return new ArrayList<>();
            }
        }
    }
}
