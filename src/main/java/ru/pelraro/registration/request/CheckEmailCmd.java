package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the registration service whether the form's address can be registered: OK when it is
 * free, ERROR with the ErrorValue list (e.g. email:exists) when not.
 */
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends RegistrationRequest<P> {

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/signup/check");
    }

    @Override
    protected Map<String, String> getPostParams() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", getParams().data.getEmail());
        form.put("phone_token", getParams().token);
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>();
    }

    public static class Params {
        final AccountData data;
        final String token;

        public Params(AccountData data, String token) {
            this.data = data;
            this.token = token;
        }
    }
}
