package ru.pelraro.model.accounts;

import android.content.Context;

import ru.pelraro.auth.Authenticator;

/**
 * The program's accounts (MailApplication registers one with the Locator); gives their settings.
 */
public class AccountsManager {

	private final AccountParams params;

	public AccountsManager(Context context) {
		params = new AccountParams(Authenticator.getAccountManager(context.getApplicationContext()));
	}

	public AccountParams getParams() {
		return params;
	}
}
