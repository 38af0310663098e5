package ru.pelraro.util.push;

/**
 * A push saying that the payment data of a mail of an account changed.
 */
public class UpdatePaymentMetaPushMessage extends MailPush {

	public UpdatePaymentMetaPushMessage(String account, String mailId) {
		super(account, mailId);
	}
}
