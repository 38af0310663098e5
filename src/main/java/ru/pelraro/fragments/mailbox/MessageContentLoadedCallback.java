package ru.pelraro.fragments.mailbox;

import android.webkit.WebView;

import ru.pelraro.data.entities.MailMessageContent;

/**
 * Tells whether a page the web view finished is still the given mail's body (the mail view tags
 * the web view with the id of the mail it loads).
 */
public class MessageContentLoadedCallback {

    private final String mailId;

    public MessageContentLoadedCallback(MailMessageContent content) {
        this.mailId = content == null ? null : content.getId();
    }

    public boolean isFor(WebView view) {
        return mailId != null && mailId.equals(view.getTag());
    }
}
