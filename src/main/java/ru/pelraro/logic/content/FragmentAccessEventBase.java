package ru.pelraro.logic.content;

import java.io.Serializable;

/**
 * An access event owned by a fragment (or by the activity hosting fragments). The owner is not serialized: a restored event has no
 * owner until it is attached again; C is the type of the event's call handler.
 */
public abstract class FragmentAccessEventBase<T, C> implements Serializable {

    private static final long serialVersionUID = 1L;
    private transient T owner;

    public FragmentAccessEventBase(T owner) {
        this.owner = owner;
    }

    public abstract void access(AccessProcessor accessProcessor) throws AccessibilityException;

    /**
     * The fragment the event reports to, or null while none is attached.
     */
    public T getOwner() {
        return owner;
    }

    public void onAttach(T fragment) {
        this.owner = fragment;
    }

    public void onDetach() {
        this.owner = null;
    }

    /**
     * Called once access to what the event needs was granted.
     */
    public void onAccessed() {
    }

    /**
     * Called when the event has done its work.
     */
    public void onEventComplete() {
    }
}
