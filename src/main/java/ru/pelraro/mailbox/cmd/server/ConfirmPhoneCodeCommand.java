package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Sends the code the phone got by SMS back to the mail service. OK carries the phone token that
 * registration by phone needs; a wrong code gives ERROR ("wrong_code").
 */
public class ConfirmPhoneCodeCommand extends ServerCommandBase<ConfirmPhoneCodeCommand.Params> {

    public ConfirmPhoneCodeCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/phone/confirm");
    }

    @Override
    protected Map<String, String> getPostParams() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("phone", getParams().phone);
        form.put("code", getParams().code);
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
        return new CommandStatus.OK<>(answer.getString("phone_token"));
    }

    public static class Params {
        private final String phone;
        private final String code;

        public Params(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }
}
