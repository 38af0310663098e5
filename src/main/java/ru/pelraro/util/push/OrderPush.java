package ru.pelraro.util.push;

/**
 * A push saying that the status of the order in a mail of an account changed.
 */
public class OrderPush extends MailPush {

	public OrderPush(String account, String mailId) {
		super(account, mailId);
	}
}
