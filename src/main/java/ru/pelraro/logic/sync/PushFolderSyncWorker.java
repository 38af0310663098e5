/*
 * Defines the login-and-folder pair that a sync works on, and a sync command whose pairs come from
 * a set the caller passes in. Entries with an equal login and folder id are equal. So the set
 * holds each folder of an account once, and the command loads it once per run.
 */
package ru.pelraro.logic.sync;

import android.content.Context;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * Syncing the folders that new-mail pushes named.
 */
public class PushFolderSyncWorker {

	/** One folder of one account to sync. */
	public static class SyncEntry {

		private final String login;
		private final long folderId;

		public SyncEntry(String login, long folderId) {
			this.login = login;
			this.folderId = folderId;
		}

		public String getLogin() {
			return login;
		}

		public long getFolderId() {
			return folderId;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SyncEntry)) {
				return false;
			}
			SyncEntry other = (SyncEntry) o;
			// The login may be null: Objects.equals treats two null logins as equal.
			return folderId == other.folderId && Objects.equals(login, other.login);
		}

		@Override
		public int hashCode() {
			return Objects.hash(login, folderId);
		}
	}

	/** Loads the first page of each named folder. */
	public static class PushFolderSyncCommand extends MailSyncCommand<Set<SyncEntry>> {

		public PushFolderSyncCommand(Context context, Set<SyncEntry> entries) {
			super(context, entries);
		}

		@Override
		Collection<SyncEntry> getEntries() {
			// The caller's set is the command's params, and MailSyncCommand loads its entries in
			// the set's iteration order.
			return getParams();
		}
	}
}
