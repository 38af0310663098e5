/*
 * Runs on the executor named DATABASE. It deletes, from the mail and folder tables, every row
 * whose account column names none of the accounts the account manager lists for the program's
 * type. It then runs VACUUM on the database and returns the deleted row count as the OK data.
 */
package ru.pelraro.logic.shrink.service;

import android.accounts.Account;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collections;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Shrinks the mail store: drops the mails and folders of accounts that are no longer on the device
 * and compacts the database file. The OK status carries the number of rows dropped.
 */
public class ShrinkCommand extends Command<Context, CommandStatus<?>> {

	private static final String[] TABLES = {MailMessage.TABLE_NAME, MailBoxFolder.TABLE_NAME};

	public ShrinkCommand(Context context) {
		super(context.getApplicationContext());
	}

	@Override
	protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
		return selector.getExecutor("DATABASE");
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		Account[] accounts = Authenticator.getAccountManager(getParams()).getAccountsByType("park.hotm.email.app");
		String[] logins = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			logins[i] = accounts[i].name;
		}
		// With, say, two logins the selection is COL_ACCOUNT NOT IN (?,?), bound to those two
		// logins. With no accounts the selection and arguments are null, so each delete clears its
		// whole table.
		String where = logins.length == 0
				? null
				: OrmContentProvider.COL_ACCOUNT + " NOT IN ("
						+ TextUtils.join(",", Collections.nCopies(logins.length, "?")) + ")";
		SQLiteDatabase db = OrmContentProvider.getDataBaseHelper(getParams(), MailContentProvider.AUTHORITY)
				.getWritableDatabase();
		int removed = 0;
		// Each table is deleted with the same selection, and the counts add up into one total.
		for (String table : TABLES) {
			removed += db.delete(table, where, logins.length == 0 ? null : logins);
		}
		// VACUUM rebuilds the file to give back the space the deletes freed. It runs after every
		// delete has finished, and SQLite won't run it inside a transaction.
		db.execSQL("VACUUM");
		return new CommandStatus.OK<>(removed);
	}
}
