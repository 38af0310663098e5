package ru.pelraro.logic.content;

import android.content.Context;

import java.util.UUID;

import ru.pelraro.serverapi.OpenSessionCommand;

/**
 * One analytics session of the program: a new id each time it is opened, and when it started.
 */
public class AnalyticsSession {

    private final String id = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The request that tells the mail service this session opened for the context's account.
     */
    public OpenSessionCommand createOpenCommand(Context context, MailboxContext mailboxContext) {
        return new OpenSessionCommand(context, new OpenSessionCommand.Params(MailboxContextUtils.getLogin(mailboxContext), id));
    }
}
