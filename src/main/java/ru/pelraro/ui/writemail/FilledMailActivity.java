package ru.pelraro.ui.writemail;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.fragments.mailbox.newmail.ForwardMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.RedirectMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ShareMailFragment;
import ru.pelraro.fragments.mailbox.newmail.SmartReplyMailFragment;
import ru.pelraro.share.NewMailParameters;

/**
 * A compose screen opened filled: with the parameters its intent carries (extra_new_mail_params),
 * as a reply (action_reply, reply_all, extra_smart_reply_params), a forward (action_forward) or a
 * redirect (action_redirect) of the mail they name, or as a queued mail opened again from its
 * send notification (EDIT_NEW_MAIL).
 */
public class FilledMailActivity extends WriteActivity {

    public Context getContext() {
        return this;
    }

    protected NewMailParameters getNewMailParameters() {
        NewMailParameters parameters = (NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params");
        return parameters != null ? parameters : new NewMailParameters.Builder().build();
    }

    protected NewMailFragment createNewMailFragment(NewMailParameters parameters) {
        String action = getIntent().getAction();
        if (TextUtils.equals(action, getString(park.hotm.email.app.R.string.action_redirect))) {
            return RedirectMailFragment.newInstance(parameters);
        }
        if (TextUtils.equals(action, getString(park.hotm.email.app.R.string.action_forward))) {
            return ForwardMailFragment.newInstance(parameters);
        }
        if (TextUtils.equals(action, "park.hotm.email.app.EDIT_NEW_MAIL")) {
            return ShareMailFragment.newInstance(parameters);
        }
        SmartReplyFragmentParams replyParams = (SmartReplyFragmentParams) getIntent().getSerializableExtra("extra_smart_reply_params");
        return SmartReplyMailFragment.newSmartReplyInstance(parameters,
                replyParams != null ? replyParams : new SmartReplyFragmentParams.Builder().build());
    }

    @Override
    protected NewMailFragment createFragment() {
        return createNewMailFragment(getNewMailParameters());
    }
}
