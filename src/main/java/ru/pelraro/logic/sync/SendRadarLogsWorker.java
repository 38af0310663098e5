package ru.pelraro.logic.sync;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Sending the radar logs the program collected.
 */
public class SendRadarLogsWorker {

	/**
	 * Sends the collected radar logs. Nothing in the program collects radar logs, so there is
	 * nothing to send: the result is OK with 0 logs sent and no request is made.
	 */
	public static class SendRadarLogsCommand extends Command<Context, CommandStatus<?>> {

		public SendRadarLogsCommand(Context context) {
			super(context.getApplicationContext());
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			return new CommandStatus.OK<>(0);
		}
	}
}
