package ru.pelraro.util.push;

/**
 * A push saying that the payment data of a mail of an account changed.
 */
public class UpdatePaymentMetaPushMessage {

	private final String account;
	private final String mailId;

	public UpdatePaymentMetaPushMessage(String account, String mailId) {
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
