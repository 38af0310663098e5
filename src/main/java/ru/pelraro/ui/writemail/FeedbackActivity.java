package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;

/**
 * The feedback form (action_feedback): the compose screen with FeedbackFragment.
 */
public class FeedbackActivity extends WriteActivity {

    @Override
    protected NewMailFragment createFragment() {
        return FeedbackFragment.newInstance();
    }
}
