/*
 * Fetches the ad content for one place and either returns it or stores it. createRequest builds
 * the GET address from the params' location and type, adding participants when present, and passes
 * the JSON answer through untouched. onExecute then chooses by type: it builds an
 * InterstitialContent straight from the answer, or it hands the answer to store. store runs in one
 * database transaction; it drops every content row of the place with its banners, then writes new
 * settings, a content row and one banner per answer entry.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingSettingsImpl;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.InterstitialContent;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Loads the ad content of a place from the mail service (GET api/v1/ads/content with the place,
 * the kind and the mail's participants). Banners replace the ones stored for the place, with the
 * folders they may show in and each banner's ad networks; an interstitial is not stored. OK carries
 * the content; a place without ads gives the server's refusal, an unknown ad network an error.
 */
public class LoadAdsContentCommand extends SignedInCommand<AdvertisingContentInfo> {

	public LoadAdsContentCommand(Context context, String login, AdvertisingContentInfo info) {
		super(context, login, info);
	}

	@Override
	protected MailboxCommand<?> createRequest(String token) {
		return new MailboxCommand<AdvertisingContentInfo>(getContext(), getLogin(), token, getParams()) {
			@Override
			protected Uri.Builder buildUri(Uri.Builder base) {
				base.appendEncodedPath("api/v1/ads/content")
						.appendQueryParameter("location", getParams().getLocation().name().toLowerCase(Locale.ROOT))
						.appendQueryParameter("type", getParams().getType().name().toLowerCase(Locale.ROOT));
				// Without participants the parameter is left out rather than sent as the text
				// null.
				return getParams().getParticipants() == null ? base : base.appendQueryParameter("participants", getParams().getParticipants());
			}

			@Override
			protected CommandStatus<?> onResponse(JSONObject answer) {
				return new CommandStatus.OK<>(answer);
			}
		};
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		CommandStatus<?> status = super.onExecute(selector);
		// Refusals and errors come back unchanged, so the cast below only handles the OK that
		// onResponse made from the raw answer.
		if (!(status instanceof CommandStatus.OK)) {
			return status;
		}
		JSONObject answer = (JSONObject) status.getData();
		Advertising.Location location = getParams().getLocation();
		try {
			if (getParams().getType() == Advertising.Type.INTERSTITIAL) {
				// title and url are required, and a missing one throws JSONException, which ends
				// as ERROR; text falls back to "" and show_url to null.
				return new CommandStatus.OK<>(new InterstitialContent(location, answer.getString("title"),
						answer.optString("text", ""), answer.getString("url"), answer.optString("show_url", null)));
			}
			return new CommandStatus.OK<>(store(location, answer));
		} catch (JSONException | SQLException | IllegalArgumentException e) {
			// IllegalArgumentException comes from AdsProvider.Type.valueOf when a banner names an
			// ad network that matches no constant.
			return new CommandStatus.ERROR<>(e);
		}
	}

	private BannersContent store(final Advertising.Location location, final JSONObject answer) throws JSONException, SQLException {
		final Dao<BannersContent, Integer> contents = MailContentProvider.getAdvertisingContentDao(getContext());
		final Dao<AdvertisingBanner, Integer> banners = MailContentProvider.getAdvertisingBannerDao(getContext());
		// An exception inside call rolls back the whole transaction, so a bad banner leaves the
		// place's earlier content in place.
		return TransactionManager.callInTransaction(contents.getConnectionSource(), new Callable<BannersContent>() {
			@Override
			public BannersContent call() throws Exception {
				for (BannersContent old : contents.queryForEq("location", location)) {
					// Banners are deleted before their content row, since each banner refers to
					// it.
					banners.delete(old.getBanners());
					contents.delete(old);
				}
				// A missing folders value gives "" and a missing foreground_reload gives false;
				// the settings are created first so that the content row can refer to them.
				AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl(answer.optString("folders", ""), answer.optBoolean("foreground_reload"));
				MailContentProvider.getAdvertisingSettingsDao(getContext()).create(settings);
				BannersContent content = new BannersContent(location, settings);
				contents.create(content);
				JSONArray list = answer.getJSONArray("banners");
				for (int i = 0; i < list.length(); i++) {
					JSONObject banner = list.getJSONObject(i);
					JSONArray providers = banner.getJSONArray("providers");
					List<AdsProvider.Type> providerTypes = new ArrayList<>();
					for (int j = 0; j < providers.length(); j++) {
						// The name is uppercased with Locale.ROOT to match the enum constants
						// whatever the device locale.
						providerTypes.add(AdsProvider.Type.valueOf(providers.getString(j).toUpperCase(Locale.ROOT)));
					}
					banners.create(new AdvertisingBanner(content, banner.getString("title"), banner.getString("url"), providerTypes));
				}
				// The content is read back by its id instead of returning the object that was
				// built before its banners existed.
				return contents.queryForSameId(content);
			}
		});
	}
}
