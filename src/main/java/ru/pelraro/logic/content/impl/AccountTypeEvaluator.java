package ru.pelraro.logic.content.impl;

import java.util.Set;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * For analytics: whether the account is new on this device ("new") or one whose login was seen
 * before ("known"). Aborts without a profile or before the known logins are loaded.
 */
class AccountTypeEvaluator {
    private final Set<String> cachedLogins;
    private boolean abort;

    AccountTypeEvaluator(Set<String> cachedLogins) {
        this.cachedLogins = cachedLogins;
    }

    String evaluate(MailboxProfile profile) {
        if (profile == null || cachedLogins == null) {
            abort = true;
            return null;
        }
        return cachedLogins.contains(profile.getLogin()) ? "known" : "new";
    }

    boolean abort() {
        return abort;
    }
}
