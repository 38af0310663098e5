package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The ads parameters of the account: the stored ones while their time to live lasts, else new ones
 * from the mail service (GET api/v1/ads/parameters, the time to live in seconds), which replace
 * the stored ones with the time they were got. OK carries the AdvertisingParameters.
 */
public class LoadAdsParametersCommand extends SignedInCommand<Void> {

	public LoadAdsParametersCommand(Context context, String login) {
		super(context, login, null);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new MailboxCommand<Void>(getContext(), getLogin(), token, null) {
			@Override
			protected Uri.Builder buildUri(Uri.Builder base) {
				return base.appendEncodedPath("api/v1/ads/parameters");
			}

			@Override
			protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
				return new CommandStatus.OK<>(answer.getLong("ttl"));
			}
		};
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		try {
			Dao<AdvertisingParameters, Integer> dao = MailContentProvider.getDao(getContext(), AdvertisingParameters.class);
			List<AdvertisingParameters> stored = dao.queryForAll();
			long now = System.currentTimeMillis();
			if (!stored.isEmpty() && now - stored.get(0).getLastRefresh() < stored.get(0).getTtl() * 1000L) {
				return new CommandStatus.OK<>(stored.get(0));
			}
			CommandStatus<?> status = super.onExecute(selector);
			if (!(status instanceof CommandStatus.OK)) {
				return status;
			}
			AdvertisingParameters parameters = new AdvertisingParameters((Long) status.getData(), now);
			dao.deleteBuilder().delete();
			dao.create(parameters);
			return new CommandStatus.OK<>(parameters);
		} catch (SQLException e) {
			return new CommandStatus.ERROR<>(e);
		}
	}
}
