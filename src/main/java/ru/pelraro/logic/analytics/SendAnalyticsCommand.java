package ru.pelraro.logic.analytics;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Flushes the analytics storage; the result carries the number of events flushed.
 */
public class SendAnalyticsCommand extends Command<AnalyticsStorage, CommandStatus<?>> {

    public SendAnalyticsCommand(AnalyticsStorage storage) {
        super(storage);
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        return new CommandStatus.OK<>(getParams().flush());
    }
}
