/*
 * createRequest builds an anonymous request that holds the token and the folder id. The request
 * posts the id as the "folder" field and does not read the answer's body.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Deletes a folder of the account on the mail service (POST api/v1/folders/delete). OK carries
 * the folder id.
 */
public class DeleteFolderCommand extends SignedInCommand<Long> {

	public DeleteFolderCommand(Context context, String login, long folderId) {
		super(context, login, folderId);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new MailboxCommand<Long>(getContext(), getLogin(), token, getParams()) {
			@Override
			protected Uri.Builder buildUri(Uri.Builder base) {
				return base.appendEncodedPath("api/v1/folders/delete");
			}

			@Override
			protected Map<String, String> getPostParams() {
				// The boxed id is sent as its decimal text, so 42 goes out as folder=42.
				return Collections.singletonMap("folder", String.valueOf(getParams()));
			}

			@Override
			protected CommandStatus<?> onResponse(JSONObject answer) {
				// OK carries the id that was sent, not a value taken from the answer.
				return new CommandStatus.OK<>(getParams());
			}
		};
	}
}
