package ru.pelraro.logic.sync;

import android.content.Context;

import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * A sync of mail folders: loads the first page of each folder's mails from the mail service into
 * the mail store, one folder after another. OK carries the number of mails stored; if a folder
 * fails the others are still synced and the result is the first failure's status.
 */
abstract class MailSyncCommand<P> extends Command<P, CommandStatus<?>> {

	static final int PAGE_SIZE = 10;
	static final long INBOX_ID = 0L;

	private final Context context;

	MailSyncCommand(Context context, P params) {
		super(params);
		this.context = context.getApplicationContext();
	}

	Context getContext() {
		return context;
	}

	/** The account and folder of each folder to sync. */
	abstract Collection<PushFolderSyncWorker.SyncEntry> getEntries();

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		CommandStatus<?> failure = null;
		int stored = 0;
		for (PushFolderSyncWorker.SyncEntry entry : getEntries()) {
			if (isCancelled()) {
				break;
			}
			LoadMailsParams<Long> params = new LoadMailsParams<>(
					new MailboxContextHolder(new MailboxProfile(entry.getLogin())), entry.getFolderId(),
					0, PAGE_SIZE, 1L, true, false, false);
			Command<LoadMailsParams<Long>, CommandStatus<?>> load =
					MailsLoadCommands.from(context).createDefaultLoadCommand(params);
			CommandStatus<?> status;
			try {
				status = load.execute(selector).getOrThrow();
			} catch (InterruptedException e) {
				load.cancel();
				throw new CancellationException("Sync interrupted");
			} catch (ExecutionException e) {
				status = new CommandStatus.ERROR<>(e.getCause());
			}
			if (status instanceof CommandStatus.OK) {
				stored += (Integer) status.getData();
			} else if (failure == null) {
				failure = status;
			}
		}
		return failure != null ? failure : new CommandStatus.OK<>(stored);
	}
}
