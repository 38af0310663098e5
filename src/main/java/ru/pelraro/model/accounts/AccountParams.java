package ru.pelraro.model.accounts;

import android.accounts.Account;
import android.text.TextUtils;

import ru.pelraro.auth.AccountManagerWrapper;

/**
 * Per-account settings kept as user data of the account: the theme chosen for it ("default" when none).
 */
public class AccountParams {

	static final String KEY_THEME = "theme";
	static final String DEFAULT_THEME = "default";

	private final AccountManagerWrapper accountManager;

	AccountParams(AccountManagerWrapper accountManager) {
		this.accountManager = accountManager;
	}

	public String getTheme(String login) {
		String theme = accountManager.getUserData(new Account(login, "park.hotm.email.app"), KEY_THEME);
		return TextUtils.isEmpty(theme) ? DEFAULT_THEME : theme;
	}
}
