package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * Loads the account's mail filters from the mail service (GET api/v1/filters) and puts them in
 * the mail store in place of the account's stored ones; the filter observers hear of it. OK
 * carries the number of filters; a refusal of the server leaves the stored filters.
 */
public class LoadFiltersCommand extends SignedInCommand<String> {

	public LoadFiltersCommand(Context context, String login) {
		super(context, login, login);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new Request(getContext(), getLogin(), token);
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		CommandStatus<?> status = super.onExecute(selector);
		if (!(status instanceof CommandStatus.OK)) {
			return status;
		}
		@SuppressWarnings("unchecked")
		List<Filter> filters = (List<Filter>) status.getData();
		try {
			store(filters);
		} catch (SQLException e) {
			return new CommandStatus.ERROR<>(e);
		}
		CommonDataManager.from(getContext()).postResourceChanged(Filter.CONTENT_URI);
		return new CommandStatus.OK<>(filters.size());
	}

	/** One load at a time replaces the stored filters, so two loads don't add up. */
	private void store(List<Filter> filters) throws SQLException {
		synchronized (LoadFiltersCommand.class) {
			Dao<Filter, Integer> dao = MailContentProvider.getDao(getContext(), Filter.class);
			DeleteBuilder<Filter, Integer> delete = dao.deleteBuilder();
			delete.where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(getLogin()));
			delete.delete();
			for (Filter filter : filters) {
				filter.setAccount(getLogin());
				dao.create(filter);
			}
		}
	}

	private static class Request extends MailboxCommand<Void> {

		Request(Context context, String login, String token) {
			super(context, login, token, null);
		}

		@Override
		protected Uri.Builder buildUri(Uri.Builder base) {
			return base.appendEncodedPath("api/v1/filters");
		}

		@Override
		protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
			JSONArray items = answer.getJSONArray("filters");
			List<Filter> filters = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Filter filter = new Filter();
				filter.setId(item.getLong("id"));
				filter.setCondition(item.optString("from"));
				filter.setFolder(item.optString("folder"));
				filter.setEnabled(item.optBoolean("enabled", true));
				filters.add(filter);
			}
			return new CommandStatus.OK<>(filters);
		}
	}
}
