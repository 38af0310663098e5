package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.hotm.email.app.R;

import ru.pelraro.fragments.adapter.AttachMoneyAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.utils.address.AddressParser;

/**
 * A compose screen started from an existing mail (reply, forward, redirect). When it opens, the
 * recipients, subject and body are filled from the original mail as the subclass builds them;
 * the mail is sent with the original's id and the subclass's HTML body factory.
 */
public abstract class BaseNewMailFragment extends NewMailFragment {

    enum FragmentState {
        OPENED, RESTORED
    }

    protected AddressItem[] toAddresses = new AddressItem[0];
    protected AddressItem[] ccAddresses = new AddressItem[0];
    protected AddressItem[] bccAddresses = new AddressItem[0];
    /** Text put above the signature when the screen opens (a smart reply's suggestion). */
    protected String body = "";
    protected OriginalMessage originalMessage;

    public static Bundle createArguments(NewMailParameters params, SelectMailContent.ContentType htmlType,
                                         SelectMailContent.ContentType plainType) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_new_mail_params", params);
        arguments.putSerializable("html_content_type", htmlType);
        arguments.putSerializable("plain_content_type", plainType);
        return arguments;
    }

    protected NewMailParameters getParameters() {
        NewMailParameters parameters = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
        return parameters != null ? parameters : new NewMailParameters.Builder().build();
    }

    /** Opened now (filled from the original), or restored with what the user had. */
    FragmentState getFragmentState(Bundle savedInstanceState) {
        return savedInstanceState == null ? FragmentState.OPENED : FragmentState.RESTORED;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);
        originalMessage = OriginalMessage.from(getContext(), getParameters(), getLogin());
        initViews();
        subjectField.setEnabled(isSubjectEditable());
        if (getFragmentState(savedInstanceState) == FragmentState.OPENED) {
            fillFromOriginal();
        }
        return view;
    }

    /** Works out what the screen is filled with: the addresses of the reply. */
    protected void initViews() {
        toAddresses = AddressParser.parse(getRecipients());
        ccAddresses = AddressParser.parse(getCcAddresses());
    }

    private void fillFromOriginal() {
        addRecipients(toAddresses, toField);
        addRecipients(ccAddresses, copyField);
        addRecipients(bccAddresses, blindCopyField);
        if (ccAddresses.length > 0) {
            ((NewMailHeaderView) getView(R.id.header)).setCcBccVisible(true);
        }
        setSubject(originalMessage.getSubject());
        if (!TextUtils.isEmpty(body)) {
            setBody(body + getBodyText());
        }
        fillBody();
        focusBody();
    }

    private View getView(int id) {
        return bodyField.getRootView().findViewById(id);
    }

    /** The body as the subclass's factory makes it editable: the signature, then the original. */
    protected void fillBody() {
        setBody(getHtmlBodyFactory().toEditableBody(getContext(), originalMessage, getBodyText(),
                HtmlBodyFactory.AttachMetadata.createEmpty()));
    }

    protected void focusBody() {
        bodyField.requestFocus();
    }

    protected String withDefaultSubject(String subject) {
        return subject;
    }

    protected String getRecipients() {
        return "";
    }

    protected String getCcAddresses() {
        return "";
    }

    protected boolean hasOriginalMessage() {
        return false;
    }

    protected boolean isSubjectEditable() {
        return true;
    }

    public boolean isBodyEditable() {
        return true;
    }

    @NonNull
    protected abstract HtmlBodyFactory createHtmlBodyFactory();

    @Override
    protected HtmlBodyFactory getHtmlBodyFactory() {
        return createHtmlBodyFactory();
    }

    /** The factory of a draft of this mail edited later. */
    protected HtmlBodyFactory getEditBodyFactory() {
        return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_DEFAULT;
    }

    /** The HTML body quotes the original mail. */
    @Override
    public String buildHtmlBody(HtmlBodyFactory.BodyPlain bodyPlain) {
        return getHtmlBodyFactory().getBodyHtml(getContext(), bodyPlain, getLogin(), getLocale(), originalMessage,
                HtmlBodyFactory.emptyAttachMetadata(getContext()));
    }

    protected String getMessageId() {
        return getParameters().getMailMessageId();
    }

    @Override
    protected String getSendingModeMessageId() {
        return getMessageId();
    }

    protected AttachMoneyAdapter createAttachmentsAdapter() {
        return super.createAttachmentAdapter();
    }

    @Override
    protected AttachMoneyAdapter createAttachmentAdapter() {
        return createAttachmentsAdapter();
    }

    protected void trackSend(SendMessageParams params) {
    }

    @Override
    protected void onMessageSent(SendMessageParams params) {
        trackSend(params);
    }

    protected String formatBody(String originalBody, String oldSignature, String newSignature) {
        return super.replaceSignature(originalBody, oldSignature, newSignature);
    }

    @Override
    protected String replaceSignature(String body, String oldSignature, String newSignature) {
        return formatBody(body, oldSignature, newSignature);
    }

    /** The control that adds a photo or file. */
    protected View handleActionNewMailPhoto() {
        return getView(R.id.add_attach_btn);
    }

    /** The field the signature is kept in. */
    protected View refreshSignature() {
        return bodyField;
    }
}
