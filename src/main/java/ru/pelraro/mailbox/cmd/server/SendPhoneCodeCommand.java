package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Asks the mail service to send a confirmation code by SMS to the phone given. A number it does
 * not take gives ERROR.
 */
public class SendPhoneCodeCommand extends ServerCommandBase<String> {

    public SendPhoneCodeCommand(Context context, String phone) {
        super(context, phone);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/phone/code");
    }

    @Override
    protected Map<String, String> getPostParams() {
        return Collections.singletonMap("phone", getParams());
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>(getParams());
    }
}
