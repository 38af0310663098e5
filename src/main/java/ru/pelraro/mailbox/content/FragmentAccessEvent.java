package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AuthAccess;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.logic.content.FragmentAccessEventBase;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Log;

/**
 * An access event run by a BaseMailboxFragment (or a screen hosting one): access does the work
 * once the checks pass; the event is also the listener of the data calls it makes, and hands their
 * command to onComplete while its owner is attached.
 */
public abstract class FragmentAccessEvent<T> extends FragmentAccessEventBase<T, Object>
        implements AccessCallBack, CommandCompleteListener {

    private static final long serialVersionUID = 5226093512368413235L;
    private static final transient Log LOG = Log.getLog(FragmentAccessEvent.class);
    private transient Context appContext;

    public FragmentAccessEvent(T owner) {
        super(owner);
        appContext = contextOf(owner);
    }

    private static Context contextOf(Object owner) {
        Context context = null;
        if (owner instanceof Fragment) {
            context = ((Fragment) owner).getActivity();
        } else if (owner instanceof Context) {
            context = (Context) owner;
        }
        return context == null ? null : context.getApplicationContext();
    }

    @Override
    public abstract void access(AccessProcessor accessProcessor) throws AccessibilityException;

    public T getFragment() {
        return getOwner();
    }

    public T getFragmentOrThrow() throws AccessibilityException {
        T owner = getOwner();
        if (owner == null) {
            throw new AccessibilityException("No fragment attached to " + getClass().getSimpleName());
        }
        return owner;
    }

    /**
     * The application context, or a NullAnalyticsContext when the event never had an owner.
     */
    public Context getAppContext() {
        return appContext == null ? new NullAnalyticsContext() : appContext;
    }

    public Context getAppContextOrThrow() throws AccessibilityException {
        if (appContext == null) {
            throw new AccessibilityException("No context for " + getClass().getSimpleName());
        }
        return appContext;
    }

    public CommonDataManager getDataManagerOrThrow() throws AccessibilityException {
        CommonDataManager dataManager = CommonDataManager.from(getAppContextOrThrow());
        if (dataManager == null) {
            throw new AccessibilityException("No data manager");
        }
        return dataManager;
    }

    /**
     * The data manager, or null while the event has no context.
     */
    public CommonDataManager getDataManager() {
        return appContext == null ? null : CommonDataManager.from(appContext);
    }

    @Override
    public void onAttach(T owner) {
        super.onAttach(owner);
        if (appContext == null) {
            appContext = contextOf(owner);
        }
    }

    /**
     * A data call made by the event finished: onComplete runs while the owner is attached, then
     * the event completes.
     */
    @Override
    public void onCommandComplete(Command command) {
        T owner = getOwner();
        if (owner != null && !(owner instanceof Fragment && !((Fragment) owner).isAdded())) {
            onComplete(owner, command);
        }
        onEventComplete();
    }

    public void onComplete(T owner, Command command) {
    }

    @Override
    public void onEventComplete() {
        T owner = getOwner();
        if (owner instanceof BaseMailboxFragment) {
            ((BaseMailboxFragment) owner).onEventComplete(this);
        }
    }

    /**
     * Whether the event may be dropped when its owner goes; true lets it go.
     */
    public boolean onCancelled() {
        return true;
    }

    /**
     * The checks refused the permissions: an attached fragment asks for them.
     */
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
        T owner = getOwner();
        if (owner instanceof BaseMailboxFragment && ((BaseMailboxFragment) owner).isAdded()) {
            ((BaseMailboxFragment) owner).askPermissions(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {
    }

    /**
     * Runs an event for the processor: access, then onAccessed; a refused permission goes to the
     * event's onPermissionDenied, a signed-out account to onAuthAccessDenied, any other refusal
     * ends the event unrun.
     */
    public static void process(AccessProcessor processor, AccessCallBack event) {
        try {
            event.access(processor);
            event.onAccessed();
        } catch (PermissionAccess.PermissionException e) {
            if (event instanceof FragmentAccessEvent) {
                ((FragmentAccessEvent<?>) event).onPermissionDenied(event, e.getPermissions());
            }
        } catch (AuthAccess.AuthAccessException e) {
            event.onAuthAccessDenied(event, e.getProfile());
        } catch (AccessibilityException e) {
            LOG.d("access refused to " + event + ": " + e.getMessage());
        }
    }

    /**
     * Access to a protected folder the event needed was refused.
     */
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
    }

    /**
     * Whether the event got as far as it can without its owner (it then reports even when it
     * had to stop short, such as at a refused folder).
     */
    public boolean isLogicallyComplete() {
        return logicallyComplete;
    }

    public void setLogicallyComplete(boolean logicallyComplete) {
        this.logicallyComplete = logicallyComplete;
    }

    private boolean logicallyComplete;

    /**
     * The checks passed and access ran through: the event is logically complete.
     */
    @Override
    public void onAccessed() {
        super.onAccessed();
        logicallyComplete = true;
    }
}
