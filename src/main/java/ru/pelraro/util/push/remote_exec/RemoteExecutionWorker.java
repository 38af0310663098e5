package ru.pelraro.util.push.remote_exec;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Running a command a push asked for.
 */
public class RemoteExecutionWorker {

	/**
	 * Hands the push's intent to the program's own receivers of its action (a broadcast limited to
	 * the program's package). An intent without an action gives ERROR.
	 */
	public static class RemoteExecutionCommand extends Command<Intent, CommandStatus<?>> {

		private final Context context;

		public RemoteExecutionCommand(Context context, Intent intent) {
			super(intent);
			this.context = context.getApplicationContext();
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			if (TextUtils.isEmpty(getParams().getAction())) {
				return new CommandStatus.ERROR<>();
			}
			Intent intent = new Intent(getParams()).setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			return new CommandStatus.OK<>();
		}
	}
}
