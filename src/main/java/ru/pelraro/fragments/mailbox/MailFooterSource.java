/*
 * Runs as a FragmentAccessEvent: access starts a SelectMailContent database query for the mail's
 * formatted HTML under the active login. onComplete then passes that content's smart replies to
 * MailFooterCallback.onSmartRepliesLoaded. A failed status or a missing item produces no callback.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * Reads the suggested replies of a stored mail for the footer under its body.
 */
public class MailFooterSource extends FragmentAccessEvent<MailFooterCallback> {

    private static final long serialVersionUID = 1914590935163722374L;

    private final String mailId;

    public MailFooterSource(MailFooterCallback owner, String mailId) {
        super(owner);
        this.mailId = mailId;
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        // The event passes itself as the command's listener, so the result comes back through
        // onComplete with the owner.
        getDataManagerOrThrow().executeCommand(new SelectMailContent(getAppContextOrThrow(), new SelectMailContent.Params(mailId,
                getDataManagerOrThrow().getActiveLogin(), SelectMailContent.ContentType.FORMATTED_HTML)), this);
    }

    @Override
    public void onComplete(MailFooterCallback owner, Command command) {
        // A non-OK status or missing content ends here silently, and the footer's replies stay as
        // they were.
        if (DatabaseCommands.statusOK(command.getResult())) {
            MailMessageContent content = ((DatabaseCommands.CommonResponse<MailMessageContent, ?>) command.getResult()).getItem();
            if (content != null) {
                owner.onSmartRepliesLoaded(content.getSmartReplies());
            }
        }
    }
}
