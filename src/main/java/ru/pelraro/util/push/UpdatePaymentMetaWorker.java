package ru.pelraro.util.push;

import android.content.Context;

/**
 * Handling a push about changed payment data of a mail.
 */
public class UpdatePaymentMetaWorker {

	/**
	 * The mail store keeps no payment data of its own: the mail is reported changed.
	 */
	public static class UpdateMetaWrapCommand extends MailChangedCommand<UpdatePaymentMetaPushMessage> {

		public UpdateMetaWrapCommand(Context context, UpdatePaymentMetaPushMessage message) {
			super(context, message);
		}
	}
}
