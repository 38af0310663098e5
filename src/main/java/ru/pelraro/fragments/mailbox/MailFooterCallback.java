package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.mailbox.cmd.Command;

/**
 * What the mail view hears while its mail is fetched (GetMessageEvent) and when the suggested
 * replies for the footer arrive (MailFooterSource).
 */
public interface MailFooterCallback {

    void onContentLoading();

    void onContentLoaded(Command<?, ?> command, @Nullable BannersContent topBanner, @Nullable BannersContent bottomBanner);

    void onAccessDenied();

    void onLoadError();

    void onSmartRepliesLoaded(List<String> replies);
}
