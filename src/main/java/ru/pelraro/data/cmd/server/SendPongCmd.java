/*
 * Sends a pong to the host that the PongHostProvider gives. The stored URL supplies only its path
 * and query; the scheme and host come from the base builder.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import ru.pelraro.data.entities.PongUrl;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

/**
 * Confirms a push message by requesting its pong URL (path and query as the push gave them).
 */
public class SendPongCmd extends ServerCommandBase<SendPongCmd.PongCommandParams> {

    public SendPongCmd(Context context, PongCommandParams params, PongHostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        // The parsed URL's scheme and authority are not used below.
        Uri pong = Uri.parse(getParams().getUrl());
        // encodedPath replaces any path the base had. A URL without a query passes null as the
        // query.
        return base.encodedPath(pong.getEncodedPath()).encodedQuery(pong.getEncodedQuery());
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        // The body is not read, so any answer that reaches here counts as OK.
        return new CommandStatus.OK<>();
    }

    public static class PongCommandParams {
        private final String url;

        public PongCommandParams(String url) {
            this.url = url;
        }

        /**
         * Uses the string from the PongUrl; a null PongUrl throws NullPointerException.
         */
        public PongCommandParams(PongUrl url) {
            this(url.getUrl());
        }

        public String getUrl() {
            return url;
        }
    }
}
