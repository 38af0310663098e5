package ru.pelraro.logic.sync;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Syncing the transactions the user cancelled with the mail service.
 */
public class SyncCancelledTransactionsWorker {

	/**
	 * Sends the cancelled transactions. The mail store keeps no cancelled transactions (nothing in
	 * the program records one), so the result is OK with 0 sent and no request is made.
	 */
	public static class SyncCancelledTransactionsCommand extends Command<Context, CommandStatus<?>> {

		public SyncCancelledTransactionsCommand(Context context) {
			super(context.getApplicationContext());
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			return new CommandStatus.OK<>(0);
		}
	}
}
