package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Confirms a QR code of the web version's login for the account (POST api/v1/qr/confirm), so the
 * web page that shows the code signs in as it. A code that is unknown, used or too old gives
 * ERROR with EXPIRED.
 */
public class ConfirmQrLoginCommand extends SignedInCommand<String> {

	public static final String EXPIRED = "expired";

	public ConfirmQrLoginCommand(Context context, String login, String code) {
		super(context, login, code);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token, getParams());
	}

	private static class Request extends MailboxCommand<String> {

		Request(Context context, String login, String token, String code) {
			super(context, login, token, code);
		}

		@Override
		protected android.net.Uri.Builder buildUri(android.net.Uri.Builder base) {
			return base.appendEncodedPath("api/v1/qr/confirm");
		}

		@Override
		protected Map<String, String> getPostParams() {
			return Collections.singletonMap("code", getParams());
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) {
			return new CommandStatus.OK<>();
		}
	}
}
