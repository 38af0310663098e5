package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.data.cmd.server.EditMailsCommand;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.MarkOperation;

/**
 * Changes the mails an EditorFactory names, for the current account, on the mail service and in
 * the mail store; the observers of the stored mails are told, then the listener hears the end of
 * each change.
 */
public class Editor {

    private static final Uri MAILS_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + MailMessage.TABLE_NAME);

    private final CommonDataManager dataManager;
    private final EditorFactory factory;
    private CommandCompleteListener listener;

    Editor(CommonDataManager dataManager, EditorFactory factory) {
        this.dataManager = dataManager;
        this.factory = factory;
    }

    public Editor withCompleteListener(CommandCompleteListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The holder the change runs for (the checks already passed when it was made).
     */
    public Editor withAccessCallBack(AccessHolder holder) {
        return this;
    }

    public void mark(MarkOperation operation) {
        run(EditMailsCommand.MARK, operation.getOp());
    }

    public void move(long folderId) {
        run(EditMailsCommand.MOVE, String.valueOf(folderId));
    }

    public void unsubscribe() {
        run(EditMailsCommand.UNSUBSCRIBE, null);
    }

    public void delete() {
        run(EditMailsCommand.DELETE, null);
    }

    private void run(String action, String value) {
        EditMailsCommand command = new EditMailsCommand(dataManager.getApplication(), dataManager.getActiveLogin(),
                new EditMailsCommand.Params(factory.getMailIds(dataManager), action, value));
        dataManager.executeCommand(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command finished) {
                dataManager.notifyResourceChanged(MAILS_URI);
                if (listener != null) {
                    listener.onCommandComplete(finished);
                }
            }
        });
    }
}
