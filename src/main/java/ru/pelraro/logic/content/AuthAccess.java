package ru.pelraro.logic.content;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailboxProfile;

/**
 * Checks that the context's account is signed in: there is a profile and the account manager
 * does not mark it unauthorized (user data key_unauthorized=value_unauthorized).
 */
public class AuthAccess {
    private final Context context;
    private final MailboxContext mailboxContext;

    public AuthAccess(Context context, MailboxContext mailboxContext) {
        this.context = context;
        this.mailboxContext = mailboxContext;
    }

    public void check() throws AuthAccessException {
        MailboxProfile profile = mailboxContext.getProfile();
        if (profile == null || "value_unauthorized".equals(Authenticator.getAccountManager(context)
                .getUserData(new Account(profile.getLogin(), "park.hotm.email.app"), "key_unauthorized"))) {
            throw new AuthAccessException(profile);
        }
    }

    public static class AuthAccessException extends AccessibilityException {
        private static final long serialVersionUID = 3957785244367290313L;
        private final MailboxProfile profile;

        public AuthAccessException(MailboxProfile profile) {
            super("Account is not authorized: " + (profile == null ? null : profile.getLogin()));
            this.profile = profile;
        }

        public MailboxProfile getProfile() {
            return profile;
        }
    }
}
