package ru.pelraro.util.push;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Handling a push about a changed order status.
 */
public class UpdateOrderStatusWorker {

	/**
	 * Tells the observers of the order's mail that it changed, so the screens showing it reload
	 * it. The mail store keeps no order status of its own. A push without account or mail gives
	 * ERROR.
	 */
	public static class UpdateOrderStatusCmd extends Command<OrderPush, CommandStatus<?>> {

		private final Context context;

		public UpdateOrderStatusCmd(Context context, OrderPush push) {
			super(push);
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
