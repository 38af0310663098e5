package ru.pelraro.logic.prefetch;

import ru.pelraro.logic.content.MailboxContext;

/**
 * Loads ahead, for one account, the mails of the folder a context shows.
 */
public interface Prefetcher {

    void prefetch(MailboxContext context);
}
