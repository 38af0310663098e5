package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * Values read from a mailbox context.
 */
public final class MailboxContextUtils {

    private MailboxContextUtils() {
    }

    /**
     * The login of the context's profile, or null without a profile.
     */
    public static String getLogin(MailboxContext context) {
        MailboxProfile profile = context.getProfile();
        return profile != null ? profile.getLogin() : null;
    }
}
