package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Loads an account's folders from the mail service (GET api/v1/folders: id, name, unread count,
 * whether a password protects it) and puts them in the mail store in the server's order, in place
 * of the account's stored folders. OK carries the number of folders.
 */
public class LoadFoldersCommand extends SignedInCommand<String> {

	public LoadFoldersCommand(Context context, String login) {
		super(context, login, login);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new MailboxCommand<String>(getContext(), getLogin(), token, getLogin()) {
			@Override
			protected Uri.Builder buildUri(Uri.Builder base) {
				return base.appendEncodedPath("api/v1/folders");
			}

			@Override
			protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
				JSONArray array = answer.getJSONArray("folders");
				List<MailBoxFolder> folders = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					MailBoxFolder folder = new MailBoxFolder();
					folder.setId(item.getLong("id"));
					folder.setAccountName(getLogin());
					folder.setName(item.optString("name", ""));
					folder.setUnreadCount(item.optInt("unread"));
					folder.setAccessRestricted(item.optBoolean("protected"));
					folder.setIsSystem(item.optBoolean("system"));
					folder.setIndex(i);
					folders.add(folder);
				}
				return new CommandStatus.OK<>(folders);
			}
		};
	}

	/** One load at a time, from its request to its store: an earlier answer stored last would undo a later one. */
	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		synchronized (LoadMailsCommand.STORE_LOCK) {
			CommandStatus<?> status = super.onExecute(selector);
			if (!(status instanceof CommandStatus.OK)) {
				return status;
			}
			@SuppressWarnings("unchecked")
			List<MailBoxFolder> folders = (List<MailBoxFolder>) status.getData();
			try {
				Dao<MailBoxFolder, Integer> dao = MailContentProvider.getFoldersDao(getContext());
				// deleted one by one, so that they leave the object cache (and the data cache) too
				dao.delete(dao.queryBuilder().where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(getLogin())).query());
				for (MailBoxFolder folder : folders) {
					dao.create(folder);
				}
			} catch (SQLException e) {
				return new CommandStatus.ERROR<>(e);
			}
			return new CommandStatus.OK<>(folders.size());
		}
	}
}
