/*
 * Composes a mail to oneself from shared content. It reuses the SharingActivity flow, but takes
 * its helper from createForMailToMyself and its fragment from NewMailFragmentFactory. The compose
 * container stays hidden and transparent until the fragment calls showContent, after which it
 * shows with a white background. The flag is saved in the instance state, so the container keeps
 * its state when the activity is recreated.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import park.hotm.email.app.R;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragmentFactory;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.SharingHelper;
import ru.pelraro.share.helpers.SharingHelperFactory;

public class MailToMySelfActivity extends SharingActivity implements NewMailFragmentFactory.NewMailContentListener {
    private View writeMessageContainer;
    /**
     * Nothing in this class sets it back to false once showContent has run.
     */
    private boolean contentVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle hook records its start time under this class name before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onCreate(savedInstanceState);
        writeMessageContainer = findViewById(R.id.write_message_container);
        // A first launch, with a null bundle, starts hidden; the flag is stored under
        // "content_visible" in onSaveInstanceState.
        contentVisible = savedInstanceState != null && savedInstanceState.getBoolean("content_visible", false);
        updateContentVisibility();
    }

    private void updateContentVisibility() {
        // GONE removes the container from the layout while it is hidden, and the background
        // switches between white and transparent with the flag.
        writeMessageContainer.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
        writeMessageContainer.setBackgroundColor(getResources().getColor(contentVisible ? android.R.color.white : android.R.color.transparent));
    }

    @Override
    protected SharingHelper createSharingHelper() {
        return SharingHelperFactory.createForMailToMyself(getApplicationContext());
    }

    @Override
    protected NewMailFragment createNewMailFragment(NewMailParameters parameters) {
        return NewMailFragmentFactory.newInstance(parameters);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("content_visible", contentVisible);
    }

    @Override
    public void showContent() {
        // Called by the fragment through NewMailContentListener; it shows the container from then
        // on.
        contentVisible = true;
        updateContentVisibility();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onStart();
    }
}
