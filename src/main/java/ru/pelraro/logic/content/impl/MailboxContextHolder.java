package ru.pelraro.logic.content.impl;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AnalyticsSession;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.MailboxContext;

/**
 * The current mailbox context: profile, folder, filter and the analytics session, which expires
 * after SESSION_TIMEOUT_MS without a renewal.
 */
public class MailboxContextHolder implements MailboxContext {
    static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(30);

    private MailboxProfile profile;
    private long folderId;
    private String filter;
    private AnalyticsSession session;
    private MailboxContextHolder origin;
    /** Opened protected folders; a copy shares them with its holder. Dropped when the profile changes. */
    private Map<Long, String> folderLogins = new ConcurrentHashMap<>();

    public MailboxContextHolder(MailboxProfile profile) {
        this.profile = profile;
        renewSession();
    }

    /**
     * An account is active when it is the one the program last switched to.
     */
    public static boolean isAccountActive(Context context, String login) {
        return !TextUtils.isEmpty(login) && login.equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString("cur_account_login", null));
    }

    @Override
    public MailboxProfile getProfile() {
        return profile;
    }

    public void setProfile(MailboxProfile profile) {
        if (this.profile != profile) {
            folderLogins.clear();
        }
        this.profile = profile;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * A copy of the context as it is now; later changes of this holder do not show in it. A
     * session renewed through the copy is this holder's session too.
     */
    public MailboxContext toMailboxContext() {
        MailboxContextHolder copy = new MailboxContextHolder(profile);
        copy.folderId = folderId;
        copy.filter = filter;
        copy.session = session;
        copy.origin = this;
        copy.folderLogins = folderLogins;
        return copy;
    }

    @Override
    public AnalyticsSession getAnalyticsSession() {
        return session;
    }

    @Override
    public boolean isSessionExpired() {
        return System.currentTimeMillis() - session.getStartTime() > SESSION_TIMEOUT_MS;
    }

    @Override
    public void renewSession() {
        session = new AnalyticsSession();
        if (origin != null) {
            origin.session = session;
        }
    }

    @Override
    public void addFolderLogin(long folderId, String password) {
        folderLogins.put(folderId, password);
    }

    @Override
    public boolean hasFolderLogin(long folderId) {
        return folderLogins.containsKey(folderId);
    }

    @Override
    public <P> boolean isFeatureEnabled(MailFeature<P> feature, P... params) {
        return feature.isEnabled(this, params);
    }
}
