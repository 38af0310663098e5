/*
 * Runs on the "DATABASE" executor with the context as its only parameter. It opens the mail
 * store's helper through the ORM provider, reads every profile and puts each login into a set, so
 * a login held by several profiles appears once.
 */
package ru.pelraro.data.cmd.accounts;

import android.content.Context;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.util.log.Log;

/**
 * Loads the logins of the profiles kept in the mail store: the accounts this device has seen. An
 * unreadable store gives an empty set.
 */
public class LoadLoginsCommand extends Command<Context, Set<String>> {

	private static final Log log = Log.getLog(LoadLoginsCommand.class);

	public LoadLoginsCommand(Context context) {
		super(context);
	}

	@Override
	protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
		return selector.getExecutor("DATABASE");
	}

	@Override
	protected Set<String> onExecute(ExecutorSelector selector) {
		Set<String> logins = new HashSet<>();
		try {
			for (MailboxProfile profile : OrmContentProvider.getDataBaseHelper(getParams(), MailContentProvider.AUTHORITY)
					.getDao(MailboxProfile.class).queryForAll()) {
				logins.add(profile.getLogin());
			}
		} catch (SQLException e) {
			// The failure is only logged, so a caller gets the same empty set from an unreadable
			// store as from a store with no profiles.
			log.e("Unable to load logins", e);
		}
		return logins;
	}
}
