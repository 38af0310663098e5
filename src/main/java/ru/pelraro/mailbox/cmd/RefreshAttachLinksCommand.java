/*
 * Wraps the attach links the passed mail content already holds in a successful CommonResponse. The
 * list is copied into a new ArrayList, so the response does not hold the content's own list
 * object.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;

import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.MailMessageContent;

/**
 * Reads the link attachments of a mail's content again.
 */
public class RefreshAttachLinksCommand extends Command<MailMessageContent, DatabaseCommands.CommonResponse<AttachLink, Integer>> {

    public RefreshAttachLinksCommand(MailMessageContent content) {
        super(content);
    }

    @Override
    protected DatabaseCommands.CommonResponse<AttachLink, Integer> onExecute(ExecutorSelector selector) {
        return new DatabaseCommands.CommonResponse<>(new ArrayList<>(getParams().getAttachLinksList()));
    }
}
