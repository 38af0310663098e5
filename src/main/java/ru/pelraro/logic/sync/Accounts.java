package ru.pelraro.logic.sync;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;

/**
 * The accounts a sync works on, as inbox sync entries.
 */
final class Accounts {

	private Accounts() {
	}

	/** The inbox of every account of the program. */
	static List<PushFolderSyncWorker.SyncEntry> allInboxes(Context context) {
		List<PushFolderSyncWorker.SyncEntry> entries = new ArrayList<>();
		for (Account account : Authenticator.getAccountManager(context).getAccountsByType(SyncScheduler.ACCOUNT_TYPE)) {
			entries.add(new PushFolderSyncWorker.SyncEntry(account.name, MailSyncCommand.INBOX_ID));
		}
		return entries;
	}

	/** The login the program last switched to, or null. */
	static String currentLogin(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("cur_account_login", null);
	}
}
