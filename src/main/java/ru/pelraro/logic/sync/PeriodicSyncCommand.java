package ru.pelraro.logic.sync;

import android.content.Context;

import java.util.Collection;

/**
 * The periodic sync: the inbox of every account of the program.
 */
public class PeriodicSyncCommand extends MailSyncCommand<Void> {

	public PeriodicSyncCommand(Context context) {
		super(context, null);
	}

	@Override
	Collection<PushFolderSyncWorker.SyncEntry> getEntries() {
		return Accounts.allInboxes(getContext());
	}
}
