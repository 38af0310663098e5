package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;

import ru.pelraro.data.cmd.database.DatabaseCommandBase;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Puts a message into the send queue; the answer holds the queued message (with its id), or the
 * error when it could not be stored.
 */
public class AddMessageToQueueCommand extends DatabaseCommandBase<SendMessagePersistParamsImpl, SendMessagePersistParamsImpl, Long> {

    public AddMessageToQueueCommand(Context context, SendMessagePersistParamsImpl params) {
        super(context, params);
    }

    @Override
    protected DatabaseCommands.CommonResponse<SendMessagePersistParamsImpl, Long> onExecute(ExecutorSelector selector) {
        try {
            return new DatabaseCommands.CommonResponse<>(Collections.singletonList(new SendMessageQueue(getContext()).add(getParams())));
        } catch (IOException e) {
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }
}
