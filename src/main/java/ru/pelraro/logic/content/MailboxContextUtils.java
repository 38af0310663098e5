package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.serverapi.ServerCommands;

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

    /**
     * The analytics session that requests made in the context belong to.
     */
    public static ServerCommands.SessionParams getSessionParams(MailboxContext context) {
        return new ServerCommands.SessionParams(context.getAnalyticsSession().getId());
    }
}
