package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.logic.content.MailboxContextUtils;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Loads a page of a folder's mails from the mail service (GET api/v1/folders/messages) and stores
 * them (server id, subject, unread flag, sender when given) in the mail store under the account and folder; a mail
 * already stored for the account is updated and moved to that folder. Unread-only loads ask the server for the unread mails of the page only.
 * OK carries the number of mails stored; a refusal of the server gives its status and stores
 * nothing.
 */
public class LoadMailsCommand extends SignedInCommand<LoadMailsParams<Long>> {

	private final boolean unreadOnly;

	public LoadMailsCommand(Context context, LoadMailsParams<Long> params, boolean unreadOnly) {
		super(context, MailboxContextUtils.getLogin(params.getMailboxContext()), params);
		this.unreadOnly = unreadOnly;
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token, getParams(), unreadOnly);
	}

	/**
	 * One load or edit at a time, each from its request to its store: loads of a folder (the list's,
	 * the sync's, the prefetch's) run together, and each would insert a mail not yet stored; a load
	 * answered before an edit reached the server would store the mail as it was before the edit.
	 */
	static final Object STORE_LOCK = new Object();

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		synchronized (STORE_LOCK) {
			CommandStatus<?> status = super.onExecute(selector);
			if (!(status instanceof CommandStatus.OK)) {
				return status;
			}
			@SuppressWarnings("unchecked")
			List<String[]> loaded = (List<String[]>) status.getData();
			try {
				store(loaded);
			} catch (SQLException e) {
				return new CommandStatus.ERROR<>(e);
			}
			return new CommandStatus.OK<>(loaded.size());
		}
	}

	/** Each mail as {id, subject, unread "1"/"0", sender ("" when the server does not say)}. */
	private void store(List<String[]> loaded) throws SQLException {
		Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(getContext());
		String folder = String.valueOf(getParams().getContainerId());
		for (String[] mail : loaded) {
			int updated = dao.updateRaw("UPDATE mail_message SET folder = ?, subject = ?, unread = ?,"
					+ " from_addr = CASE WHEN ? = '' THEN from_addr ELSE ? END WHERE account = ? AND id = ?",
					folder, mail[1], mail[2], mail[3], mail[3], getLogin(), mail[0]);
			if (updated == 0) {
				dao.updateRaw("INSERT INTO mail_message (id, account, folder, subject, unread, from_addr) VALUES (?, ?, ?, ?, ?, ?)",
						mail[0], getLogin(), folder, mail[1], mail[2], mail[3]);
			}
		}
	}

	private static class Request extends MailboxCommand<LoadMailsParams<Long>> {

		private final boolean unreadOnly;

		Request(Context context, String login, String token, LoadMailsParams<Long> params, boolean unreadOnly) {
			super(context, login, token, params);
			this.unreadOnly = unreadOnly;
		}

		@Override
		protected Uri.Builder buildUri(Uri.Builder base) {
			base.appendEncodedPath("api/v1/folders/messages")
					.appendQueryParameter("folder", String.valueOf(getParams().getContainerId()))
					.appendQueryParameter("offset", String.valueOf(getParams().getOffset()))
					.appendQueryParameter("limit", String.valueOf(getParams().getLimit()));
			return unreadOnly ? base.appendQueryParameter("unread", "1") : base;
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
			JSONArray mails = answer.getJSONArray("mails");
			List<String[]> loaded = new ArrayList<>();
			for (int i = 0; i < mails.length(); i++) {
				JSONObject mail = mails.getJSONObject(i);
				loaded.add(new String[] {mail.getString("id"), mail.optString("subject", ""),
						mail.optBoolean("unread") ? "1" : "0", mail.optString("from", "")});
			}
			return new CommandStatus.OK<>(loaded);
		}
	}
}
