package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.cmd.server.SignInCommand;

/**
 * A request of a signed-in account to the mail service, run by a worker. It uses the token stored
 * for the account (token type "ru.pelraro"); without one it signs in with the account's stored
 * password and keeps the token it gets. A token the server refuses (NO_AUTH) is dropped, so the
 * next request signs in again. Without a login or a stored password the result is NO_AUTH and
 * nothing is sent.
 */
public abstract class SignedInCommand<P> extends Command<P, CommandStatus<?>> {

	static final String TOKEN_TYPE = "ru.pelraro";
	private static final String ACCOUNT_TYPE = "park.hotm.email.app";

	private final Context context;
	private final String login;

	protected SignedInCommand(Context context, String login, P params) {
		super(params);
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.login = login;
	}

	public Context getContext() {
		return context;
	}

	public String getLogin() {
		return login;
	}

	/** The request to send with the account's token. */
	protected abstract MailboxCommand<?> createRequest(String token);

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		if (TextUtils.isEmpty(login)) {
			return new CommandStatus.NO_AUTH<>();
		}
		Account account = new Account(login, ACCOUNT_TYPE);
		AccountManager accountManager = AccountManager.get(context);
		String token = accountManager.peekAuthToken(account, TOKEN_TYPE);
		if (TextUtils.isEmpty(token)) {
			String password = Authenticator.getAccountManager(context).getPassword(account);
			if (TextUtils.isEmpty(password)) {
				return new CommandStatus.NO_AUTH<>();
			}
			CommandStatus<?> signIn = run(new SignInCommand(context, new SignInCommand.Params(login, password)), selector);
			if (!(signIn instanceof CommandStatus.OK)) {
				return signIn;
			}
			token = ((SignInCommand.Result) signIn.getData()).getToken();
			accountManager.setAuthToken(account, TOKEN_TYPE, token);
		}
		CommandStatus<?> status = run(createRequest(token), selector);
		if (status instanceof CommandStatus.NO_AUTH) {
			accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
		}
		return status;
	}

	private CommandStatus<?> run(Command<?, CommandStatus<?>> request, ExecutorSelector selector) {
		try {
			return request.execute(selector).getOrThrow();
		} catch (InterruptedException e) {
			request.cancel();
			throw new CancellationException("Request interrupted");
		} catch (ExecutionException e) {
			return new CommandStatus.ERROR<>(e.getCause());
		}
	}
}
