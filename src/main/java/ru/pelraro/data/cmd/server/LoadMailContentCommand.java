/*
 * Fetches one mail's content and writes it into two tables. createRequest builds the content
 * address from the mail id and turns a 404 into NO_MSG. onExecute takes
 * LoadMailsCommand.STORE_LOCK and calls loadAndStore. loadAndStore runs the request, parses the
 * attachments and smart replies, builds a MailMessageContent, replaces its content row and
 * rewrites the mail's row in the list table.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Fetches a mail of an account from the mail service (GET api/v1/messages/content?mail=..) and
 * stores its content in the mail store (replacing what was kept of it), with the mail's unread
 * and flag marks. OK carries the MailMessageContent, with the attachments the server listed; a
 * mail the server lacks gives NO_MSG; other refusals give the server's status and store nothing.
 */
public class LoadMailContentCommand extends SignedInCommand<String> {

    public LoadMailContentCommand(Context context, String login, String mailId) {
        super(context, login, mailId);
    }

    @Override
    protected MailboxCommand<?> createRequest(String token) {
        return new MailboxCommand<String>(getContext(), getLogin(), token, getParams()) {
            @Override
            protected Uri.Builder buildUri(Uri.Builder base) {
                return base.appendEncodedPath("api/v1/messages/content").appendQueryParameter("mail", getParams());
            }

            @Override
            protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
                // The answer is passed on unparsed; loadAndStore reads it.
                return new CommandStatus.OK<>(answer);
            }

            @Override
            protected CommandStatus<?> onErrorResponse(int code, JSONObject answer) {
                // Only a 404 becomes NO_MSG, carrying the mail id; every other code goes to the
                // inherited handling.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return new MailCommandStatus.NO_MSG<>(getParams());
                }
                return super.onErrorResponse(code, answer);
            }
        };
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        // Its marks are stored as the server answered: not while an edit of mails runs.
        synchronized (LoadMailsCommand.STORE_LOCK) {
            // The lock covers the request as well as the writes, so a mail load or folder load
            // that takes the same lock cannot interleave with it.
            return loadAndStore(selector);
        }
    }

    private CommandStatus<?> loadAndStore(ExecutorSelector selector) {
        CommandStatus<?> status = super.onExecute(selector);
        if (!(status instanceof CommandStatus.OK)) {
            return status;
        }
        JSONObject answer = (JSONObject) status.getData();
        List<Attach> attachments = new ArrayList<>();
        // Absent attachments or smart_replies arrays give empty lists.
        JSONArray files = answer.optJSONArray("attachments");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            Attach attach = new Attach(file.optString("id"), file.optString("name"), file.optLong("size"),
                    file.optString("type"));
            // inline set to true makes the file INLINE; false or absent makes it ATTACHMENT.
            attach.setDisposition(file.optBoolean("inline") ? Attach.Disposition.INLINE : Attach.Disposition.ATTACHMENT);
            attachments.add(attach);
        }
        List<String> replies = new ArrayList<>();
        JSONArray suggested = answer.optJSONArray("smart_replies");
        for (int i = 0; suggested != null && i < suggested.length(); i++) {
            replies.add(suggested.optString(i));
        }
        // Absent fields give "", 0 or false, but an absent dkim gives null, so a mail without it
        // stays distinct from one with an empty value.
        MailMessageContent content = new MailMessageContent(getParams(), getLogin(), answer.optString("subject"),
                answer.optString("from"), answer.optString("to"), answer.optString("cc"), answer.optLong("date"),
                answer.optString("body"), answer.optString("dkim", null), answer.optString("meta"),
                answer.optBoolean("can_unsubscribe"), replies, attachments);
        try {
            Dao<MailMessageContent, Integer> dao = MailContentProvider.getMailsContentDao(getContext());
            // Deleting by account and id first keeps one content row per mail when the mail is
            // loaded again.
            dao.updateRaw("DELETE FROM mail_message_content WHERE account = ? AND id = ?", getLogin(), getParams());
            dao.create(content);
            // Marks are written as the strings "1" and "0", the same form LoadMailsCommand stores.
            // The UPDATE only touches an existing row, so a mail missing from the list table gets
            // no row here.
            MailContentProvider.getMailsDao(getContext()).updateRaw(
                    "UPDATE mail_message SET unread = ?, flagged = ?, subject = ?, from_addr = ?, date = ? WHERE account = ? AND id = ?",
                    answer.optBoolean("unread") ? "1" : "0", answer.optBoolean("flagged") ? "1" : "0",
                    content.getSubject(), content.getFromFull(), String.valueOf(content.getMillis()), getLogin(), getParams());
            // The raw SQL bypasses the DAO's object cache, so the cache is cleared to make later
            // reads see the new marks rather than stale MailMessage objects.
            MailContentProvider.getMailsDao(getContext()).clearObjectCache();
        } catch (SQLException e) {
            return new CommandStatus.ERROR<>(e);
        }
        return new CommandStatus.OK<>(content);
    }
}
