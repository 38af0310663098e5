package ru.pelraro.logic.content.impl;

import java.util.Locale;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * For analytics: the mail service of an account, the domain of its login. Aborts when there is
 * no profile or the login has no domain.
 */
class AccountServiceEvaluator {
    private boolean abort;

    String evaluate(MailboxProfile profile) {
        String login = profile == null ? null : profile.getLogin();
        int at = login == null ? -1 : login.lastIndexOf('@');
        if (at < 0 || at == login.length() - 1) {
            abort = true;
            return null;
        }
        return login.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    boolean abort() {
        return abort;
    }
}
