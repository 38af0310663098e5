package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.HostProvider;

/**
 * Opens a password-protected folder of a signed-in account. OK carries the folder id; a wrong
 * folder password gives FOLDER_ACCESS_DENIED.
 */
public class FolderLoginCommand extends MailboxCommand<FolderLoginCommand.Params> {

    public FolderLoginCommand(Context context, String login, String token, Params params) {
        super(context, login, token, params);
    }

    public FolderLoginCommand(Context context, String login, String token, Params params, HostProvider hostProvider) {
        super(context, login, token, params, hostProvider);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/folders/login");
    }

    @Override
    protected Map<String, String> getPostParams() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("folder", String.valueOf(getParams().getFolderId()));
        form.put("password", getParams().getPassword());
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>(getParams().getFolderId());
    }

    @Override
    protected CommandStatus<?> onErrorResponse(int code, JSONObject answer) {
        if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            return new CommandStatus.FOLDER_ACCESS_DENIED<>(getParams().getFolderId());
        }
        return super.onErrorResponse(code, answer);
    }

    public static class Params {
        private final long folderId;
        private final String password;

        public Params(long folderId, String password) {
            this.folderId = folderId;
            this.password = password;
        }

        public long getFolderId() {
            return folderId;
        }

        public String getPassword() {
            return password;
        }
    }
}
