/*
 * Sends a login and password to the mail service's auth path and turns the JSON answer into a
 * Result that holds the login and the returned token. The three overrides give ServerCommandBase
 * the address, the form fields and the handling of the answer; both constructors only pass their
 * arguments on.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.HostProvider;

/**
 * Checks a login and password with the mail service. OK carries a Result with the session token
 * for the account; a refused login or password gives NO_AUTH.
 */
public class SignInCommand extends ServerCommandBase<SignInCommand.Params> {

    public SignInCommand(Context context, Params params) {
        super(context, params);
    }

    public SignInCommand(Context context, Params params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        // The path is appended without percent-encoding, so its slashes stay separators and the
        // request goes to the base address followed by api/v1/auth.
        return base.appendEncodedPath("api/v1/auth");
    }

    @Override
    protected Map<String, String> getPostParams() {
        // LinkedHashMap keeps insertion order, so the form carries login first and then password.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("login", getParams().getLogin());
        form.put("password", getParams().getPassword());
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
        // The login comes from the params, not from the answer; if the answer has no token key,
        // getString throws JSONException and no OK is returned.
        return new CommandStatus.OK<>(new Result(getParams().getLogin(), answer.getString("token")));
    }

    public static class Params {
        private final String login;
        private final String password;

        public Params(String login, String password) {
            this.login = login;
            this.password = password;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class Result {
        private final String login;
        private final String token;

        public Result(String login, String token) {
            this.login = login;
            this.token = token;
        }

        public String getLogin() {
            return login;
        }

        public String getToken() {
            return token;
        }
    }
}
