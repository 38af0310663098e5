package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.data.cmd.server.LoadMailContentCommand;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.MailboxContextUtils;

/**
 * Fetches a mail again for its money transfers: they come with the mail's content.
 */
public class ContactsCommand extends LoadMailContentCommand {

    public ContactsCommand(Context context, MailboxContext mailboxContext, String mailId, String from) {
        super(context, MailboxContextUtils.getLogin(mailboxContext), mailId);
    }
}
