package ru.pelraro.util.background;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Starting a service of the program in the background.
 */
public class StartServiceWorker {

	/** Starts the service the intent names; ERROR when the system refuses or finds none. */
	public static class StartServiceCommand extends Command<Intent, CommandStatus<?>> {

		private final Context context;

		public StartServiceCommand(Context context, Intent intent) {
			super(intent);
			this.context = context.getApplicationContext();
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			try {
				return context.startService(getParams()) != null
						? new CommandStatus.OK<>()
						: new CommandStatus.ERROR<>();
			} catch (IllegalStateException | SecurityException e) {
				return new CommandStatus.ERROR<>(e);
			}
		}
	}
}
