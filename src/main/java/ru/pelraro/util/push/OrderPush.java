package ru.pelraro.util.push;

/**
 * A push saying that the status of the order in a mail of an account changed.
 */
public class OrderPush {

	private final String account;
	private final String mailId;

	public OrderPush(String account, String mailId) {
		this.account = account;
		this.mailId = mailId;
	}

	public String getAccount() {
		return account;
	}

	public String getMailId() {
		return mailId;
	}
}
