package ru.pelraro.logic.content;

import android.app.Activity;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * An access event started from an activity. The activity is held weakly and is not serialized, so
 * getActivity returns null once it is gone.
 */
public abstract class AuthAccessEvent<T extends Activity> implements AccessCallBack, Serializable {
    private static final long serialVersionUID = -3035466416651366744L;
    private transient WeakReference<T> activityRef;

    public AuthAccessEvent(T activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public T getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    @Override
    public void onAccessed() {
    }
}
