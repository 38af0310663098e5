/*
 * Builds the attachment-list request with the mail id held as the command's params; onResponse
 * turns each object of the answer's attachments array into an Attach, in the same order.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.pelraro.data.entities.Attach;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Asks the mail service for the attachments of a mail of an account
 * (GET api/v1/messages/attachments?mail=..). OK carries them, in the mail's order, as a list of
 * Attach.
 */
public class LoadAttachListCommand extends SignedInCommand<String> {

    public LoadAttachListCommand(Context context, String login, String mailId) {
        super(context, login, mailId);
    }

    @Override
    protected MailboxCommand<?> createRequest(String token) {
        return new MailboxCommand<String>(getContext(), getLogin(), token, getParams()) {
            @Override
            protected Uri.Builder buildUri(Uri.Builder base) {
                return base.appendEncodedPath("api/v1/messages/attachments").appendQueryParameter("mail", getParams());
            }

            @Override
            protected CommandStatus<?> onResponse(JSONObject answer) {
                ArrayList<Attach> attaches = new ArrayList<>();
                // A missing attachments array gives OK with an empty list rather than an error,
                // because the loop's null check stops it at once.
                JSONArray list = answer.optJSONArray("attachments");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    // Missing fields fall back to optString's "" and optLong's 0, so a partial
                    // entry still yields an Attach.
                    attaches.add(new Attach(item.optString("id"), item.optString("name"),
                            item.optLong("size"), item.optString("type")));
                }
                return new CommandStatus.OK<>(attaches);
            }
        };
    }
}
