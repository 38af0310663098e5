/*
 * Each factory fills a form and picks an endpoint path, which the private constructor keeps
 * alongside the form. createRequest then posts that form unchanged to that path, so the endpoint
 * and its fields come only from the factory used.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;

/**
 * Changes the account's folders on the mail service: renames one (rename) or makes one
 * (create). OK carries the folder's id.
 */
public class EditFolderCommand extends SignedInCommand<Map<String, String>> {

	/**
	 * The endpoint, fixed by the factory: "api/v1/folders/rename" or "api/v1/folders/create".
	 */
	private final String path;

	private EditFolderCommand(Context context, String login, String path, Map<String, String> form) {
		super(context, login, form);
		this.path = path;
	}

	public static EditFolderCommand rename(Context context, String login, long folderId, String name) {
		Map<String, String> form = new HashMap<>();
		form.put("folder", String.valueOf(folderId));
		form.put("name", name);
		return new EditFolderCommand(context, login, "api/v1/folders/rename", form);
	}

	public static EditFolderCommand create(Context context, String login, String name, long parentId) {
		Map<String, String> form = new HashMap<>();
		form.put("name", name);
		// For example, create(context, login, "Work", 5) posts name=Work and parent=5 to the
		// create endpoint.
		form.put("parent", String.valueOf(parentId));
		return new EditFolderCommand(context, login, "api/v1/folders/create", form);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new MailboxCommand<Map<String, String>>(getContext(), getLogin(), token, getParams()) {
			@Override
			protected Uri.Builder buildUri(Uri.Builder base) {
				return base.appendEncodedPath(path);
			}

			@Override
			protected Map<String, String> getPostParams() {
				return getParams();
			}

			@Override
			protected CommandStatus<?> onResponse(JSONObject answer) {
				// optLong gives 0 when the answer has no "folder" or it is not a number. Both
				// rename and create take their id from the answer.
				return new CommandStatus.OK<>(answer.optLong("folder"));
			}
		};
	}
}
