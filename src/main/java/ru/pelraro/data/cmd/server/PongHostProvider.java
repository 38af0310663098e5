package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.network.HostProvider;

/**
 * The host of a pong URL that came with a push message: the pong goes back where the push says.
 */
public class PongHostProvider extends HostProvider {

    private final Uri pongUri;

    public PongHostProvider(Context context, Uri pongUri) {
        super(context, "pong", 0, 0);
        this.pongUri = pongUri;
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        return new Uri.Builder().scheme(pongUri.getScheme()).encodedAuthority(pongUri.getEncodedAuthority());
    }
}
