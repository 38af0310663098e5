package ru.pelraro.util.push;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Handling a push about changed payment data of a mail.
 */
public class UpdatePaymentMetaWorker {

	/**
	 * Tells the observers of the mail that it changed, so the screens showing it reload it. The
	 * mail store keeps no payment data of its own. A push without account or mail gives ERROR.
	 */
	public static class UpdateMetaWrapCommand extends Command<UpdatePaymentMetaPushMessage, CommandStatus<?>> {

		private final Context context;

		public UpdateMetaWrapCommand(Context context, UpdatePaymentMetaPushMessage message) {
			super(message);
			this.context = context.getApplicationContext();
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			if (TextUtils.isEmpty(getParams().getAccount()) || TextUtils.isEmpty(getParams().getMailId())) {
				return new CommandStatus.ERROR<>();
			}
			MailChangedNotice.post(context, getParams().getAccount(), getParams().getMailId());
			return new CommandStatus.OK<>();
		}
	}
}
