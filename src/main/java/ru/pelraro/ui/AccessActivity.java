package ru.pelraro.ui;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.Permission;

/**
 * A screen whose content needs access checks: it runs access events through its fragment host,
 * asks for permissions by RequestCode, and is told when the login of a protected folder was
 * cancelled.
 */
public abstract class AccessActivity extends BaseMailActivity {
    private FragmentHostActivity fragmentHost;

    public FragmentHostActivity getFragmentHost() {
        if (fragmentHost == null) {
            fragmentHost = new FragmentHostActivity(this);
        }
        return fragmentHost;
    }

    public void requestAppPermissions(List<Permission> permissions, RequestCode requestCode) {
        ActivityCompat.requestPermissions(this, Permission.permissionsToNames(this, permissions), requestCode.id());
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opened from a notification of a push message. */
    public boolean isLaunchFromPush() {
        return getIntent().getBooleanExtra("launch_from_push", false);
    }

    public void onFolderLoginCancelled(MailBoxFolder folder) {
    }

    @Override
    public String getAnalyticsScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getAccountPackageName() {
        return getPackageName();
    }
}
