package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.registration.ui.AccountData;

/**
 * Registers the account of the form with the phone confirmed earlier (its phone token). OK
 * carries an AuthorizeRequestCommand.Result with the login and password the account signs in
 * with; a refusal gives ERROR with the list of ErrorValue.
 */
public class RegistrationByPhoneCmd extends RegistrationRequest<RegistrationByPhoneCmd.Params> {

    public RegistrationByPhoneCmd(Context context, AccountData data, String phoneToken) {
        super(context, new Params(data, phoneToken));
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/signup");
    }

    @Override
    protected Map<String, String> getPostParams() {
        AccountData data = getParams().data;
        Map<String, String> form = new LinkedHashMap<>();
        form.put("first_name", data.getFirstName());
        form.put("last_name", data.getLastName());
        form.put("email", data.getEmail());
        form.put("password", data.getPassword());
        form.put("phone_token", getParams().phoneToken);
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
        return new CommandStatus.OK<>(new AuthorizeRequestCommand.Result(answer.getString("login"), getParams().data.getPassword()));
    }

    public static class Params {
        private final AccountData data;
        private final String phoneToken;

        Params(AccountData data, String phoneToken) {
            this.data = data;
            this.phoneToken = phoneToken;
        }
    }
}
