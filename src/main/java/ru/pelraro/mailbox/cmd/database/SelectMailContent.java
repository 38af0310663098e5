/*
 * Queries the stored mail contents for rows that match both the account login and the mail id, and
 * returns them in a CommonResponse. When the query fails, it returns a failed response carrying
 * the SQLException.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.sql.SQLException;

import ru.pelraro.data.cmd.database.DatabaseCommandBase;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Reads the stored content of a mail of an account.
 */
public class SelectMailContent extends DatabaseCommandBase<SelectMailContent.Params, MailMessageContent, Integer> {

    /** The form of the body asked for: as the mail has it, or formatted for the screen. */
    public enum ContentType {
        HTML, FORMATTED_HTML, PLAIN_TEXT
    }

    public SelectMailContent(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected DatabaseCommands.CommonResponse<MailMessageContent, Integer> onExecute(ExecutorSelector selector) {
        try {
            // Both conditions must hold, so the same mail id stored under another account is not
            // returned. The response wraps the list that query() gives, which can hold zero, one
            // or more rows.
            return new DatabaseCommands.CommonResponse<>(MailContentProvider.getMailsContentDao(getContext()).queryBuilder()
                    .where().eq(OrmContentProvider.COL_ACCOUNT, getParams().login).and()
                    .eq(OrmContentProvider.COL_ID, getParams().mailId).query());
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }

    /**
     * Holds the query's filter values: mailId and login become the two equality conditions on the
     * id and account columns.
     */
    public static class Params {
        final String mailId;
        final String login;
        final ContentType contentType;

        public Params(String mailId, String login, ContentType contentType) {
            this.mailId = mailId;
            this.login = login;
            this.contentType = contentType;
        }
    }
}
