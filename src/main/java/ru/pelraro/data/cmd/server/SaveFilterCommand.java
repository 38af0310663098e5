/*
 * Wraps a filter save in the signed-in flow: SignedInCommand gets a token and calls createRequest,
 * which builds the nested Request with the same Filter as its params. The Request posts a form
 * made from that filter and turns the JSON answer into an OK status.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Stores a filter of the account on the mail service (POST api/v1/filters/save): a filter with id
 * 0 is a new one. OK carries the filter's id.
 */
public class SaveFilterCommand extends SignedInCommand<Filter> {

	public SaveFilterCommand(Context context, String login, Filter filter) {
		super(context, login, filter);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		// getParams() is the Filter given to the constructor, passed on as it is.
		return new Request(getContext(), getLogin(), token, getParams());
	}

	private static class Request extends MailboxCommand<Filter> {

		Request(Context context, String login, String token, Filter filter) {
			super(context, login, token, filter);
		}

		@Override
		protected Uri.Builder buildUri(Uri.Builder base) {
			return base.appendEncodedPath("api/v1/filters/save");
		}

		@Override
		protected Map<String, String> getPostParams() {
			Map<String, String> form = new HashMap<>();
			// A new filter (id 0) sends no id field, so the form holds only from, folder and
			// enabled; id 42 adds "id"="42".
			if (getParams().getId() != 0) {
				form.put("id", String.valueOf(getParams().getId()));
			}
			form.put("from", getParams().getCondition());
			form.put("folder", getParams().getFolder());
			form.put("enabled", String.valueOf(getParams().isEnabled()));
			return form;
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) {
			// optLong gives 0 when the answer lacks a numeric "id", so that case still reports OK.
			return new CommandStatus.OK<>(answer.optLong("id"));
		}
	}
}
