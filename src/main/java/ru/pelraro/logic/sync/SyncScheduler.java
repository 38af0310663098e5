package ru.pelraro.logic.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Schedules the periodic mail sync of every account of the program through the system's sync
 * framework, on the mail content authority.
 */
public class SyncScheduler {

	static final String ACCOUNT_TYPE = "park.hotm.email.app";
	static final String MAIL_AUTHORITY = "park.hotmail.mailbox.content";
	static final long PERIOD_SECONDS = 15 * 60;

	private final Context context;

	private SyncScheduler(Context context) {
		this.context = context;
	}

	public static SyncScheduler from(Context context) {
		return new SyncScheduler(context.getApplicationContext());
	}

	public void schedule() {
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			ContentResolver.addPeriodicSync(account, MAIL_AUTHORITY, Bundle.EMPTY, PERIOD_SECONDS);
		}
	}
}
