/*
 * A fragment-owned access event that reports its progress to the owner's TransitionEventController
 * and can hold back an action until a fragment owns it. onAccessed and onEventComplete notify the
 * controller about this event only when an owner exists. handleAction and onAttach share
 * mPendingAction: an action given while detached is kept and runs once on the next attach.
 */
package ru.pelraro.logic.content;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import ru.pelraro.fragments.TransitionEventControllerProvider;
import ru.pelraro.ui.fragments.mailbox.TransitionEventController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TransitionAccessEvent")
public abstract class TransitionAccessEvent<T extends Fragment & TransitionEventControllerProvider & AccessEventHost, I, C> extends FragmentAccessEventBase<T, C> {
    private static final long serialVersionUID = -1851907204883937061L;
    private static final transient Log log = Log.getLog(TransitionAccessEvent.class);
    /**
     * Serializable so a postponed action travels with the event; null means nothing is waiting.
     */
    private SerializableRunnable mPendingAction;

    public interface SerializableRunnable extends Runnable, Serializable {
    }

    public TransitionAccessEvent(T fragment) {
        super(fragment);
    }

    private TransitionEventController getFragmentController(Fragment fragment) {
        // The cast holds because the owner type T is bound to TransitionEventControllerProvider.
        return ((TransitionEventControllerProvider) fragment).getTransitionEventController();
    }

    @Override
    public abstract void access(AccessProcessor accessProcessor) throws AccessibilityException;

    public abstract I getFragmentAsInterface(Fragment fragment);

    /**
     * The action is always stored; it runs now only if an owner is attached (and is then cleared),
     * otherwise onAttach runs it.
     */
    protected void handleAction(SerializableRunnable serializableRunnable) {
        this.mPendingAction = serializableRunnable;
        if (getOwner() != null) {
            // Cleared right after running so onAttach will not run it a second time.
            this.mPendingAction.run();
            this.mPendingAction = null;
        }
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        // With no owner attached, the controller gets no notice of this access.
        Fragment fragment = (Fragment) getOwner();
        if (fragment != null) {
            TransitionEventController fragmentController = getFragmentController(fragment);
            log.d("onAccessed this " + this + " fragment is " + fragmentController);
            fragmentController.onEventAccessed(this);
        }
    }

    @Override
    public void onEventComplete() {
        Fragment fragment = (Fragment) getOwner();
        if (fragment != null) {
            getFragmentController(fragment).onEventCompleted(this);
        }
    }

    // Runs an action postponed while the event had no owner
    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        // The owner is checked again after super.onAttach, and the action is cleared so a later
        // attach does not repeat it.
        if (getOwner() != null && this.mPendingAction != null) {
            this.mPendingAction.run();
            this.mPendingAction = null;
        }
    }
}
