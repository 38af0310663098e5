package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * An access event whose results reach its fragment through an interface (I) and, when they
 * arrive while no fragment is attached (a screen being rebuilt), wait for the next one: the last
 * result is kept and run on attach.
 */
public abstract class TransitionAccessEvent<T, I> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = -1851907204883937062L;

    private SerializableRunnable pendingAction;

    /**
     * A result to hand to the fragment; kept with the event when it must wait.
     */
    public interface SerializableRunnable extends Runnable, Serializable {
    }

    public TransitionAccessEvent(T owner) {
        super(owner);
    }

    public abstract I getFragmentAsInterface(Fragment fragment);

    /**
     * Runs the action now when a fragment is attached, else on the next attach.
     */
    protected void handleAction(SerializableRunnable action) {
        pendingAction = action;
        if (getOwner() != null) {
            pendingAction = null;
            action.run();
        }
    }

    @Override
    public void onAttach(T owner) {
        super.onAttach(owner);
        if (owner != null && pendingAction != null) {
            SerializableRunnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }
}
