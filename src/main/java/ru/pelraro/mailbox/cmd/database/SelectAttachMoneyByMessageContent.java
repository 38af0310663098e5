/*
 * Loads one mail content row by its id through the content DAO and returns its money transfers in
 * a CommonResponse. When the query fails, it returns a failed response holding the SQLException.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.cmd.database.DatabaseCommandBase;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Reads the money transfers of a stored mail content, by the content's row id.
 */
public class SelectAttachMoneyByMessageContent extends DatabaseCommandBase<Integer, AttachMoney, Integer> {

    public SelectAttachMoneyByMessageContent(Context context, Integer contentId) {
        super(context, contentId);
    }

    @Override
    protected DatabaseCommands.CommonResponse<AttachMoney, Integer> onExecute(ExecutorSelector selector) {
        try {
            MailMessageContent content = MailContentProvider.getMailsContentDao(getContext()).queryForId(getParams());
            List<AttachMoney> money = new ArrayList<>();
            // An id with no row gives an empty list rather than a failure, so callers see a
            // success with no transfers.
            if (content != null) {
                // Copied into a fresh list, so the response holds a plain ArrayList rather than
                // the collection the entity returned.
                money.addAll(content.getAttachMoney());
            }
            return new DatabaseCommands.CommonResponse<>(money);
        } catch (SQLException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
