/*
 * Reads the current login from the default shared preferences once, at construction.
 * SignedInCommand then supplies a token and sends the nested Request, which posts the login as its
 * only form field.
 */
package ru.pelraro.data.cmd.server.session;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import ru.pelraro.data.cmd.server.SignedInCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Tells the mail service that the program came to the foreground with the current account
 * (POST api/v1/session/foreground). Without a current account nothing is sent (NO_AUTH).
 */
public class ForegroundCommand extends SignedInCommand<Void> {

	public ForegroundCommand(Context context) {
		// The login is fixed when the command is built, so a later account switch does not change
		// it. A missing key gives null, which onExecute turns into NO_AUTH.
		super(context, PreferenceManager.getDefaultSharedPreferences(context).getString("cur_account_login", null), null);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token);
	}

	private static class Request extends MailboxCommand<Void> {

		Request(Context context, String login, String token) {
			super(context, login, token, null);
		}

		@Override
		protected Uri.Builder buildUri(Uri.Builder base) {
			return base.appendEncodedPath("api/v1/session/foreground");
		}

		@Override
		protected java.util.Map<String, String> getPostParams() {
			return java.util.Collections.singletonMap("login", getLogin());
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) {
			// The answer's content is ignored.
			return new CommandStatus.OK<>();
		}
	}
}
