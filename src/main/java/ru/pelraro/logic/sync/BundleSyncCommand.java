package ru.pelraro.logic.sync;

import android.content.Context;
import android.os.Bundle;

import java.util.Collection;
import java.util.Collections;

/**
 * A sync asked for with parameters: the account under EXTRA_ACCOUNT (all accounts when absent) and
 * the folder under EXTRA_FOLDER (the inbox when absent).
 */
public class BundleSyncCommand extends MailSyncCommand<Bundle> {

	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_FOLDER = "folder";

	public BundleSyncCommand(Context context, Bundle params) {
		super(context, params != null ? params : Bundle.EMPTY);
	}

	@Override
	Collection<PushFolderSyncWorker.SyncEntry> getEntries() {
		String login = getParams().getString(EXTRA_ACCOUNT);
		if (login == null) {
			return Accounts.allInboxes(getContext());
		}
		return Collections.singletonList(new PushFolderSyncWorker.SyncEntry(login, getParams().getLong(EXTRA_FOLDER, INBOX_ID)));
	}
}
