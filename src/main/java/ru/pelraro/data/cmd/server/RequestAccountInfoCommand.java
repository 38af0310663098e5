package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.logic.content.MailboxContextUtils;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Asks the mail service for the name of the context's account (GET api/v1/account/info) and keeps
 * it as the account's first and last name user data, which make its display name. A refusal of
 * the server leaves them as they were.
 */
public class RequestAccountInfoCommand extends SignedInCommand<MailboxContext> {

	public RequestAccountInfoCommand(Context context, MailboxContext mailboxContext) {
		super(context, MailboxContextUtils.getLogin(mailboxContext), mailboxContext);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token);
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		CommandStatus<?> status = super.onExecute(selector);
		if (status instanceof CommandStatus.OK) {
			String[] name = (String[]) status.getData();
			AccountManagerWrapper accountManager = Authenticator.getAccountManager(getContext());
			Account account = new Account(getLogin(), "park.hotm.email.app");
			accountManager.setUserData(account, "account_key_first_name", name[0]);
			accountManager.setUserData(account, "account_key_last_name", name[1]);
		}
		return status;
	}

	private static class Request extends MailboxCommand<Void> {

		Request(Context context, String login, String token) {
			super(context, login, token, null);
		}

		@Override
		protected android.net.Uri.Builder buildUri(android.net.Uri.Builder base) {
			return base.appendEncodedPath("api/v1/account/info");
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) {
			return new CommandStatus.OK<>(new String[] {answer.optString("first_name", ""), answer.optString("last_name", "")});
		}
	}
}
