package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.mailbox.cmd.Command;

/**
 * Hears the end of a mail's fetch, with the banners to show above and below it.
 */
public interface GetMessageListener {

    void onGetMessageCmdCompleted(Command<?, ?> command, @Nullable BannersContent topContent, @Nullable BannersContent bottomContent);
}
