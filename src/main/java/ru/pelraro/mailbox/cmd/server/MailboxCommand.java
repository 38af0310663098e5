package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.pelraro.network.HostProvider;

/**
 * A request made for a signed-in account: it carries the token SignInCommand got for that account.
 * A token the server no longer accepts gives NO_AUTH.
 */
public abstract class MailboxCommand<P> extends ServerCommandBase<P> {

    private final String login;
    private final String token;

    protected MailboxCommand(Context context, String login, String token, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
        this.login = login;
        this.token = token;
    }

    protected MailboxCommand(Context context, String login, String token, P params) {
        this(context, login, token, params, mailApi(context));
    }

    public String getLogin() {
        return login;
    }

    @Override
    protected void addHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
    }
}
