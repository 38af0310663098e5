/*
 * Base screen that is its own access processor and holder, so events run against the screen
 * itself. It also creates a fragment host on demand, requests permissions keyed by RequestCode,
 * and leaves the folder-login callbacks empty for subclasses.
 */
package ru.pelraro.ui;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AuthAccess;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A screen that runs access events: an event reads the data manager on the screen's behalf; when
 * the account is not signed in the event hears it through onAuthAccessDenied, other refusals are
 * logged.
 */
@LogConfig(logLevel = Level.D, logTag = "AccessActivity")
public abstract class AccessActivity extends BaseMailActivity implements AccessProcessor, FolderLoginListener {

    private static final Log LOG = Log.getLog(AccessActivity.class);

    @Override
    public void process(AccessCallBack event) {
        try {
            event.access(this);
            // Runs only if access threw nothing, so a refused event never gets onAccessed.
            event.onAccessed();
        } catch (AuthAccess.AuthAccessException e) {
            // The event is handed itself along with the profile carried by the exception, so it
            // knows which account refused.
            event.onAuthAccessDenied(event, e.getProfile());
        } catch (AccessibilityException e) {
            // Any other refusal ends here with just a warning: the event is told nothing.
            LOG.w("Access denied: " + e.getMessage());
        }
    }

    public void performAccess(AccessCallBack event) {
        process(event);
    }

    public AccessHolder getAccessHolder() {
        return this;
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(this);
    }

    /** Whether the screen was opened from a push notification. */
    public boolean isLaunchFromPush() {
        return getIntent() != null && getIntent().getBooleanExtra("launched_from_push", false);
    }

    protected android.content.Context getContext() {
        return this;
    }

    private FragmentHostActivity fragmentHost;

    public FragmentHostActivity getFragmentHost() {
        // Made on first call and then reused, so every caller gets the same host bound to this
        // screen.
        if (fragmentHost == null) {
            fragmentHost = new FragmentHostActivity(this);
        }
        return fragmentHost;
    }

    public void requestAppPermissions(List<Permission> permissions, RequestCode requestCode) {
        // The permissions are turned into their platform names, and the RequestCode's id becomes
        // the request number, so the answer comes back with that number.
        ActivityCompat.requestPermissions(this, Permission.permissionsToNames(this, permissions), requestCode.id());
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The three folder-login callbacks are empty here; a subclass that opens protected folders
     * overrides the ones it needs.
     */
    @Override
    public void onFolderLoginCompleted() {
    }

    @Override
    public void onFolderLoginDenied() {
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
    }

    @Override
    public String getAnalyticsScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getAccountPackageName() {
        return "park.hotm.email.app";
    }
}
