package ru.pelraro.util.push;

/**
 * A push about a mail of an account.
 */
public class MailPush {

	private final String account;
	private final String mailId;

	public MailPush(String account, String mailId) {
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
