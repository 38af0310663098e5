package ru.pelraro.serverapi;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Server requests made on behalf of an account in an analytics session.
 */
public final class ServerCommands {

    private ServerCommands() {
    }

    /**
     * The command run for the account: nothing is sent, and the result is NO_AUTH, without a login,
     * without a session or for an account marked unauthorized; else the result is the command's.
     */
    public static Command<Void, Object> wrap(Context context, String login, SessionParams session, Command<?, ?> command) {
        return new AccountCommand(context.getApplicationContext(), login, session, command);
    }

    /**
     * The analytics session a request belongs to.
     */
    public static class SessionParams {
        private final String sessionId;

        public SessionParams(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    private static class AccountCommand extends CommandGroup {
        private final Context context;
        private final String login;
        private final SessionParams session;

        AccountCommand(Context context, String login, SessionParams session, Command<?, ?> command) {
            this.context = context;
            this.login = login;
            this.session = session;
            addCommand(command);
        }

        @Override
        protected Object onExecute(ExecutorSelector selector) {
            if (TextUtils.isEmpty(login) || session == null || "value_unauthorized".equals(Authenticator
                    .getAccountManager(context).getUserData(new Account(login, "park.hotm.email.app"), "key_unauthorized"))) {
                return new CommandStatus.NO_AUTH<>();
            }
            return super.onExecute(selector);
        }
    }
}
