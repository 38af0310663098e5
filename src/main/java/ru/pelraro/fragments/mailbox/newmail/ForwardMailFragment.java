package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;

/**
 * The forward of a mail (action_forward): no recipients, "Fwd: " and the original subject, the
 * original below the signature as the forward factory builds it.
 */
public class ForwardMailFragment extends BaseNewMailFragment {

    public static ForwardMailFragment newInstance(NewMailParameters params) {
        ForwardMailFragment fragment = new ForwardMailFragment();
        fragment.setArguments(createArguments(params, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT));
        return fragment;
    }

    @Override
    public void setSubject(String subject) {
        super.setSubject("Fwd: " + subject);
    }

    @Override
    @NonNull
    protected HtmlBodyFactory createHtmlBodyFactory() {
        return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD;
    }

    @Override
    protected SendMessageType getSendMessageType() {
        return SendMessageType.FORWARD;
    }

    @Override
    protected boolean hasOriginalMessage() {
        return true;
    }
}
