package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.registration.ui.ErrorValue;

/**
 * A call of the registration service. A refusal gives ERROR with the list of ErrorValue the
 * service named in its "errors".
 */
abstract class RegistrationRequest<P> extends ServerCommandBase<P> {

    RegistrationRequest(Context context, P params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onErrorResponse(int code, JSONObject answer) {
        List<ErrorValue> errors = new ArrayList<>();
        JSONArray list = answer.optJSONArray("errors");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject error = list.optJSONObject(i);
            errors.add(new ErrorValue(error.optString("field"), error.optString("error")));
        }
        return new CommandStatus.ERROR<>(errors);
    }
}
