/*
 * Two phone steps and then a sign-in are each started through the request arbiter and observed on
 * the main thread. A progress dialog is shown before each call and dismissed in its callback. The
 * phone token lives as an intent extra and is copied to and from the saved state. A recreated
 * screen therefore skips the phone step and keeps the form the fragment manager restored, rather
 * than adding a second one.
 */
package ru.pelraro.mailapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import park.hotm.email.app.R;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.fragments.mailbox.AddAccountFragment;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.server.ConfirmPhoneCodeCommand;
import ru.pelraro.mailbox.cmd.server.SendPhoneCodeCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SignInCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.utils.Locator;

/**
 * Creating an account (action ru.pelraro.auth.REGISTRATION). First the phone: a code is sent to
 * it by SMS and the code typed back is confirmed by the mail service, which answers with a phone
 * token; a wrong code is refused and the step stays. The token and the phone ("phone_token",
 * "sms_phone") go into this screen's intent, where RegistrationMyComFragment, the form shown
 * next, reads them. Once the form's account is registered it is signed in and stored in the
 * account manager; completeRegistration ends the screen with RESULT_OK.
 */
public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {

    private EditText phoneField;
    private EditText codeField;
    private TextView phoneError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_phone_activity);
        setTitle(R.string.registration_title);
        phoneField = (EditText) findViewById(R.id.phone);
        codeField = (EditText) findViewById(R.id.phone_code);
        phoneError = (TextView) findViewById(R.id.phone_error);
        findViewById(R.id.send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        findViewById(R.id.confirm_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });
        // When the activity is recreated, the saved token and phone are copied back into the
        // intent, because the form and the check below read them from there.
        if (savedInstanceState != null && savedInstanceState.getString("phone_token") != null) {
            getIntent().putExtra("phone_token", savedInstanceState.getString("phone_token"))
                    .putExtra("sms_phone", savedInstanceState.getString("sms_phone"));
        }
        // A token means the phone step is done. The form is added only on a fresh start, since
        // after recreation the fragment manager has already restored it under the "registration"
        // tag.
        if (getIntent().getStringExtra("phone_token") != null) {
            showForm(savedInstanceState == null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving from the intent covers a token set by confirmCode as well as one restored in
        // onCreate. A null token is saved as null, and onCreate then shows the phone step again.
        outState.putString("phone_token", getIntent().getStringExtra("phone_token"));
        outState.putString("sms_phone", getIntent().getStringExtra("sms_phone"));
    }

    private String phone() {
        // Both steps read the number afresh from the field, trimmed of surrounding spaces.
        return phoneField.getText().toString().trim();
    }

    private void sendCode() {
        showPhoneError(0);
        final SendPhoneCodeCommand cmd = new SendPhoneCodeCommand(getApplicationContext(), phone());
        run(cmd, new CommandCallback<Object>() {
            @Override
            public void onComplete() {
                dismissProgress();
                if (cmd.statusOK()) {
                    findViewById(R.id.code_step).setVisibility(View.VISIBLE);
                    codeField.requestFocus();
                } else {
                    // A network error shows the connection message; any other failure is reported
                    // as a bad phone number.
                    showPhoneError(cmd.getResult() instanceof CommandStatus.NETWORK_ERROR
                            ? R.string.error_no_connection : R.string.registration_error_phone);
                }
            }
        });
    }

    private void confirmCode() {
        showPhoneError(0);
        final String phone = phone();
        final ConfirmPhoneCodeCommand cmd = new ConfirmPhoneCodeCommand(getApplicationContext(),
                new ConfirmPhoneCodeCommand.Params(phone, codeField.getText().toString().trim()));
        run(cmd, new CommandCallback<Object>() {
            @Override
            public void onComplete() {
                dismissProgress();
                if (cmd.statusOK()) {
                    // The token and the phone it was confirmed for go into the intent before
                    // showForm adds the form, so the form and onSaveInstanceState find them there.
                    getIntent().putExtra("phone_token", (String) cmd.getResult().getData()).putExtra("sms_phone", phone);
                    showForm(true);
                } else {
                    // Any failure other than a network error is reported as a wrong code, and the
                    // phone step stays on screen.
                    showPhoneError(cmd.getResult() instanceof CommandStatus.NETWORK_ERROR
                            ? R.string.error_no_connection : R.string.registration_error_wrong_code);
                }
            }
        });
    }

    /**
     * Every server call starts the progress dialog here, so each callback has to dismiss it before
     * it acts on the result.
     */
    private void run(ServerCommandBase<?> cmd, CommandCallback<Object> callback) {
        showProgress(getString(R.string.reg_dialog_text));
        cmd.execute(Locator.locate(this, RequestArbiter.class)).observe(Schedulers.mainThread(), callback);
    }

    private void showPhoneError(int error) {
        // Zero means no error: the text is cleared and the view is hidden.
        phoneError.setText(error == 0 ? null : getString(error));
        phoneError.setVisibility(error == 0 ? View.GONE : View.VISIBLE);
    }

    private void showForm(boolean add) {
        findViewById(R.id.phone_step).setVisibility(View.GONE);
        // add is false when the form was restored with the activity, but the phone step is hidden
        // in both cases.
        if (add) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.registration_container, new RegistrationMyComFragment(), "registration")
                    .commit();
        }
    }

    private RegistrationMyComFragment getForm() {
        return (RegistrationMyComFragment) getSupportFragmentManager().findFragmentByTag("registration");
    }

    /**
     * The account is registered: signs it in with its password, stores it in the account manager
     * with its session token and sign-in type, makes it the data manager's current account, then
     * lets the form finish (its avatar upload).
     */
    public void onAccountRegistered(final String password, final AccountData data, final String type) {
        final SignInCommand cmd = new SignInCommand(getApplicationContext(), new SignInCommand.Params(data.getEmail(), password));
        cmd.execute(Locator.locate(this, RequestArbiter.class)).observe(Schedulers.mainThread(), new CommandCallback<Object>() {
            @Override
            public void onComplete() {
                dismissProgress();
                // A failed sign-in shows an error and finishes without setting RESULT_OK, so the
                // caller gets the default cancelled result.
                if (!cmd.statusOK()) {
                    ErrorSnackbarBuilder.from(RegistrationPhoneActivity.this).newMessage()
                            .setText(R.string.error_sign_in_failed).show();
                    finish();
                    return;
                }
                // The account is stored before the form is told about it, so it is kept even when
                // no form is left to finish.
                AddAccountFragment.addAccount(getApplicationContext(), password, (SignInCommand.Result) cmd.getResult().getData(), type);
                RegistrationMyComFragment form = getForm();
                // When the form is missing or not attached, nothing else would call
                // completeRegistration, so the screen completes right here.
                if (form != null && form.isAdded()) {
                    form.onAccountAdded();
                } else {
                    completeRegistration();
                }
            }
        });
    }

    public void completeRegistration() {
        dismissProgress();
        // RESULT_OK tells the caller that an account was created and stored.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
