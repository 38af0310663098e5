package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Carries a command's progress to a fragment on the main thread. After onDetach the progress is
 * dropped, so a finished or left screen is no longer updated.
 */
public abstract class ProgressDetachable<T extends Fragment, P> implements Serializable {
    private static final long serialVersionUID = -1622812255734389416L;

    private transient volatile T target;

    public ProgressDetachable(T target) {
        this.target = target;
    }

    public T getProgressTarget() {
        return target;
    }

    public void onAttach(T target) {
        this.target = target;
    }

    public void onDetach() {
        target = null;
    }

    /** Called from any thread; onProgressUpdate runs on the main thread while attached. */
    public void updateProgress(final P progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T fragment = target;
                if (fragment != null && fragment.isAdded()) {
                    onProgressUpdate(progress);
                }
            }
        });
    }

    protected abstract void onProgressUpdate(P progress);
}
