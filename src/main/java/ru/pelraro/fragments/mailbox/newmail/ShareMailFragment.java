/*
 * Stores the shared parameters in its arguments and, once the base view exists, copies them into
 * the recipient fields, subject, body and attachment list. Filling happens only on a fresh start,
 * so a restored screen keeps what the user changed.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.AddressParser;

/**
 * The compose screen filled with what was shared into the app: recipients, subject, the text
 * above the signature, and the files.
 */
public class ShareMailFragment extends NewMailFragment {

    public static ShareMailFragment newInstance(NewMailParameters parameters) {
        ShareMailFragment fragment = new ShareMailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_new_mail_params", parameters);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected NewMailParameters getParameters() {
        // Null when the arguments hold no parameters; fill needs them non-null.
        return (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            fill(getParameters());
        }
    }

    protected void fill(NewMailParameters parameters) {
        addRecipients(AddressParser.parse(parameters.getTo()), toField);
        addRecipients(AddressParser.parse(parameters.getCc()), copyField);
        addRecipients(AddressParser.parse(parameters.getBcc()), blindCopyField);
        // An empty subject leaves the subject field as the base screen set it.
        if (!TextUtils.isEmpty(parameters.getSubject())) {
            setSubject(parameters.getSubject());
        }
        if (!TextUtils.isEmpty(parameters.getBody())) {
            // Shared text goes before the body already present, which stays after it.
            setBody(parameters.getBody() + getBodyText());
        }
        // getAttachments must not return null.
        if (!parameters.getAttachments().isEmpty()) {
            getAttachmentsEditor().addAttachments(parameters.getAttachments());
        }
    }
}
