package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Changes mails of an account on the mail service and then in the mail store: marks them
 * (POST api/v1/messages/mark, op flag, unflag, read or unread), moves them to a folder (POST
 * api/v1/messages/move), deletes them (POST api/v1/messages/delete) or unsubscribes the account
 * from the mailings they came from (POST api/v1/messages/unsubscribe). OK carries the number of
 * mails changed; a refusal of the server gives its status and changes nothing here.
 */
public class EditMailsCommand extends SignedInCommand<EditMailsCommand.Params> {

    public static final String MARK = "mark";
    public static final String MOVE = "move";
    public static final String DELETE = "delete";
    public static final String UNSUBSCRIBE = "unsubscribe";

    public EditMailsCommand(Context context, String login, Params params) {
        super(context, login, params);
    }

    @Override
    protected MailboxCommand<?> createRequest(String token) {
        return new MailboxCommand<Params>(getContext(), getLogin(), token, getParams()) {
            @Override
            protected Uri.Builder buildUri(Uri.Builder base) {
                return base.appendEncodedPath("api/v1/messages/" + getParams().action);
            }

            @Override
            protected Map<String, String> getPostParams() {
                Map<String, String> form = new HashMap<>();
                form.put("mail", android.text.TextUtils.join(",", getParams().mailIds));
                if (MARK.equals(getParams().action)) {
                    form.put("op", getParams().value);
                } else if (MOVE.equals(getParams().action)) {
                    form.put("folder", getParams().value);
                }
                return form;
            }

            @Override
            protected CommandStatus<?> onResponse(JSONObject answer) {
                return new CommandStatus.OK<>(answer.optInt("count"));
            }
        };
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        // Not while a load of mails runs: it may have been answered before this edit.
        synchronized (LoadMailsCommand.STORE_LOCK) {
            CommandStatus<?> status = super.onExecute(selector);
            if (status instanceof CommandStatus.OK) {
                try {
                    store();
                } catch (SQLException e) {
                    return new CommandStatus.ERROR<>(e);
                }
            }
            return status;
        }
    }

    private void store() throws SQLException {
        Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(getContext());
        Params params = getParams();
        for (String mailId : params.mailIds) {
            if (UNSUBSCRIBE.equals(params.action)) {
                continue;
            } else if (DELETE.equals(params.action)) {
                dao.updateRaw("DELETE FROM mail_message WHERE account = ? AND id = ?", getLogin(), mailId);
            } else if (MOVE.equals(params.action)) {
                dao.updateRaw("UPDATE mail_message SET folder = ? WHERE account = ? AND id = ?", params.value, getLogin(), mailId);
            } else if ("flag".equals(params.value) || "unflag".equals(params.value)) {
                dao.updateRaw("UPDATE mail_message SET flagged = ? WHERE account = ? AND id = ?",
                        "flag".equals(params.value) ? "1" : "0", getLogin(), mailId);
            } else {
                dao.updateRaw("UPDATE mail_message SET unread = ? WHERE account = ? AND id = ?",
                        "unread".equals(params.value) ? "1" : "0", getLogin(), mailId);
            }
        }
        // The store's mails are also kept as objects (the data cache); they are read again.
        dao.clearObjectCache();
    }

    /**
     * The mails, what to do (MARK, MOVE or DELETE) and its value (the mark's op or the folder id).
     */
    public static class Params {
        final String[] mailIds;
        final String action;
        final String value;

        public Params(String[] mailIds, String action, String value) {
            this.mailIds = mailIds;
            this.action = action;
            this.value = value;
        }
    }
}
