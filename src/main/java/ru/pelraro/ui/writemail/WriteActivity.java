/*
 * Hosts the new-mail compose fragment. On first creation it sends a WriteFragmentAccessEvent
 * through the fragment host, and that event checks access before adding the fragment. It also
 * attaches an interstitial ad for the send location, which gets its chance to show when the mail
 * is finished. Scheduled date, subject, body and snackbar requests are forwarded to the compose
 * fragment only when one exists. Back press offers to save a non-empty draft instead of leaving.
 */
package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.fragments.mailbox.InterstitialAdFragment;
import ru.pelraro.fragments.mailbox.PermissionRequester;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.data.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.FragmentHostActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.AlertDialogs;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "WriteActivity")
public class WriteActivity extends AccessActivity
        implements InterstitialAdFragment.InterstitialAdListener, PermissionRequester,
        NewMailFragment.FinishListener,
        AlertDialogs.AlertDialogCallback {

    private static final Log LOG = Log.getLog(WriteActivity.class);

    /**
     * Both factories add the same task flags, so compose screens opened either way behave alike.
     */
    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        applyIntentFlags(intent);
        return intent;
    }

    public static Intent createIntentForAction(String action) {
        Intent intent = new Intent(action);
        applyIntentFlags(intent);
        return intent;
    }

    private static void applyIntentFlags(Intent intent) {
        // From Lollipop on, NEW_DOCUMENT together with MULTIPLE_TASK opens each launch as its own
        // task instead of reusing an existing compose task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
    }

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);
        setupToolbar();
        // Only on first creation, because after recreation the fragment manager restores the
        // compose fragment and adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentHostActivity host = getFragmentHost();
            host.processAccessEvent(new WriteFragmentAccessEvent(host));
        }
        // Attached on every onCreate; onNewMailFinished later looks it up by the tag
        // "INTERSTITIAL".
        InterstitialAdFragment.attach(this, new InterstitialAdvertisingContentInfo(Advertising.Location.SEND), false);
        Map<String, String> analyticParams = new LinkedHashMap<>();
        // Stored as the string "true" or "false".
        analyticParams.put("PushReply", String.valueOf(isLaunchFromPush()));
        if (!((Object) this instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(this).logEvent("EditMessage_View", analyticParams);
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
    }

    /**
     * Called only from the access event after the access check; subclasses can return a different
     * fragment.
     */
    protected NewMailFragment createFragment() throws AccessibilityException {
        return new NewMailFragment();
    }

    @Override
    public void onBackPressed() {
        NewMailFragment fragment = (NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // With no fragment or an empty draft the activity closes; otherwise it stays open and the
        // save dialog decides.
        if (fragment == null || fragment.isDraftEmpty()) {
            super.onBackPressed();
        } else {
            fragment.showSaveDraftDialog();
        }

    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // Every list of permissions goes out under the one external-storage request code, so
        // results are matched by that code alone.
        requestAppPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        finish();
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public void onNewMailFinished() {
        InterstitialAdFragment adFragment = (InterstitialAdFragment) findFragmentByTag("INTERSTITIAL");
        // Finishes when there is no added ad fragment or showAd returns false; otherwise the
        // activity stays open while the ad is shown.
        if (adFragment == null || !adFragment.isAdded()) {
            finish();
        } else {
            if (!adFragment.showAd()) {
                finish();
            }
        }
    }

    private NewMailFragment getNewMailFragment() {
        // Returns null until the access event has added the fragment.
        return ((NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Override
    public void setScheduledDate(Date date, Date time, String timeZoneId) {
        final NewMailFragment fragment = getNewMailFragment();
        if (fragment != null) {
            fragment.setScheduledDate(date, time, timeZoneId);
        }
    }

    @Override
    public void setSubject(String subject) {
        final NewMailFragment fragment = getNewMailFragment();
        if (fragment != null) {
            fragment.setSubject(subject);
        }
    }

    @Override
    public void setBody(String body) {
        final NewMailFragment fragment = getNewMailFragment();
        if (fragment != null) {
            fragment.setBody(body);
        }
    }

    @Override
    public boolean showSnackbar(MailboxAccessRequest event) {
        final NewMailFragment fragment = getNewMailFragment();
        // Returns false when no compose fragment is present.
        return fragment != null && fragment.showSnackbar(event);
    }

    /**
     * Adds the compose fragment on behalf of the host activity once access is confirmed.
     */
    private static class WriteFragmentAccessEvent extends FragmentAccessEvent<FragmentHostActivity> {

        private static final long serialVersionUID = 4707381100629329795L;

        protected WriteFragmentAccessEvent(FragmentHostActivity fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor ac) throws AccessibilityException {
            // If this throws, no fragment is added and onEventComplete is not reached.
            getDataManagerOrThrow().checkAccess();
            final WriteActivity a = (WriteActivity) getFragmentOrThrow().getActivity();
            // commitAllowingStateLoss lets the commit go through even after the state is saved,
            // and executePendingTransactions puts the fragment in place before the event
            // completes.
            a.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, a.createFragment(), "write_fragment").commitAllowingStateLoss();
            a.getSupportFragmentManager().executePendingTransactions();
            onEventComplete();
        }
    }

    @Override
    protected void onResume() {
        // Records the start time of each hook under this class name before calling super.
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onStart();
    }
}
