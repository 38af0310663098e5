package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailboxProfile;

/**
 * For analytics: how the account signs in, the "type" the account manager keeps for it. Aborts
 * without a profile or a stored type.
 */
class DomainTypeEvaluator {
    private final Context context;
    private boolean abort;

    DomainTypeEvaluator(Context context) {
        this.context = context;
    }

    String evaluate(MailboxProfile profile) {
        String type = profile == null ? null : Authenticator.getAccountManager(context)
                .getUserData(new Account(profile.getLogin(), "park.hotm.email.app"), "type");
        if (type == null) {
            abort = true;
        }
        return type;
    }

    boolean abort() {
        return abort;
    }
}
