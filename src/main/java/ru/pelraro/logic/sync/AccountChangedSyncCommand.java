package ru.pelraro.logic.sync;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

/**
 * The sync after the user switched accounts: the inbox of the account switched to. Without a
 * current account there is nothing to sync (OK, 0 mails).
 */
public class AccountChangedSyncCommand extends MailSyncCommand<Void> {

	public AccountChangedSyncCommand(Context context) {
		super(context, null);
	}

	@Override
	Collection<PushFolderSyncWorker.SyncEntry> getEntries() {
		String login = Accounts.currentLogin(getContext());
		return login == null
				? Collections.<PushFolderSyncWorker.SyncEntry>emptyList()
				: Collections.singletonList(new PushFolderSyncWorker.SyncEntry(login, INBOX_ID));
	}
}
