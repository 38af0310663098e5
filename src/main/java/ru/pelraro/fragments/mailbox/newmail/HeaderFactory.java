package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;

import park.hotm.email.app.R;

/**
 * The line put above a quoted original: none for a new mail, "Forwarded message" for a forward,
 * "Original message" for a reply and "Redirected message" for a redirect. In HTML the line is
 * escaped.
 */
public enum HeaderFactory {
    DEFAULT(0),
    FORWARD(R.string.mail_header_forward),
    REPLY(R.string.mail_header_reply),
    REDIRECT(R.string.mail_header_redirect);

    private final int title;

    HeaderFactory(int title) {
        this.title = title;
    }

    public String createHeader(Context context, boolean html, MessageContent content) {
        if (title == 0) {
            return "";
        }
        String header = context.getString(title);
        return html ? TextUtils.htmlEncode(header) : header;
    }
}
