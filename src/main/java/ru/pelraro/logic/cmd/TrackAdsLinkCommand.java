package ru.pelraro.logic.cmd;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.network.HostProvider;

/**
 * Calls an ad's tracking address (GET, with where the link was followed from and to, when known).
 * OK carries the address the ad leads to ("redirect"), or null when the answer names none.
 */
public class TrackAdsLinkCommand extends ServerCommandBase<String> {

    private final String linkSource;
    private final String linkTarget;

    public TrackAdsLinkCommand(Context context, final String url, String linkSource, String linkTarget) {
        super(context, url, new HostProvider(context, "ads", 0, 0) {
            @Override
            public Uri.Builder getUrlBuilder() {
                return Uri.parse(url).buildUpon();
            }
        });
        this.linkSource = linkSource;
        this.linkTarget = linkTarget;
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        if (linkSource != null) {
            base.appendQueryParameter("source", linkSource);
        }
        return linkTarget != null ? base.appendQueryParameter("target", linkTarget) : base;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>(answer.optString("redirect", null));
    }
}
