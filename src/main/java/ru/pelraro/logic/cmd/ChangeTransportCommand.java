package ru.pelraro.logic.cmd;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Keeps the profile's transport as its account's transport ("transport_type" user data), which the
 * program reads when it restores the account. ERROR when the account is not on the device.
 */
public class ChangeTransportCommand extends Command<MailboxProfile, CommandStatus<?>> {

	private final Context context;

	public ChangeTransportCommand(Context context, MailboxProfile profile) {
		super(profile);
		this.context = context.getApplicationContext();
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		AccountManagerWrapper accountManager = Authenticator.getAccountManager(context);
		for (Account account : accountManager.getAccountsByType("park.hotm.email.app")) {
			if (account.name.equals(getParams().getLogin())) {
				accountManager.setUserData(account, "transport_type", getParams().getTransportType().name());
				return new CommandStatus.OK<>(getParams().getTransportType());
			}
		}
		return new CommandStatus.ERROR<>(getParams().getLogin());
	}
}
