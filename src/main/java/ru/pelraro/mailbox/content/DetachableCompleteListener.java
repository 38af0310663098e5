package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;

/**
 * A command's listener bound to a fragment: the command is handed to onComplete only while the
 * fragment is attached. The fragment is not serialized.
 */
public abstract class DetachableCompleteListener<T extends Fragment> implements CommandCompleteListener, Serializable {
    private static final long serialVersionUID = -4283413064938432516L;
    private transient T target;

    public DetachableCompleteListener(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    public void onAttach(T fragment) {
        target = fragment;
    }

    public void onDetach() {
        target = null;
    }

    @Override
    public void onCommandComplete(Command command) {
        T fragment = target;
        if (fragment != null && fragment.isAdded()) {
            onComplete(fragment, command);
        }
    }

    public abstract void onComplete(T fragment, Command command);
}
