package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.utils.Locator;

/**
 * The authenticator of the program's accounts (type park.hotm.email.app). Accounts are added by
 * the program itself after sign-in; a request from the system's account settings opens the
 * program, where the user signs in.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * How an account signed in, kept in its "type" user data by name.
     */
    public enum Type {
        DEFAULT,
        SMS,
        OAUTH;

        public static Type getDefaultType() {
            return DEFAULT;
        }
    }

    /**
     * The form of a mail address: a local part of letters, digits and ._%+- and a domain with
     * at least one dot and a top-level part of two or more letters.
     */
    public static final class EmailPatterns {
        public static final java.util.regex.Pattern EMAIL =
                java.util.regex.Pattern.compile("[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}");

        private EmailPatterns() {
        }
    }

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The program's shared account manager wrapper, so user data listeners hear every change
     * made through it.
     */
    public static AccountManagerWrapper getAccountManager(Context context) {
        return Locator.from(context).locate(AccountManagerWrapper.class);
    }

    /**
     * The type stored for the account with this login, or the default type when no account
     * manager is given or the account has no type.
     */
    public static Type detectType(String login, AccountManagerWrapper accountManager) {
        if (accountManager != null) {
            String type = accountManager.getUserData(new Account(login, "park.hotm.email.app"), "type");
            if (!TextUtils.isEmpty(type)) {
                return Type.valueOf(type);
            }
        }
        return Type.getDefaultType();
    }

    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signInIntent(response);
    }

    /**
     * Answers with the token the program stored for the account; without one the user has to sign
     * in again in the program.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            return signInIntent(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
