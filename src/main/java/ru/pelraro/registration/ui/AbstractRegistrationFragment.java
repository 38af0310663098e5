/*
 * Binds the form's four fields in onCreateView and wires the address field's focus and the Next
 * button. Every error, local or from the service, is an inflated row in linear_container, and
 * reg_erros is shown or hidden around those rows. Subclasses supply the domain, the two service
 * commands and what Next does once the form passes. Service calls go through the RequestArbiter
 * with replies observed on the main thread, and a reply is dropped once the fragment is no longer
 * added.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.utils.Locator;

/**
 * The registration form: first and last name, the local part of the new address in getDomain(),
 * and a password. Next checks the form (a first name, an address of letters, digits, '.', '_' or
 * '-', a password of at least 6 characters); only a form without errors goes on to
 * processNextButtonClicked. Entering the address field with a name typed asks the service for
 * free addresses; leaving it asks whether the address is free. Refusals are listed in the error
 * container.
 */
public abstract class AbstractRegistrationFragment extends Fragment {

    static final int MIN_PASSWORD_LENGTH = 6;

    private EditText firstName;
    private EditText lastName;
    private AutoCompleteTextView email;
    private EditText password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_fragment, container, false);
        firstName = (EditText) view.findViewById(R.id.username);
        lastName = (EditText) view.findViewById(R.id.last_name);
        email = (AutoCompleteTextView) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        ((TextView) view.findViewById(R.id.domain)).setText("@" + getDomain());
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Suggestions are fetched only while the address is still empty and both names are
                // filled. Leaving a non-empty address runs the availability check instead, and any
                // other focus change does nothing.
                if (hasFocus && text(email).isEmpty() && !text(firstName).isEmpty() && !text(lastName).isEmpty()) {
                    loadEmailSuggestions();
                } else if (!hasFocus && !text(email).isEmpty()) {
                    checkEmail();
                }
            }
        });
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClicked();
            }
        });
        return view;
    }

    /**
     * Trims surrounding spaces, so a field of only spaces counts as empty; the password is read
     * untrimmed.
     */
    private static String text(TextView view) {
        return view.getText().toString().trim();
    }

    protected AccountData getAccountData() {
        return new AccountData(text(firstName), text(lastName), text(email) + "@" + getDomain(), password.getText().toString());
    }

    protected abstract String getDomain();

    protected void setEmailSuggestions(List<String> emails) {
        email.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, emails));
        // The adapter is replaced on every call. The dropdown opens only if the field still has
        // focus and there is at least one address.
        if (email.hasFocus() && !emails.isEmpty()) {
            email.showDropDown();
        }
    }

    protected void onNextButtonClicked() {
        // Clearing first makes the child count below reflect only this pass's checks. An empty
        // first name and a 4-character password add two rows, so the errors show and
        // processNextButtonClicked is not called.
        hideErrorViews();
        if (text(firstName).isEmpty()) {
            addError(getString(R.string.registration_error_first_name));
        }
        // The + makes an empty local part fail, and an '@' or a space inside also fails.
        if (!text(email).matches("[A-Za-z0-9._-]+")) {
            addError(getString(R.string.registration_error_email_invalid));
        }
        // Untrimmed length, so spaces count towards the six characters.
        if (password.getText().length() < MIN_PASSWORD_LENGTH) {
            addError(getString(R.string.registration_error_password_short));
        }
        if (((LinearLayout) getView().findViewById(R.id.linear_container)).getChildCount() > 0) {
            showErrors();
        } else {
            hideErrorContainer();
            processNextButtonClicked();
        }
    }

    protected abstract void processNextButtonClicked();

    protected abstract CheckEmailCmd<? extends CheckEmailCmd.Params> getCheckEmailCmd();

    protected abstract GetAltEmailByNameCmd<? extends GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd();

    private void checkEmail() {
        final CheckEmailCmd<?> cmd = getCheckEmailCmd();
        run(cmd, new CommandCallback<Object>() {
            @Override
            public void onComplete() {
                CommandStatus<?> status = cmd.getResult();
                // Only an ERROR carrying a non-empty list is shown; OK, other statuses or an empty
                // list leave the current errors as they are. isAdded keeps a late reply from
                // touching a detached fragment's views.
                if (isAdded() && status instanceof CommandStatus.ERROR && status.getData() instanceof List
                        && !((List<?>) status.getData()).isEmpty()) {
                    showResErrors((List<?>) status.getData());
                }
            }
        });
    }

    private void loadEmailSuggestions() {
        final GetAltEmailByNameCmd<?> cmd = getGetAltEmailByNameCmd();
        run(cmd, new CommandCallback<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onComplete() {
                // On failure no suggestions are set, so the field keeps its previous adapter.
                if (isAdded() && cmd.statusOK()) {
                    setEmailSuggestions((List<String>) cmd.getResult().getData());
                }
            }
        });
    }

    private void run(ServerCommandBase<?> cmd, CommandCallback<Object> callback) {
        Context context = getContext().getApplicationContext();
        // Observing on Schedulers.mainThread() lets the callbacks change views directly.
        cmd.execute(Locator.locate(context, RequestArbiter.class)).observe(Schedulers.mainThread(), callback);
    }

    /** Lists the service's refusals (ErrorValue) in place of the errors shown. */
    protected void showResErrors(List<?> errors) {
        hideErrorViews();
        for (Object error : errors) {
            // Every element must be an ErrorValue; any other type throws ClassCastException here.
            processError((ErrorValue) error);
        }
        showErrors();
    }

    protected void processError(ErrorValue error) {
        addError(getString(errorText(error)));
    }

    private static int errorText(ErrorValue error) {
        // String.valueOf turns a null reason into "null", so the switch never sees null and that
        // case falls to the unknown-error text.
        switch (String.valueOf(error.getError())) {
            case "exists":
                return R.string.registration_error_email_exists;
            case "invalid_email":
                return R.string.registration_error_email_invalid;
            case "empty_password":
                return R.string.registration_error_password_short;
            case "invalid_phone_token":
                return R.string.registration_error_phone_token;
            default:
                return R.string.unknown_error;
        }
    }

    protected void putExtrasInConfirmationIntent(Intent intent) {
        intent.putExtra("account_data", getAccountData());
    }

    protected void addError(String error) {
        // The container is passed only for layout parameters. attachToRoot is false, so the row is
        // added to the container explicitly on the next line.
        TextView view = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.registration_error, (ViewGroup) getView().findViewById(R.id.linear_container), false);
        view.setText(error);
        ((ViewGroup) getView().findViewById(R.id.linear_container)).addView(view);
    }

    protected void hideErrorViews() {
        ((ViewGroup) getView().findViewById(R.id.linear_container)).removeAllViews();
    }

    protected void showErrors() {
        getView().findViewById(R.id.reg_erros).setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        getView().findViewById(R.id.reg_erros).setVisibility(View.GONE);
    }

    protected abstract void startProgress();

    protected abstract void stopProgress();
}
