package ru.pelraro.serverapi;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

/**
 * Tells the mail service that an account's analytics session opened (POST /api/v1/session with
 * the login and the session id).
 */
public class OpenSessionCommand extends ServerCommandBase<OpenSessionCommand.Params> {

    public OpenSessionCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/session");
    }

    @Override
    protected Map<String, String> getPostParams() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("login", getParams().getLogin());
        form.put("session", getParams().getSessionId());
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>();
    }

    public static class Params {
        private final String login;
        private final String sessionId;

        public Params(String login, String sessionId) {
            this.login = login;
            this.sessionId = sessionId;
        }

        public String getLogin() {
            return login;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
