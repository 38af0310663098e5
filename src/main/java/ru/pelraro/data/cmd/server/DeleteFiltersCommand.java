/*
 * The outer command keeps the login and the ids. createRequest is given a token and builds a
 * Request from them. That Request posts all the ids to the endpoint in one comma-joined "ids"
 * field.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Deletes filters of the account, by the service's ids, on the mail service
 * (POST api/v1/filters/delete).
 */
public class DeleteFiltersCommand extends SignedInCommand<String[]> {

	public DeleteFiltersCommand(Context context, String login, String[] ids) {
		super(context, login, ids);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token, getParams());
	}

	private static class Request extends MailboxCommand<String[]> {

		Request(Context context, String login, String token, String[] ids) {
			super(context, login, token, ids);
		}

		@Override
		protected Uri.Builder buildUri(Uri.Builder base) {
			return base.appendEncodedPath("api/v1/filters/delete");
		}

		@Override
		protected Map<String, String> getPostParams() {
			Map<String, String> form = new HashMap<>();
			// For example, ids {"3", "7"} send ids=3,7, and an empty array sends an empty string.
			form.put("ids", TextUtils.join(",", getParams()));
			return form;
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) {
			// OK carries the number of ids sent; the answer's body is not read.
			return new CommandStatus.OK<>(getParams().length);
		}
	}
}
