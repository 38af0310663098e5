package ru.pelraro.logic.content;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * An access event owned by a fragment. The owner is not serialized: after a restore the event has
 * no owner until onAttach gives it one.
 *
 * @param <T> the owning fragment
 * @param <C> what the event reports to
 */
public abstract class FragmentAccessEventBase<T extends Fragment & AccessEventHost, C> implements AccessCallBack, Serializable {
    private static final long serialVersionUID = 7340861530711305426L;
    private transient T owner;

    public FragmentAccessEventBase(T fragment) {
        this.owner = fragment;
    }

    public T getOwner() {
        return owner;
    }

    public void onAttach(T fragment) {
        this.owner = fragment;
    }

    @Override
    public void onAccessed() {
    }

    public void onEventComplete() {
    }
}
