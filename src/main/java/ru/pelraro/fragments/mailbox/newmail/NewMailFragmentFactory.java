package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.view.View;

import ru.pelraro.share.NewMailParameters;

/**
 * The compose screen of "mail to myself": filled like a share, it tells its host
 * (NewMailContentListener) to show the content once it is filled.
 */
public final class NewMailFragmentFactory {

    /** A host that keeps the compose screen hidden until its content is ready. */
    public interface NewMailContentListener {
        void showContent();
    }

    private NewMailFragmentFactory() {
    }

    public static NewMailFragment newInstance(NewMailParameters parameters) {
        MailToMyselfFragment fragment = new MailToMyselfFragment();
        fragment.setArguments(ShareMailFragment.newInstance(parameters).getArguments());
        return fragment;
    }

    public static class MailToMyselfFragment extends ShareMailFragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (getActivity() instanceof NewMailContentListener) {
                ((NewMailContentListener) getActivity()).showContent();
            }
        }
    }
}
