/*
 * Builds the request for the signup alternatives call and turns its reply into a list of address
 * strings. RegistrationRequest runs the call and handles refusals, so this class supplies only the
 * path, the four form fields and the parsing of a success. The params carry the form's AccountData
 * and the phone token.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the registration service for free addresses made from the form's first and last name, in
 * the domain of the form's address. OK carries the list of full addresses.
 */
public class GetAltEmailByNameCmd<P extends GetAltEmailByNameCmd.Params> extends RegistrationRequest<P> {

    public GetAltEmailByNameCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/signup/alternatives");
    }

    @Override
    protected Map<String, String> getPostParams() {
        AccountData data = getParams().data;
        Map<String, String> form = new LinkedHashMap<>();
        form.put("first_name", data.getFirstName());
        form.put("last_name", data.getLastName());
        form.put("domain", data.getEmail().substring(data.getEmail().indexOf('@') + 1));
        form.put("phone_token", getParams().token);
        return form;
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) throws JSONException {
        // getJSONArray throws JSONException when "emails" is missing or is not an array. Entries
        // are read as strings in reply order, and an empty array gives OK with an empty list.
        JSONArray emails = answer.getJSONArray("emails");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            list.add(emails.getString(i));
        }
        return new CommandStatus.OK<>(list);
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
