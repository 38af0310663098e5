package ru.pelraro.logic.content.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Locator;

/**
 * Tells the data manager's observers of profiles when the sync state of the accounts changes
 * (a sync starts, ends or becomes pending), so screens showing it refresh.
 */
public class SyncStateManager {
    private static final Log log = Log.getLog(SyncStateManager.class);

    private final Context context;
    private Object statusHandle;

    public SyncStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SyncStateManager from(Context context) {
        return Locator.from(context).locate(SyncStateManager.class);
    }

    /**
     * Starts listening once; later calls do nothing.
     */
    public synchronized void init() {
        if (statusHandle != null) {
            return;
        }
        try {
            statusHandle = addStatusChangeListener();
        } catch (NullPointerException e) {
            // a host without the system's sync service (e.g. a JVM test host) has no sync state to follow
            log.w("Sync state is not followed: no sync service", e);
        }
    }

    private Object addStatusChangeListener() {
        return ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
                new SyncStatusObserver() {
                    @Override
                    public void onStatusChanged(int which) {
                        CommonDataManager.from(context).postResourceChanged(MailboxProfile.CONTENT_URI);
                    }
                });
    }
}
