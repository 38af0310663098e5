package ru.pelraro.util.push;

import android.content.Context;

/**
 * Handling a push about a changed order status.
 */
public class UpdateOrderStatusWorker {

	/**
	 * The mail store keeps no order status of its own: the order's mail is reported changed.
	 */
	public static class UpdateOrderStatusCmd extends MailChangedCommand<OrderPush> {

		public UpdateOrderStatusCmd(Context context, OrderPush push) {
			super(context, push);
		}
	}
}
