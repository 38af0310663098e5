package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;

import java.io.Serializable;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutionListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * An access event owned by a dialog: the commands it starts report to it (as their listener) and
 * it hands the finished command to onComplete with its dialog, if the dialog is still there. The
 * dialog is not serialized.
 */
@LogConfig(logLevel = Level.D, logTag = "DialogFragmentAccessEvent")
public abstract class DialogFragmentAccessEvent<T extends DialogFragment> implements AccessCallBack, ExecutionListener, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.getLog(DialogFragmentAccessEvent.class);
    private transient T fragment;

    protected DialogFragmentAccessEvent(T fragment) {
        this.fragment = fragment;
    }

    public T getFragment() {
        return fragment;
    }

    public T getFragmentOrThrow() throws AccessibilityException {
        if (fragment == null || fragment.getActivity() == null) {
            throw new AccessibilityException("The dialog is gone");
        }
        return fragment;
    }

    public CommonDataManager getDataManagerOrThrow() throws AccessibilityException {
        return CommonDataManager.from(getFragmentOrThrow().getActivity());
    }

    @Override
    public void onAccessed() {
    }

    @Override
    public void onCommandComplete(Command command) {
        T dialog = getFragment();
        if (dialog != null && dialog.getActivity() != null) {
            onComplete(dialog, command);
        } else {
            fragment = null;
        }
    }

    public void onComplete(T dialog, Command command) {
    }

    /**
     * The account is not signed in: the dialog stays until the user signs in again.
     */
    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {
        LOG.w("Not signed in: " + (mailboxProfile == null ? null : mailboxProfile.getLogin()));
    }
}
