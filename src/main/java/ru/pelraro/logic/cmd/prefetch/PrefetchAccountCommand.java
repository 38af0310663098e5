package ru.pelraro.logic.cmd.prefetch;

import android.content.Context;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.sync.MailsLoadCommands;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.utils.TimeUtils;

/**
 * Prefetches an account: loads the first page of its inbox into the mail store. The OK status
 * carries the time (from the given clock) the prefetch finished; a failed load gives its status.
 */
public class PrefetchAccountCommand extends Command<MailboxContext, CommandStatus<?>> {

	static final int PAGE_SIZE = 10;

	private final Context context;
	private final TimeUtils.TimeProvider timeProvider;

	public PrefetchAccountCommand(Context context, MailboxContext mailboxContext, TimeUtils.TimeProvider timeProvider) {
		super(mailboxContext);
		this.context = context.getApplicationContext();
		this.timeProvider = timeProvider;
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		Command<LoadMailsParams<Long>, CommandStatus<?>> load = MailsLoadCommands.from(context).createDefaultLoadCommand(
				new LoadMailsParams<>(getParams(), 0L, 0, PAGE_SIZE, 1L, true, false, false));
		CommandStatus<?> status;
		try {
			status = load.execute(selector).getOrThrow();
		} catch (InterruptedException e) {
			load.cancel();
			throw new CancellationException("Prefetch interrupted");
		} catch (ExecutionException e) {
			return new CommandStatus.ERROR<>(e.getCause());
		}
		return status instanceof CommandStatus.OK ? new CommandStatus.OK<>(timeProvider.getCurrentTimeMillis()) : status;
	}
}
