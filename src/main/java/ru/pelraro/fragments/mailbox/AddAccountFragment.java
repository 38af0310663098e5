/*
 * signIn checks the form, disables the button and runs a SignInCommand through the data manager.
 * Its listener passes the result on only while the fragment is still added. onSignInComplete
 * re-enables the button and maps the status. OK stores the account through addAccount and finishes
 * the activity; NO_AUTH, NETWORK_ERROR and any other status each show their own message.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import park.hotm.email.app.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.accounts.AddAccountRequest;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.mailbox.cmd.server.SignInCommand;

/**
 * Signs in an account with its login and password. The mail service checks them; a signed-in
 * account is stored in the account manager with its password and session token, becomes the
 * data manager's current account, and the screen ends with RESULT_OK. A refused login or an unreachable service shows an error and the form
 * stays.
 */
public class AddAccountFragment extends Fragment {

    /** Token type of the session token the service gives at sign-in. */
    static final String TOKEN_TYPE = "ru.pelraro";

    private EditText loginField;
    private EditText passwordField;
    private TextView errorView;
    private View signInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_account_fragment, container, false);
        loginField = (EditText) view.findViewById(R.id.login);
        passwordField = (EditText) view.findViewById(R.id.password);
        errorView = (TextView) view.findViewById(R.id.login_error);
        signInButton = view.findViewById(R.id.sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    private void signIn() {
        // The login is trimmed but the password is not, so spaces in a password are kept.
        String login = loginField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Checked before any network call, login first: with both fields empty, only the login
        // field shows an error.
        if (TextUtils.isEmpty(login)) {
            loginField.setError(getString(R.string.error_empty_login));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_empty_password));
            return;
        }
        // Clears an error left by an earlier attempt.
        showError(null);
        // Stays disabled until the result arrives, so another tap cannot start a second sign-in
        // meanwhile.
        signInButton.setEnabled(false);
        // The application context outlives the fragment, so the command does not hold on to the
        // activity.
        final Context context = getContext().getApplicationContext();
        final SignInCommand command = new SignInCommand(context, new SignInCommand.Params(login, password));
        CommonDataManager.from(context).executeCommand(command, new ExecutionListener() {
            @Override
            public void onCommandComplete(Command done) {
                // The result can arrive after the fragment is removed. isAdded skips it then,
                // since getActivity and getContext would return null.
                if (isAdded()) {
                    onSignInComplete(command);
                }
            }
        });
    }

    private void onSignInComplete(SignInCommand command) {
        signInButton.setEnabled(true);
        CommandStatus<?> status = command.getResult();
        if (status instanceof CommandStatus.OK) {
            // On OK the data is a SignInCommand.Result carrying the login and the session token.
            SignInCommand.Result result = (SignInCommand.Result) status.getData();
            // The password is taken from the command's params, the one sent to the service, not
            // the field's current text.
            addAccount(getContext().getApplicationContext(), command.getParams().getPassword(), result,
                    Authenticator.Type.DEFAULT.name());
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else if (status instanceof CommandStatus.NO_AUTH) {
            showError(getString(R.string.error_wrong_login_or_password));
        } else if (status instanceof CommandStatus.NETWORK_ERROR) {
            showError(getString(R.string.error_no_connection));
        } else {
            showError(getString(R.string.error_sign_in_failed));
        }
    }

    /**
     * Stores a signed-in account with its password, sign-in type and session token, and makes it
     * the data manager's current account.
     */
    public static void addAccount(Context context, String password, SignInCommand.Result result, String type) {
        // The account is named by the login the service returned, not the typed one, under the
        // app's account type.
        Account account = new Account(result.getLogin(), "park.hotm.email.app");
        new AddAccountRequest(Authenticator.getAccountManager(context), account, password)
                .putUserData("type", type)
                .execute();
        // The session token is stored under TOKEN_TYPE, so it can be read back from the account
        // manager by that type.
        AccountManager.get(context).setAuthToken(account, TOKEN_TYPE, result.getToken());
        // Last, the data manager switches to a profile of the new account.
        CommonDataManager.from(context).signIn(new MailboxProfile(result.getLogin(), password));
    }

    private void showError(String error) {
        errorView.setText(error);
        // Only null hides the view; an empty string would show an empty error line.
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }
}
